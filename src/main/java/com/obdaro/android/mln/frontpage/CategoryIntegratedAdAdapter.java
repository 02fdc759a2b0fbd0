/*
 * Supplies the web-view tiles that IntegratedAdAdapter shows for ads mixed into a wrapped list
 * adapter, and accepts only HTML creatives. getAdView reuses a convertView when one is offered and
 * reloads it only when the ad id that tile last loaded differs from the requested ad's id.
 * Otherwise it builds a tile through createNewTile, which attaches the listener if it is still
 * reachable, and then loads the ad. Each tile remembers its ad id and sizes itself from its width
 * alone.
 */
package com.obdaro.android.mln.frontpage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.BaseAdapter;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.HTMLAdCreative;
import com.obdaro.android.mln.ads.adagogo.IntegratedAdAdapter;
import com.obdaro.android.mln.ads.adagogo.PositionableAdCreative;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mln.images.ImageTileView;
import com.google.common.base.Objects;

import java.lang.ref.WeakReference;

public class CategoryIntegratedAdAdapter extends IntegratedAdAdapter {

    /**
     * Held weakly so this adapter does not keep the listener alive; tiles created after it has
     * been collected get no listener at all.
     */
    private final WeakReference<AdagogoWebView.AdagogoInteractionListener> wListener;

    public CategoryIntegratedAdAdapter(BaseAdapter wrappedAdapter,
                                       AdagogoWebView.AdagogoInteractionListener listener) {
        super(wrappedAdapter);
        wListener = new WeakReference<AdagogoWebView.AdagogoInteractionListener>(listener);
    }

    private AdagogoWebTileView createNewTile(ViewGroup parent) {
        final AdagogoWebTileView result = new AdagogoWebTileView(parent.getContext());

        final AdagogoWebView.AdagogoInteractionListener listener = wListener.get();
        if (listener != null) {
            result.setInteractionListener(listener);
        }

        WebSettings settings = result.getSettings();
        // Together with overview mode below, the WebView lays the page out at its declared
        // viewport width and then zooms out to fit the tile.
        settings.setUseWideViewPort(true);
        // Ensure the entire banner ad is shown
        settings.setLoadWithOverviewMode(true);

        return result;
    }

    @Override
    public View getAdView(AdagogoAd ad, View convertView, ViewGroup parent) {
        AdagogoWebTileView result;
        if(convertView != null){
            // Assumes any convertView came from this method; a view of another type would throw
            // ClassCastException here.
            result = (AdagogoWebTileView) convertView;
            // A recycled tile already showing this ad keeps its loaded page; Objects.equal also
            // counts two null ids as a match, so no reload happens then.
            if(!Objects.equal(ad.getId(),result.getAdId())){
                setAdInTile(ad,result);
            }
        }else{
            result = createNewTile(parent);
            setAdInTile(ad,result);
        }
        return result;
    }

    @Override
    public boolean isCompatibleCreative(PositionableAdCreative creative) {
        // setAdInTile casts the creative to HTMLAdCreative, so only ads passing this check may
        // reach getAdView.
        return creative instanceof HTMLAdCreative;
    }

    private void setAdInTile(AdagogoAd ad,AdagogoWebTileView result){
        // The creative is loaded before the id is recorded, so getAdId names the ad whose creative
        // was last loaded into this tile.
        result.loadCreative((HTMLAdCreative) ad.getCreative());
        result.setAdId(ad.getId());
    }

    private class AdagogoWebTileView extends AdagogoWebView{

        private String mAdId;

        public AdagogoWebTileView(Context context) {
            super(context);
        }

        public String getAdId() {
            return mAdId;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Keeps the offered width but forces both dimensions EXACTLY, with the height taken
            // from ImageTileView.getApproxHeight of that width, so the parent's height spec and
            // the page content never change the tile height.
            final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int desiredHeight = ImageTileView.getApproxHeight(sizeWidth);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        public void setAdId(String id) {
            mAdId = id;
        }
    }
}
