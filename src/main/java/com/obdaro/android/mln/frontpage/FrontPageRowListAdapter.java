/*
 * Turns categories, ads and an optional weather item into the rows of a front-page list, with up
 * to two items per row. setData stores the newest non-null category and ad lists, so setting one
 * keeps the other. Each call then rebuilds a flat item list in a fixed order: categories first,
 * ads inserted by their creative position, then weather at a fixed slot. It pairs that list into
 * rows and notifies observers. updateWeather pushes fresh data into the existing weather item
 * without rebuilding the rows.
 */
package com.obdaro.android.mln.frontpage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAds;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.frontpage.items.AdagogoClickableItem;
import com.obdaro.android.mln.frontpage.items.CategoryClickableItem;
import com.obdaro.android.mln.frontpage.items.EmptyFrontPageItem;
import com.obdaro.android.mln.frontpage.items.FrontPageItem;
import com.obdaro.android.mln.frontpage.items.FrontPageItemRow;
import com.obdaro.android.mln.frontpage.items.WeatherFrontPageItem;
import com.obdaro.android.mln.weather.data.WeatherLocationData;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.util.ArrayList;
import java.util.List;

public class FrontPageRowListAdapter extends BaseAdapter {

    /**
     * Slot in the flat item list where the weather item is inserted; it is clamped to the list
     * size, so a short list gets weather at its end.
     */
    private static final int WEATHER_INDEX = 4;

    private boolean mEnableWeather;

    private WeatherLocationData mWeatherData;
    private List<Category> mCategories = ImmutableList.of();
    private List<AdagogoAd> mAds = ImmutableList.of();
    private AdagogoWebView.AdagogoInteractionListener mListener;
    private List<FrontPageItem> mRowItems = ImmutableList.of();
    private List<FrontPageItemRow> mRows = ImmutableList.of();

    public FrontPageRowListAdapter(Context context, boolean enableWeather) {
        mEnableWeather = enableWeather;
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    @Override
    public Object getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the row's hashCode, so how stable it is depends on FrontPageItemRow.
        return mRows.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // The row's content check is the view type; BaseAdapter needs every value returned here to
        // be below getViewTypeCount, which is 60.
        return mRows.get(position).getCurrentContentCheck();
    }

    @Override
    public int getViewTypeCount() {
        return 60;
    }

    @Override
    public boolean isEmpty() {
        return mRows.isEmpty();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View result = mRows.get(position).getView(viewGroup.getContext(), view);
        return result;
    }

    public void setCategoryList(Iterable<Category> categories) {
        // Passing null for ads keeps the stored ads and listener and only swaps the categories.
        setData(categories, null, null);
    }

    public void setAds(Iterable<AdagogoAd> ads, AdagogoWebView.AdagogoInteractionListener listener) {
        setData(null, ads, listener);
    }

    public void setData(Iterable<Category> categories, Iterable<AdagogoAd> ads,
                        AdagogoWebView.AdagogoInteractionListener listener) {
        // Null means keep the previous list, while an empty iterable clears it.
        if (categories != null) {
            mCategories = ImmutableList.copyOf(categories);
        }
        if (ads != null) {
            mAds = ImmutableList.copyOf(ads);
            // The listener is replaced only together with the ads, so a category-only update keeps
            // the old listener.
            mListener = listener;
        }
        populate(mCategories, mAds, mListener);
    }

    private void populate(Iterable<Category> categories, Iterable<AdagogoAd> ads,
                          AdagogoWebView.AdagogoInteractionListener listener) {
        // Order matters: ad positions are counted in the list of categories, and the weather index
        // is applied after the ads are in, shifting later items right.
        ArrayList<FrontPageItem> items = new ArrayList<>();
        insertRowItemsForCategories(items, categories);
        addRowItemsForAds(items, ads, listener);
        if (mEnableWeather) {
            addRowItemForWeather(items);
        }
        mRowItems = ImmutableList.copyOf(items);
        mRows = createRowsFromItems(mRowItems);
        notifyDataSetChanged();
    }

    /**
     * Pairs items greedily and keeps a weather item alone in its row. Example [C1, C2, W, C3]
     * gives [C1 C2], [W], [C3 Empty]. An item just before weather gets no filler, so [C1, W] gives
     * [C1], [W].
     */
    private List<FrontPageItemRow> createRowsFromItems(List<FrontPageItem> rowItems) {
        ImmutableList.Builder<FrontPageItemRow> builder = ImmutableList.builder();

        final PeekingIterator<FrontPageItem> peekingIterator = Iterators.peekingIterator(rowItems
                .iterator());
        while (peekingIterator.hasNext()) {
            final FrontPageItem item = peekingIterator.next();
            final FrontPageItemRow row = new FrontPageItemRow();
            row.addItem(item);
            if (item.getItemType() != WeatherFrontPageItem.TYPE_ID) {
                if (peekingIterator.hasNext()) {
                    if (peekingIterator.peek().getItemType() != WeatherFrontPageItem.TYPE_ID) {
                        row.addItem(peekingIterator.next());
                    }
                } else {
                    row.addItem(EmptyFrontPageItem.create());
                }
            }
            builder.add(row);
        }
        return builder.build();
    }

    private void addRowItemForWeather(List<FrontPageItem> rowItems) {
        // Example: 2 items puts weather at index 2 (the end); 7 items puts it at index 4.
        final int index = Math.min(rowItems.size(), WEATHER_INDEX);
        final WeatherFrontPageItem item = WeatherFrontPageItem.create();
        // If no weather has arrived yet, the item starts empty and is filled later by
        // updateWeather.
        if (mWeatherData != null) {
            item.updateWeather(mWeatherData);
        }
        rowItems.add(index, item);
    }

    private void addRowItemsForAds(ArrayList<FrontPageItem> rowItems, Iterable<AdagogoAd> ads,
                                   AdagogoWebView.AdagogoInteractionListener listener) {
        Preconditions.checkNotNull(ads);
        Preconditions.checkNotNull(rowItems);
        if (!Iterables.isEmpty(ads)) {
            // The size is taken once, before any ad is inserted, and the predicate filters ads
            // against that count.
            int maxItemCount = rowItems.size();
            Predicate<AdagogoAd> adPositionCheck = AdagogoAds.getMaxPositionPredicate(maxItemCount);
            Iterable<AdagogoAd> adsToPlace = Iterables.filter(ads, adPositionCheck);
            if (!Iterables.isEmpty(adsToPlace)) {
                for (AdagogoAd ad : adsToPlace) {
                    // The creative position is 1-based, so position 1 goes to the front. Each
                    // insert shifts later items, so the next ad's position counts the ads already
                    // placed.
                    int insertAt = ad.getCreative().getPosition() - 1;
                    rowItems.add(insertAt, AdagogoClickableItem.create(ad, listener));
                }
            }
        }
    }

    private void insertRowItemsForCategories(ArrayList<FrontPageItem> items,
                                             Iterable<Category> categories) {
        for (Category cat : categories) {
            items.add(CategoryClickableItem.create(cat));
        }
    }

    /**
     * Ignored when weather is off. The data is kept, so the next populate fills a new weather item
     * with it. Rows are not rebuilt here.
     */
    public void updateWeather(WeatherLocationData weatherLocationData) {
        if (mEnableWeather) {
            mWeatherData = weatherLocationData;
            for (FrontPageItem item : mRowItems) {
                if (item instanceof WeatherFrontPageItem) {
                    ((WeatherFrontPageItem) item).updateWeather(mWeatherData);
                }
            }
        }
    }

}
