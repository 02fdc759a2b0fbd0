/*
 * Shows an HTML ad full-frame in a web view above a loading spinner. setAd loads the ad creative's
 * rendered HTML, reveal swaps the spinner for the web view, and link taps reported through
 * shouldOpen start the ad's click intent. Only the one-argument constructor inflates the layout
 * and calls init; the others rely on the children being present by the time setAd runs init again.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mln.ads.adagogo.web.VideoEnabledWebView;

public class InterstitialAdView extends FrameLayout implements AdagogoWebView.AdagogoInteractionListener {

    private AdagogoWebView mAdView = null;
    private ProgressBar mLoadingSpinner = null;

    private HTMLAdagogoAd mAd = null;

    public InterstitialAdView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.adagogo_interstitial, this, true);
        init();
    }

    public InterstitialAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterstitialAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Needs the adagogo_interstitial children in place; without the ad frame the lookup returns
     * null and the getContainedWebView call fails.
     */
    public void init() {
        mLoadingSpinner = (ProgressBar)findViewById(R.id.loadingSpinner);
        VideoEnabledWebView webview = ((VideoEnabledWebView)findViewById(R.id.adFrame));
        mAdView = webview.getContainedWebView();
        mAdView.setInteractionListener(this);
        mAdView.setBackgroundColor(0xFFE9E9E9);
    }

    void reveal() {
        mLoadingSpinner.setVisibility(GONE);
        mAdView.setVisibility(VISIBLE);
    }

    /**
     * We need to show only Adagogo HTML ads for the interstitial
     */
    public void setAd(final AdagogoAd ad) {
        // Repeated so the views are found even when this was built through an attribute
        // constructor.
        init();
        if (mAdView != null) {
            mAdView.clearView();
        }
        // A null or non-HTML ad leaves the view cleared and mAd set to whatever ad came before.
        if (ad != null && ad instanceof HTMLAdagogoAd) {
            final HTMLAdagogoAd htmlAd = (HTMLAdagogoAd) ad;
            final HTMLAdCreative creative = htmlAd.getCreative();
            this.mAd = htmlAd;
            mAdView.loadDataWithBaseURL("http://www.adhost.example", creative.getRenderedValue(),
                        "text/html", "UTF-8", "about:blank");

        }
    }

    @Override
    public void shouldOpen(String url) {
        // Nothing opens until an HTML ad has been set.
        if (mAd != null) {
            Context context = getContext();
            Intent intent = mAd.getClickIntent(context, url);
            context.startActivity(intent);
        }
    }
}
