/*
 * Asks each AdSupplier in list order and returns the first ad it gets, or absent if none supplies
 * one. Suppliers after the first hit are not called. The constructor snapshots the list with
 * ImmutableList.copyOf, which rejects null elements.
 */
package com.obdaro.android.mln.ads.streamads;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class StreamAdGenerator {

    public interface AdSupplier extends Supplier<Optional<StreamItem>> {}

    private List<AdSupplier> adSuppliers;

    public StreamAdGenerator(List<AdSupplier> adSuppliers) {
        this.adSuppliers = ImmutableList.copyOf(adSuppliers);
    }

    public Optional<StreamItem> getAd() {
        return getAdFromProviders();
    }

    private Optional<StreamItem> getAdFromProviders() {
        Optional<StreamItem> result = Optional.absent();

        for (AdSupplier supplier : adSuppliers) {
            result = supplier.get();
            if (result.isPresent()) break;
        }

        return result;
    }
}
