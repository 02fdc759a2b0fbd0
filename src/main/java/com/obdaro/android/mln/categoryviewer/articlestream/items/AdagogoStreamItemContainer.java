/*
 * Turns an ad into a stream item. The constructor copies the ad's display fields once into an
 * immutable StreamItemContainer, and every getter forwards to that delegate. The ad itself is kept
 * for the two callbacks: a click opens LauncherActivity carrying the ad, and a visibility event
 * reports an impression only while the ad says none has been sent.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.items;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.LauncherActivity;
import com.obdaro.android.mln.ads.adagogo.PositionableAdCreative;
import com.obdaro.android.mln.ads.adagogo.TextAdCreative;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class AdagogoStreamItemContainer implements StreamItem {

    /**
     * Built once in the constructor; the ad's text fields are not read again after construction.
     */
    private final StreamItemContainer delegate;
    private final AdagogoAd ad;

    public AdagogoStreamItemContainer(Context context, AdagogoAd ad) {
        this.ad = ad;
        delegate = convertAd(context, ad);
    }

    private static StreamItemContainer convertAd(Context context,
                                                 AdagogoAd ad) {
        // A null ad fails here with NullPointerException, before any builder is created.
        Preconditions.checkNotNull(ad);
        StreamItemContainer.Builder builder = StreamItemContainer.builder();
        // Set for every ad, so even a non-text creative yields an item carrying this border label.
        builder.borderMessage("Advertisement");
        PositionableAdCreative adCreative = ad.getCreative();
        // Only text creatives fill title, description, image and id. For any other creative the id
        // stays null, so getId returns null.
        if (adCreative instanceof TextAdCreative) {
            TextAdCreative textAdCreative = (TextAdCreative) adCreative;
            builder.title(textAdCreative.getTitle());
            builder.description(textAdCreative.getContent());
            builder.imageUrl(textAdCreative.getImageUrl());
            builder.id(ad.getId());
        }
        return builder.build();
    }

    @Override
    public String getId() {
        return delegate.getId();
    }

    @Override
    public Optional<String> getBorderMessage() {
        return delegate.getBorderMessage();
    }

    @Override
    public Optional<String> getDecorationMessage() {
        return delegate.getDecorationMessage();
    }

    @Override
    public Optional<String> getTitle() {
        return delegate.getTitle();
    }

    @Override
    public Optional<String> getDescription() {
        return delegate.getDescription();
    }

    @Override
    public Optional<String> getImageUrl() {
        return delegate.getImageUrl();
    }

    @Override
    public Optional<Integer> getDecorationIconId() {
        return delegate.getDecorationIconId();
    }

    @Override
    public void onClicked(View sourceView, String catId, String subcatId, int position) {
        Context context = sourceView.getContext();
        Intent intent = new Intent();
        // An explicit component targets LauncherActivity directly, so no intent resolution by
        // action is involved.
        ComponentName comp = new ComponentName(context, LauncherActivity.class);
        intent.setComponent(comp);
        intent.putExtra(LauncherActivity.EXTRA_AD_DATA, ad);
        context.startActivity(intent);
    }

    @Override
    public void onVisible(View sourceView, String catId, String subcatId, int position) {
        // Repeated visibility callbacks reach shown only while hasImpressionBeenSent is still
        // false.
        if (!ad.hasImpressionBeenSent()) {
            ad.shown(sourceView.getContext());
        }
    }
}
