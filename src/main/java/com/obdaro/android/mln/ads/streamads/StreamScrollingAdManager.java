/*
 * Tracks which list positions are on screen as an AbsListView scrolls, remembers where ads were
 * placed, and tells a VisibleAdObserver when no placed ad is near the visible range. onScroll
 * feeds updateVisibleItems, which caches the range and scroll direction. While the manager is
 * marked visible and the list has items, it calls onVisible on each visible StreamItem and then
 * checks ad visibility. That notification fires at most once after construction and after each
 * successful placeAd. Scroll events are forwarded to an optional, weakly held delegate.
 */
package com.obdaro.android.mln.ads.streamads;

import android.content.Context;
import android.util.Log;
import android.widget.AbsListView;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

public class StreamScrollingAdManager implements AbsListView.OnScrollListener {
    private static final String TAG = StreamScrollingAdManager.class.getSimpleName();

    enum ScrollDirection {
        UNKNOWN,
        DOWN,
        UP
    }

    public interface VisibleAdObserver {
        void onNoAdsVisible();
    }

    /**
     * Replaced by a new ImmutableMap on every placement, so a map returned by getAds() is a
     * snapshot that never changes.
     */
    private Map<Integer, StreamItem> adHolder = ImmutableMap.of();
    private final WeakReference<Context>  wContext;
    private final WeakReference<AbsListView.OnScrollListener> wDelegate;
    private final WeakReference<VisibleAdObserver> wObserver;
    private List<Integer> mNearestAdDistanceByIndex = ImmutableList.of();
    /**
     * Stays -1 until the first onScroll. With no ads placed, getSuggestedAdPosition then returns
     * min(-1, 0) = -1.
     */
    private int mLastCheckedFirstIndex = -1;
    private int mLastCheckedLastIndex = -1;
    private int mLastCheckedVisibleItemCount = -1;
    private int mLastCheckedTotal = -1;
    private int mLastScrollState = SCROLL_STATE_IDLE;
    private final String mCatId, mSubcatId;
    /**
     * Starts true so the first check after items appear can report that no ads are visible.
     */
    private boolean mShouldNotify = true;
    private boolean mVisible = false;
    private ScrollDirection mLastCheckedScrollDirection = ScrollDirection.UNKNOWN;


    public StreamScrollingAdManager(Context context, VisibleAdObserver observer, AbsListView.OnScrollListener delegate, String catId, String subcatId) {
        Preconditions.checkNotNull(context);
        this.wContext = new WeakReference<Context>(context);
        this.wDelegate = new WeakReference<AbsListView.OnScrollListener>(delegate);
        this.wObserver = new WeakReference<VisibleAdObserver>(observer);
        this.mCatId = Preconditions.checkNotNull(catId);
        this.mSubcatId = Preconditions.checkNotNull(subcatId);
    }

    public StreamScrollingAdManager(Context context, VisibleAdObserver observer, String catId, String subcatId) {
        this(context, observer, null, catId, subcatId);
    }

    /**
     * The parent serves as both Context and VisibleAdObserver, with no delegate listener.
     */
    public <T extends Context & VisibleAdObserver> StreamScrollingAdManager(T parent, int maxAdCount, int minimumSpacing, String catId, String subcatId) {
        this(parent, parent, null, catId, subcatId);
    }

    public boolean placeAd(int position, StreamItem ad) {
        boolean placed = true;
        // A duplicate position is rejected and leaves both the map and the notification flag
        // unchanged.
        if(adHolder.containsKey(position)) {
            Log.w(TAG, "placeAd called for a position that already contains an ad");
            placed = false;
        } else {
            ImmutableMap.Builder<Integer, StreamItem> builder = ImmutableMap.builder();
            builder.putAll(adHolder);

            builder.put(position, ad);
            adHolder = builder.build();

            mShouldNotify = true;
        }
        return placed;
    }

    public Map<Integer, StreamItem> getAds() {
        return adHolder;
    }

    /**
     * Suggests a position in the stream's dataset for the next ad,
     * based on the last visible range and scroll direction, stepping
     * past positions that already hold an ad.
     *
     * @return the suggested position
     */
    public int getSuggestedAdPosition() {
        int index;
        // Example with range 10..15: with no ads and direction DOWN the start is min(15, 11) = 11.
        // With ads placed, UP gives 10 + 1 = 11 and DOWN gives 15 + 1 = 16.
        if(!adHolder.isEmpty()) {
            if (mLastCheckedScrollDirection.equals(ScrollDirection.UP)) {
                index = mLastCheckedFirstIndex + 1;
            } else {
                index = mLastCheckedLastIndex + 1;
            }
        } else {
            if(mLastCheckedScrollDirection.equals(ScrollDirection.UP)) {
                index = mLastCheckedFirstIndex;
            } else {
                index = Math.min(mLastCheckedLastIndex, mLastCheckedFirstIndex+1);
            }
        }

        // Loops only while index lies in 0..last visible index and is occupied, moving forward
        // when the direction is UP and back otherwise. Example: UP with range 10..15 and ads at 11
        // and 12 goes 11, 12, then returns 13.
        while(adHolder.containsKey(index) && index >= 0 && index <= mLastCheckedLastIndex) {
            if(mLastCheckedScrollDirection.equals(ScrollDirection.UP)) {
                index++;
            } else {
                index--;
            }
        }

        return index;
    }

    public int getFirstVisiblePosition() {
        return mLastCheckedFirstIndex;
    }

    public int getLastVisiblePosition() {
        return mLastCheckedLastIndex;
    }

    private void updateVisibleItems(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean diffFirstItem = firstVisibleItem != mLastCheckedFirstIndex;
        // A window of zero items counts as ending at firstVisibleItem, matching how
        // mLastCheckedLastIndex is stored below.
        boolean diffLastItem = firstVisibleItem + Math.max(0, visibleItemCount -1) != mLastCheckedLastIndex;

        if(diffFirstItem || diffLastItem) {
            printDebug(firstVisibleItem, firstVisibleItem + Math.max(1, visibleItemCount - 1));
            ScrollDirection result;

            // UP when the window start moved back, or when first + count falls below the previous
            // last index. Every other case, including the first event after -1, counts as DOWN.
            // Example: previous range 10..15, new first 10 with count 4 gives 14 < 15, so UP.
            if (firstVisibleItem < mLastCheckedFirstIndex) {
                result = ScrollDirection.UP;
            } else if ((firstVisibleItem + visibleItemCount) < mLastCheckedLastIndex) {
                result = ScrollDirection.UP;
            } else {
                result = ScrollDirection.DOWN;
            }

            mLastCheckedFirstIndex = firstVisibleItem;
            mLastCheckedLastIndex = firstVisibleItem + Math.max(0, visibleItemCount - 1);
            mLastCheckedVisibleItemCount = visibleItemCount;
            mLastCheckedTotal = totalItemCount;
            mLastCheckedScrollDirection = result;
        }

        // Items are notified only after changeVisibility(true) and only when the list reported
        // items. The cached range above still updates either way.
        if(mLastCheckedTotal > 0 && mVisible) {
            notifyItemsOfVisibility(view, mLastCheckedFirstIndex, mLastCheckedLastIndex);
            checkAdVisibility();
        } else {
            Log.d(TAG, "Not visible or no items: (visible: " + mVisible + ", items: " + mLastCheckedTotal + ")");
        }

    }

    private void notifyItemsOfVisibility(AbsListView view, int firstChild, int lastChild) {
        for(int i = firstChild; i <= lastChild; i++){
            Object itemObject = view.getItemAtPosition(i);
            if(itemObject instanceof StreamItem) {
                StreamItem item = (StreamItem) itemObject;
                // getChildAt takes an index relative to the first visible row, hence i -
                // firstChild. Entries that are not StreamItems are skipped.
                item.onVisible(view.getChildAt(i - firstChild), mCatId, mSubcatId, i);
            }
        }
    }

    private void checkAdVisibility() {
        boolean isAdVisible = false;
        if(!adHolder.isEmpty()) {
            TreeSet<Integer> sortedAdPositions = Sets.newTreeSet(adHolder.keySet());
            // The window is widened by one on each side, so an ad just outside the visible rows
            // still counts. Example: range 10..15 accepts ads at 9 through 16.
            NavigableSet<Integer> visibleAds = sortedAdPositions.subSet(mLastCheckedFirstIndex-1, true, mLastCheckedLastIndex+1, true);
            Log.d(TAG, "Ads visible : " + (mLastCheckedFirstIndex - 1) + " < " + Arrays.toString(visibleAds.toArray()) + " > " + (mLastCheckedLastIndex + 1));
            isAdVisible = !visibleAds.isEmpty();
        }

        // The flag is cleared even when the observer has been collected, so no notification
        // follows until placeAd succeeds again.
        if(mLastCheckedTotal > 0 && !isAdVisible && mShouldNotify) {
            VisibleAdObserver observer = wObserver.get();
            if (observer != null) {
                Log.d(TAG, "Notifying no ads visible!");
                observer.onNoAdsVisible();
            }
            mShouldNotify = false;
        }
    }

    private void printDebug(int incomingFirst, int incomingLast) {
        Log.d(TAG, String.format("Existing: F(%d) L(%d) T(%s) D(%s)", mLastCheckedFirstIndex, mLastCheckedLastIndex, mLastCheckedTotal, mLastCheckedScrollDirection));
        Log.d(TAG, String.format("Incoming: F(%d) L(%d)", incomingFirst, incomingLast));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateVisibleItems(view, firstVisibleItem, visibleItemCount, totalItemCount);
        AbsListView.OnScrollListener delegate = wDelegate.get();
        if (delegate != null) {
            delegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mLastScrollState = scrollState;
        AbsListView.OnScrollListener delegate = wDelegate.get();
        if (delegate != null) {
            delegate.onScrollStateChanged(view, scrollState);
        }
    }

    public void changeVisibility(AbsListView view, boolean visible) {
        // Only a real change does anything. Becoming visible with a known, non-empty list at once
        // replays onVisible for the cached range and rechecks ads, without waiting for a scroll.
        if(visible != mVisible) {
            mVisible = visible;
            if(mVisible && mLastCheckedTotal > 0) {
                notifyItemsOfVisibility(view, mLastCheckedFirstIndex, mLastCheckedLastIndex);
                checkAdVisibility();
            }
        }
    }
}
