package com.obdaro.android.mln.ads.streamads;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Only present results count toward the limit, so absent results never use it up. With limit 2,
 * the delegate is called until two ads are served and never again. A limit of zero or less never
 * calls the delegate.
 */
public class LimitingProxyAdSupplier implements StreamAdGenerator.AdSupplier {

    private final int limit;
    private final StreamAdGenerator.AdSupplier delegate;
    private int mSuccessfulServes = 0;

    public LimitingProxyAdSupplier(StreamAdGenerator.AdSupplier delegate, int limit) {
        // Null delegates are rejected here, not on the first get().
        this.delegate = Preconditions.checkNotNull(delegate);
        this.limit = limit;
    }

    @Override
    public Optional<StreamItem> get() {
        Optional<StreamItem> result = Optional.absent();
        if(mSuccessfulServes < limit) {
            result = delegate.get();
            if(result.isPresent()) {
                mSuccessfulServes++;
            }
        }
        return result;
    }

    /**
     * Wraps the provided {@code AdSupplier} in a {@code LimitingProxyAdSupplier}
     *
     * @param source the delegate AdSupplier to use
     * @param limit max number of times it is willing to return a successful response
     *
     * @return new supplier which wraps provided supplier
     */
    public static StreamAdGenerator.AdSupplier limitSupplier(StreamAdGenerator.AdSupplier source, int limit){
        return new LimitingProxyAdSupplier(source, limit);
    }
}
