/*
 * Front-page tile for a category that shows its name and image. On tap it records a category event
 * in the current session and opens the category viewer at that category's URI.
 */
package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.images.FitWidthImageTileView;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.MLNEvent;

public class CategoryClickableItem extends FrontPageClickableItem
{

    public static int TYPE_ID = 1;
    private Category mCategory = null;

    public CategoryClickableItem( Category category )
    {
        super( category.getId(), TYPE_ID );
        mCategory = category;
    }

    @Override
    public View createViewForItem( Context context )
    {
        // This only builds the empty tile; the title, image and click listener are applied in
        // updateViewForItem.
        FitWidthImageTileView tileView = new FitWidthImageTileView( context, R.layout.item_cell, R.id.itemTitle,
                R.id.itemImage );
        return tileView;
    }

    @Override
    public void onClick( View v )
    {
        Context context = v.getContext();
        MlnUri uri = MlnUri.create( mCategory.getId() );
        Intent i = new Intent( context, ViewCategoryActivity.class );
        i.putExtra( ViewCategoryActivity.EXTRA_TARGET_URI, uri );
        // Assumes a session already exists for this context. The event is recorded before the
        // activity is started.
        MLNSession session = MLNSession.getExistingInstance( context );
        MLNEvent event = session.getEventFactory().createCategoryEvent( mCategory );
        session.recordEvent( event );
        context.startActivity( i );
    }

    @Override
    public void updateViewForItem( View view )
    {
        FitWidthImageTileView tv = (FitWidthImageTileView)view;
        tv.setTitle( mCategory.getName() );
        // The listener is set again on every bind, so clicks on a recycled tile go to the category
        // it currently shows.
        tv.setOnClickListener( this );
        tv.loadImageUrl( mCategory.getImageUrl() );
    }

    public static CategoryClickableItem create( Category category )
    {
        return new CategoryClickableItem( category );
    }
}
