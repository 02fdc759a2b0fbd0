/*
 * Front-page tile that shows an HTML ad in a web view. createViewForItem builds a web tile sized
 * to match image tiles and passes it the interaction listener if that listener is still alive.
 * updateViewForItem then loads the ad's creative and records its id, so a recycled tile can be
 * rebound to another ad. The listener is held only weakly, so the item does not keep it reachable.
 */
package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.os.Build;
import android.view.View;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.HTMLAdCreative;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mln.images.ImageTileView;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

public class AdagogoClickableItem extends FrontPageItem
{
    public static int TYPE = 3;

    private AdagogoAd mAd;
    /**
     * Held weakly so this item never extends the listener's lifetime. Once the listener is
     * collected, tiles created after that get no listener.
     */
    private WeakReference<AdagogoWebView.AdagogoInteractionListener>        wListener;

    public AdagogoClickableItem( AdagogoAd ad, AdagogoWebView.AdagogoInteractionListener listener )
    {
        // ad.getId() runs before the null check below, so a null ad fails here with a
        // NullPointerException.
        super( ad.getId(), TYPE );
        mAd = Preconditions.checkNotNull( ad );
        wListener = new WeakReference<AdagogoWebView.AdagogoInteractionListener>( listener );
    }

    public AdagogoAd getAd()
    {
        return mAd;
    }

    @Override
    public View createViewForItem( Context context )
    {
        AdagogoWebTileView view = createNewTile( context );
        return view;
    }

    @Override
    public void updateViewForItem( View view )
    {
        AdagogoWebTileView av = (AdagogoWebTileView)view;
        // The view must come from createViewForItem of an item of this class; any other view type
        // fails the cast.
        setAdInTile( mAd, av );        
    }

    private AdagogoWebTileView createNewTile( Context context )
    {
        AdagogoWebTileView result = new AdagogoWebTileView( context );
        AdagogoWebView.AdagogoInteractionListener listener = wListener.get();
        if ( listener != null )
        {
            result.setInteractionListener( listener );
        }
        // Below API 19, the web view is told to use the page's viewport width and to start zoomed
        // out to fit it, so the creative fits the tile width.
        if( Build.VERSION.SDK_INT < 19 )
        {
            //noinspection deprecation
            result.getSettings().setUseWideViewPort( true );
            //noinspection deprecation
            result.getSettings().setLoadWithOverviewMode( true );
        }
        return result;
    }
    
    private void setAdInTile( AdagogoAd ad, AdagogoWebTileView result )
    {
        // The creative must be an HTMLAdCreative; any other creative type throws
        // ClassCastException here.
        result.loadCreative( (HTMLAdCreative)ad.getCreative() );
        result.setAdId( ad.getId() );
    }
    
    public static AdagogoClickableItem create( AdagogoAd ad, AdagogoWebView.AdagogoInteractionListener listener )
    {
        return new AdagogoClickableItem( ad, listener );
    }

    /**
     * This is an inner, non-static class, so each tile keeps a reference to the item that created
     * it.
     */
    private class AdagogoWebTileView extends AdagogoWebView
    {

        private String mAdId;

        public AdagogoWebTileView( Context context )
        {
            super( context );
        }
        
        public String getAdId()
        {
            return mAdId;
        }

        @Override
        protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
        {
            // Width is taken from the parent spec whatever its mode, and the height is derived
            // from that width, so an ad tile matches the height of an image tile of the same
            // width.
            int sizeWidth = MeasureSpec.getSize( widthMeasureSpec );
            int desiredHeight = ImageTileView.getApproxHeight( sizeWidth );
            int childWidthSpec = MeasureSpec.makeMeasureSpec( sizeWidth, MeasureSpec.EXACTLY );
            int childHeightSpec = MeasureSpec.makeMeasureSpec( desiredHeight, MeasureSpec.EXACTLY );
            super.onMeasure( childWidthSpec, childHeightSpec );
        }
        
        public void setAdId( String id )
        {
            mAdId = id;
        }
    }
}
