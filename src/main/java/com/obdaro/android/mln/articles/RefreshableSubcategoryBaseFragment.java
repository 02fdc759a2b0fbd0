/*
 * Base fragment that shows a subcategory's articles in an AbsListView wrapped in a pull-to-refresh
 * layout. Subclasses give the list layout, set the view up when navigation is present, and receive
 * each new article list. A pull, or navigation becoming present, shows the refresh indicator, and
 * a pull also requests a subcategory update. Each content callback turns the indicator off, then
 * either passes the articles on or shows a message in the list's empty view. The refresh attacher
 * belongs to the host ViewCategoryActivity and is held weakly.
 */
package com.obdaro.android.mln.articles;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.OverScrollController;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class RefreshableSubcategoryBaseFragment<T extends AbsListView>
        extends SubcategoryContentBaseFragment implements
        PullToRefreshAttacher.OnRefreshListener {
    /**
     * Pattern uses a 12-hour clock with an AM/PM marker and a time zone name.
     */
    private static final DateTimeFormatter updateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd hh:mm:ssaa zzz");
    private static final String TAG = RefreshableSubcategoryBaseFragment.class.getSimpleName();
    private AbsListView mBaseRefreshableView;
    /**
     * Starts as an empty reference, so startRefresh and completeRefresh do nothing before
     * onCreateView runs.
     */
    private WeakReference<PullToRefreshAttacher> wAttacher = new WeakReference<PullToRefreshAttacher>(null);

    public abstract int getRefreshableViewLayoutId();

    protected AbsListView getRefreshableView() {
        return mBaseRefreshableView;
    }

    public String getEmptyContentMessage() {
        return getString(R.string.no_content_available_message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState) {
        // The host must be a ViewCategoryActivity; the cast fails otherwise.
        ViewCategoryActivity activity = (ViewCategoryActivity) getActivity();

        PullToRefreshLayout parent = new PullToRefreshLayout(activity);
        PullToRefreshAttacher attacher = activity.getPullToRefreshAttacher();
        wAttacher = new WeakReference<PullToRefreshAttacher>(attacher);

        int refreshableViewId = getRefreshableViewLayoutId();
        // Inflated with no parent so it can be added to the refresh layout. The layout's root must
        // be an AbsListView.
        mBaseRefreshableView = (AbsListView) inflater.inflate(refreshableViewId,
                null);

        Preconditions.checkNotNull(mBaseRefreshableView,
                "Cannot function with null refreshable view");
        parent.addView(mBaseRefreshableView);

        // The empty view starts hidden; once set as the list's empty view, AbsListView shows it
        // when the adapter has no items.
        View emptyView = inflater.inflate(R.layout.categoryviewer_empty_list_layout, parent, false);
        emptyView.setVisibility(View.GONE);
        emptyView.setClickable(true);

        parent.addView(emptyView);
        mBaseRefreshableView.setEmptyView(emptyView);
        // Registers this fragment as the refresh listener on the host's attacher.
        parent.setPullToRefreshAttacher(attacher, this);

        // The host's overscroll listener is attached only when the subclass's view supports it.
        if (mBaseRefreshableView instanceof OverScrollController.Scrollable) {
            OverScrollController.Scrollable scrollable = ((OverScrollController.Scrollable) (mBaseRefreshableView));
            scrollable.setOverScrollListener(activity
                    .getOverScrollListener());
        }

        return parent;
    }

    @Override
    public void onRefreshStarted(View view) {
        // Results arrive through the content callbacks below, which also stop the indicator.
        requestSubcategoryUpdate();
    }

    @Override
    public void onResume() {
        // Any throwable from the superclass's resume is printed and not rethrown.
        try {
            super.onResume();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public abstract void setupRefreshableView(AbsListView target);

    protected void setLastUpdateTime(LocalDateTime updateTime) {
        if (updateTime != null) {
            DateTime localTime = updateTime.toDateTime();
            updateTimeFormatter.print(localTime);
        }
    }

    @Override
    public void onNavigationNoLongerValid() {
        // no operation
    }

    @Override
    public void onNavigationPresent() {
        super.onNavigationPresent();

        // The view is set up each time navigation becomes present, before the indicator starts.
        setupRefreshableView(mBaseRefreshableView);
        startRefresh();
    }

    private void startRefresh() {
        PullToRefreshAttacher attacher = wAttacher.get();

        // Toggles the indicator only when its state differs, and does nothing once the attacher is
        // collected.
        if (attacher != null && !attacher.isRefreshing()) {
            attacher.setRefreshing(true);
        }
    }

    private void completeRefresh() {
        PullToRefreshAttacher attacher = wAttacher.get();

        if (attacher != null && attacher.isRefreshing()) {
            attacher.setRefreshing(false);
        }
    }

    @Override
    public void onSubcategoryContentUnchanged() {
        completeRefresh();
    }

    @Override
    public final void onSubcategoryContentUpdated() {
        completeRefresh();

        Subcategory subcategory = getSubcategory();
        VersionedSubcategoryContent content = getCurrentContent();
        List<Article> articles = content.getArticles();

        Log.d(TAG, "called onSubcategorySet:" + subcategory + "with "
                + articles.size() + " articles.");

        updateRefreshableData(articles);

        // An empty list shows the empty-content message unless it is null or empty; otherwise the
        // content's update time is passed to setLastUpdateTime.
        if (articles.isEmpty()) {
            String errorMsg = getEmptyContentMessage();

            if (!Strings.isNullOrEmpty(errorMsg)) {
                setStatusMessageTo(errorMsg);
            }
        } else {
            setLastUpdateTime(content.getUpdateTime());
        }
    }

    @Override
    public void onSubcategoryContentUpdateFailed() {
        // A failed update stops the indicator and shows the connection error in the empty view.
        completeRefresh();

        String msg = getString(R.string.connection_error_message);
        setStatusMessageTo(msg);
    }

    /**
     * The argument is used as the text itself. Nothing happens when the list has no empty view.
     */
    protected void setStatusMessageTo(String stringResId) {
        TextView emptyView = (TextView) mBaseRefreshableView.getEmptyView();

        if (emptyView != null) {
            emptyView.setText(stringResId);
        }
    }

    public abstract void updateRefreshableData(List<Article> articles);
}
