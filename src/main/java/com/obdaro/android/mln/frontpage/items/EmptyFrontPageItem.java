/*
 * Filler item whose view is a blank, transparent view that takes up a slot in a row; binding it
 * does nothing.
 */
package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.view.View;

public class EmptyFrontPageItem extends FrontPageItem
{
    /**
     * Fixed id shared by every instance, so all empty items report the same item id.
     */
    private static final String id = "-30000";

	public static final int TYPE = 5;

	public EmptyFrontPageItem()
	{
	    super(id , TYPE);
	}

    @Override
    public View createViewForItem( Context context )
    {
	    View view = new View(context);
	    view.setBackgroundColor( context.getResources().getColor( android.R.color.transparent ) );
	    return view;
    }

    @Override
    public void updateViewForItem( View view )
    {

    }

    public static EmptyFrontPageItem create()
    {
        return new EmptyFrontPageItem();
    }
}
