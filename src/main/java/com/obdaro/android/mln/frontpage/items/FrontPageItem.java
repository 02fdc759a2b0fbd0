/*
 * Base for every front-page item: it carries an id and a type number, plus two calls. One builds a
 * fresh view, and the other binds this item's data into a view built for the same type.
 */
package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.view.View;

public abstract class FrontPageItem
{
    protected int itemType;
    protected String itemId;

    public FrontPageItem( String itemId, int itemType )
    {
        this.itemType = itemType;
        this.itemId = itemId;
    }

    public String getItemId()
    {
        return itemId;
    }

    public int getItemType()
    {
        return itemType;
    }

    public abstract View createViewForItem( Context context );

    public abstract void updateViewForItem( View view );
    
}
