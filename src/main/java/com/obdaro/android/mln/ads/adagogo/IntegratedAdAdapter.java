/*
 * Wraps a list adapter and splices ad entries into its rows at positions taken from each ad's
 * creative. populate() builds a lookup list that holds Integer positions into the wrapped adapter,
 * with AdagogoAd objects inserted between them, and every position-based method reads that list.
 * An observer on the wrapped adapter rebuilds the lookup and then notifies this adapter's own
 * observers. Subclasses supply the ad rows through getAdView and decide which creatives fit
 * through isCompatibleCreative.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.database.DataSetObserver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public abstract class IntegratedAdAdapter extends BaseAdapter implements
        WrapperListAdapter {

    private BaseAdapter mAdapter;

    /**
     * Each entry is either an Integer, which is a position in mAdapter, or an AdagogoAd to be
     * shown at that row.
     */
    private List<Object> mLookup;

    private class InternalDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            Log.d(TAG,
                    this + " onChanged size:" + mAdapter.getCount());
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            Log.d(
                    TAG,
                    this + " onInvalidated size:"
                            + mAdapter.getCount());
            // Goes through this class's override, which also replaces the lookup with an empty
            // list, so getCount() becomes 0.
            notifyDataSetInvalidated();
        }

    }

    private static final String TAG = IntegratedAdAdapter.class.getSimpleName();

    /**
     * Starts as an empty list so the constructor's populate() call adds no ads; field initializers
     * run before the constructor body.
     */
    private ImmutableList<AdagogoAd> mAds = ImmutableList.of();

    private DataSetObserver mObserver = new InternalDataSetObserver();

    public IntegratedAdAdapter(BaseAdapter a) {
        super();
        mAdapter = a;
        // The observer is registered before the first populate() so that later changes to the
        // wrapped adapter rebuild the lookup.
        mAdapter.registerDataSetObserver(mObserver);
        populate();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    protected List<AdagogoAd> getAds() {
        return mAds;
    }

    @Override
    public int getCount() {
        return mLookup.size();
    }

    @Override
    public Object getItem(int position) {
        Object o = mLookup.get(position);
        if (o instanceof Integer) {
            Integer pos = (Integer) o;
            // Article rows resolve to the wrapped adapter's item; ad rows return the AdagogoAd
            // itself.
            o = mAdapter.getItem(pos);
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        Object o = mLookup.get(position);
        if (!(o instanceof Integer)) {
            // Type 0 is a wrapped-adapter row and type 1 is an ad row, matching the two types
            // reported by getViewTypeCount(). Rows are only recycled within one type, so getAdView
            // only receives ad views as convertView.
            type = 1;
        }
        return type;
    }

    /**
     * Subclass to build customized ad display views
     */
    public abstract View getAdView(AdagogoAd ad, View convertView,
            ViewGroup parent);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        Object o = mLookup.get(position);
        if (o instanceof AdagogoAd) {
            v = getAdView((AdagogoAd) o, convertView, parent);
            if (v == null) {
                Log.e("MLN", "Null ad view from adapter");
                throw new RuntimeException(
                        "Cannot hanlde null view from adapter");
            }
        } else {
            Integer i = (Integer) o;
            v = mAdapter.getView(i, convertView, parent);
            if (v == null) {
                Log.e("MLN",
                        "Null article view from adapter");
                throw new RuntimeException(
                        "Cannot hanlde null view from adapter");
            }
        }
        return v;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public abstract boolean isCompatibleCreative(
            final PositionableAdCreative adCreative);

    @Override
    public boolean isEmpty() {
        return mLookup.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // The lookup is rebuilt before observers are told, so they read the new count and rows.
        populate();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        mLookup = Collections.emptyList();
    }

    public void populate() {
        final int articleCount = mAdapter.getCount();
        mLookup = new ArrayList<Object>(articleCount);
        for (int i = 0; i < articleCount; ++i) {
            mLookup.add(Integer.valueOf(i));
        }
        if (mAds != null && !mAds.isEmpty()) {
            // Sorted by position so ads are inserted in ascending order; if two ads share a
            // position, the later one in mAds replaces the earlier one.
            final TreeMap<Integer, AdagogoAd> adPlacementMap = new TreeMap<Integer, AdagogoAd>();
            for (AdagogoAd adagogoAd : mAds) {
                PositionableAdCreative adCreative = adagogoAd.getCreative();
                if (adCreative != null) {
                    int adPos = adCreative.getPosition();
                    adPlacementMap.put(adPos, adagogoAd);
                }
            }

            for (Integer pos : adPlacementMap.keySet()) {
                // Positions are 1-based, and the size check counts ads already inserted. For
                // example, with 3 articles and ads at 1 and 5, the lookup [0,1,2] becomes
                // [ad,0,1,2]; 5 <= 5 then places the second ad at index 4, at the end.
                if (pos.intValue() <= mLookup.size() + 1) {
                    final int insertAt = pos.intValue() - 1;
                    mLookup.add(insertAt, adPlacementMap.get(pos));
                }
            }
        }
    }

    public void setAds(List<AdagogoAd> ads) {
        this.mAds = ImmutableList.copyOf(ads);
        populate();
        // Notifying the wrapped adapter reaches mObserver, which rebuilds the lookup again and
        // passes the change on to this adapter's observers.
        mAdapter.notifyDataSetChanged();
    }

    public void swapAdapter(BaseAdapter a) {
        // The observer moves to the new adapter so that changes to the old one stop rebuilding
        // this lookup.
        mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = a;
        mAdapter.registerDataSetObserver(mObserver);
        populate();
    }
}
