/*
 * Sends ad impressions for list rows as they come into view. Each scroll callback, or a direct
 * checkAdVisibility call, passes the visible window (first position, visible count, total count)
 * to checkForAdsInListSection. That method acts only when the window differs from the last one
 * handled. It then walks the visible adapter positions and calls shown on each ad in a
 * FrontPageItemRow whose impression is still unsent. Context and listener are held weakly: if
 * either is gone, or shouldRecord returns false, nothing is sent, but the window is still
 * remembered and is not scanned again until it changes.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.widget.AbsListView;

import com.obdaro.android.mln.frontpage.items.FrontPageItemRow;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

public class ImpressionScrollChecker implements AbsListView.OnScrollListener {

    private final WeakReference<Context> wContext;
    private final WeakReference<ImpressionListener> wListener;

    /**
     * A list count is never negative, so these -1 start values make the first check always scan.
     */
    private int mLastCheckedFirstIndex = -1;
    private int mLastCheckedVisibleItemCount = -1;
    private int mLastCheckedTotal = -1;

    public interface ImpressionListener {
        public boolean shouldRecord();
    }

    enum ScrollDirection {
        UNKNOWN, DOWN, UP
    }

    /**
     * One object serves as both context and listener, so the single argument is held by both weak
     * references; null is rejected.
     */
    public <T extends Context & ImpressionListener> ImpressionScrollChecker(T parent) {
        super();
        Preconditions.checkNotNull(parent);
        wContext = new WeakReference<Context>(parent);
        wListener = new WeakReference<ImpressionListener>(parent);
    }

    /**
     * Only the context is checked for null; a null listener makes shouldUpdate false, so no
     * impression is ever sent.
     */
    public ImpressionScrollChecker(Context c, ImpressionListener l) {
        super();
        Preconditions.checkNotNull(c);
        wContext = new WeakReference<Context>(c);
        wListener = new WeakReference<ImpressionListener>(l);
    }

    public void checkAdVisibility(AbsListView view) {
        Preconditions.checkNotNull(view);
        final int firstVisibleItem = view.getFirstVisiblePosition();
        // This count is last minus first, one less than onScroll reports: positions 3 to 7 give 4
        // here but 5 from onScroll, so alternating the two paths on one window still counts as a
        // change and rescans.
        final int visibleItemCount = view.getLastVisiblePosition() - firstVisibleItem;
        final int totalItemCount = view.getCount();
        checkForAdsInListSection(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private void checkForAdsInListSection(AbsListView view, int firstVisibleItem,
                                          int visibleItemCount, int totalItemCount) {
        if (shouldCheckView(firstVisibleItem, visibleItemCount, totalItemCount)) {
            scanForAdsAndSubmitImpression(view);
            // Remembered even when the scan sent nothing.
            updateCheckedValues(firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        checkForAdsInListSection(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void scanForAdsAndSubmitImpression(AbsListView view) {
        Context c = wContext.get();
        if (c != null && shouldUpdate()) {
            final int firstAdapterPos = view.getFirstVisiblePosition();
            final int lastAdapterPos = view.getLastVisiblePosition();
            // The last visible position is inclusive.
            for (int i = firstAdapterPos; i <= lastAdapterPos; ++i) {
                Object o = view.getItemAtPosition(i);
                if (o instanceof FrontPageItemRow) {
                    for (AdagogoAd ad : ((FrontPageItemRow) o).getAds()) {
                        // The per-ad flag keeps a rescan of the same rows from sending an
                        // impression twice.
                        if (!ad.hasImpressionBeenSent()) {
                            ad.shown(c);
                        }
                    }
                }
            }
        }
    }

    private boolean shouldCheckView(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        return mLastCheckedFirstIndex != firstVisibleItem
                || mLastCheckedVisibleItemCount != visibleItemCount
                || mLastCheckedTotal != totalItemCount;
    }

    private boolean shouldUpdate() {
        ImpressionListener l = wListener.get();
        return l != null && l.shouldRecord();
    }

    private void updateCheckedValues(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mLastCheckedFirstIndex = firstVisibleItem;
        mLastCheckedVisibleItemCount = visibleItemCount;
        mLastCheckedTotal = totalItemCount;
    }
}
