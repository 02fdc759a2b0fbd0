// Stand-in for ActionBar-PullToRefresh 0.7's PullToRefreshAttacher (Chris Banes' library; Central serves
// it only as an aar with resources). One attacher per Activity keeps the refreshing state; a
// PullToRefreshLayout registers its refreshable view here, and a completed pull on that view
// starts a refresh and calls the view's OnRefreshListener.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public class PullToRefreshAttacher {
    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    private static final Map<Activity, PullToRefreshAttacher> ATTACHERS = new WeakHashMap<Activity, PullToRefreshAttacher>();

    private final Map<View, OnRefreshListener> mRefreshableViews = new WeakHashMap<View, OnRefreshListener>();
    private boolean mIsRefreshing;

    public static PullToRefreshAttacher get(Activity activity) {
        synchronized (ATTACHERS) {
            PullToRefreshAttacher attacher = ATTACHERS.get(activity);
            if (attacher == null) {
                attacher = new PullToRefreshAttacher();
                ATTACHERS.put(activity, attacher);
            }
            return attacher;
        }
    }

    protected PullToRefreshAttacher() {
    }

    public void addRefreshableView(View view, OnRefreshListener listener) {
        mRefreshableViews.put(view, listener);
    }

    public void removeRefreshableView(View view) {
        mRefreshableViews.remove(view);
    }

    public boolean isRefreshing() {
        return mIsRefreshing;
    }

    public void setRefreshing(boolean refreshing) {
        mIsRefreshing = refreshing;
    }

    void onPullCompleted(View view) {
        final OnRefreshListener listener = mRefreshableViews.get(view);
        if (listener == null || mIsRefreshing) {
            return;
        }
        mIsRefreshing = true;
        listener.onRefreshStarted(view);
    }
}
