package com.obdaro.android.mln.ads.streamads;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 *  This class is designed to acts as a once-on-always-off proxy
 *  for another supplier.  Once the proxied supplier fails to return
 *  an ad, this proxy will always return failures without ever
 *  calling the delegate in the future.
 */
public class ShutoffAdSupplier implements StreamAdGenerator.AdSupplier {

    private final StreamAdGenerator.AdSupplier delegate;
    private boolean shutoff = false;

    public ShutoffAdSupplier(StreamAdGenerator.AdSupplier delegate) {
        // Null delegates fail here instead of on the first get().
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    @Override
    public Optional<StreamItem> get() {
        Optional<StreamItem> result = Optional.absent();
        if(!shutoff) {
            result = delegate.get();
            if(!result.isPresent()) {
                // There is no reset. After one absent result the delegate is never called again,
                // so a new wrapper is needed to retry it.
                shutoff = true;
            }
        }
        return result;
    }

    /**
     * Wraps the provided {@code AdSupplier} in a {@code ShutoffAdSupplier}
     *
     * @param source the delegate AdSupplier to use
     * @return new supplier which wraps provided supplier
     */
    public static StreamAdGenerator.AdSupplier shutoffOnFail(StreamAdGenerator.AdSupplier source){
        return new ShutoffAdSupplier(source);
    }
}
