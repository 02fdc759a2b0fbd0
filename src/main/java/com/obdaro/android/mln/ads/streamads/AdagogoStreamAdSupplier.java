/*
 * Supplies one feed ad per get() call by submitting an AdagogoRequestCallable of type FEED to the
 * executor and blocking until it finishes. The context and advisor are held weakly, so once either
 * has been collected get() returns absent without making a request. Only an ad whose creative is a
 * TextAdCreative is wrapped in an AdagogoStreamItemContainer. Any other creative, an empty
 * response or a failed request yields absent.
 */
package com.obdaro.android.mln.ads.streamads;

import android.content.Context;
import android.util.Log;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestCallable;
import com.obdaro.android.mln.ads.adagogo.PositionableAdCreative;
import com.obdaro.android.mln.ads.adagogo.TextAdCreative;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.categoryviewer.articlestream.items.AdagogoStreamItemContainer;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class AdagogoStreamAdSupplier implements StreamAdGenerator.AdSupplier {

    private static final String TAG = AdagogoStreamAdSupplier.class.getSimpleName();
    private WeakReference<Context> wContext = new WeakReference<Context>(null);
    private WeakReference<AdAdvisor> wAdvisor = new WeakReference<AdAdvisor>(null);
    /**
     * Static, so each construction replaces the executor used by every instance, including
     * instances built earlier.
     */
    private static ExecutorService executorService;

    public AdagogoStreamAdSupplier(Context context, AdAdvisor advisor, ExecutorService executorService) {
        wContext = new WeakReference<Context>(context);
        wAdvisor = new WeakReference<AdAdvisor>(advisor);
        AdagogoStreamAdSupplier.executorService = executorService;
    }

    @Override
    public Optional<StreamItem> get() {
        Optional<StreamItem> result = Optional.absent();
        Context context = wContext.get();
        AdAdvisor advisor = wAdvisor.get();
        if (context != null && advisor != null) {
            AdagogoRequestCallable callable = new AdagogoRequestCallable(context, advisor, AdagogoAdType.FEED, null);
            Future<Optional<AdagogoAd>> adagogoAdFuture = executorService.submit(callable);

            Optional<AdagogoAd> adagogoAd = null;
            try {
                // Waits with no timeout. Interruption or an exception from the callable lands in
                // the catch below and leaves adagogoAd null.
                adagogoAd = adagogoAdFuture.get();
            } catch (Exception e) {
                Log.d(TAG, "Exception with Adagogo request", e);
            }

            if (adagogoAd != null && adagogoAd.isPresent()) {
                // Only text media at this time
                PositionableAdCreative creative = adagogoAd.get().getCreative();
                // A creative of any other type leaves result absent even though a response was
                // returned.
                if(creative instanceof TextAdCreative) {
                    result = Optional.of((StreamItem) new AdagogoStreamItemContainer(context, adagogoAd.get()));
                }
            }
        }

        return result;
    }

}
