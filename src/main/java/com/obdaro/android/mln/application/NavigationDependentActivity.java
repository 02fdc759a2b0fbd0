/*
 * Base activity that tracks the navigation categories published on the content event bus and
 * chooses which one-time prompt to show. A ContentBusWatcher is registered while the activity is
 * resumed. When a navigation update arrives, its categories replace the stored list and the
 * subclass's onNavigationAvailable hook runs. launchUserPopups then uses that list and saved
 * preferences to show either the push opt-in dialog or a single review request.
 */
package com.obdaro.android.mln.application;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obdaro.android.mln.bus.content.ContentBusWatcher;
import com.obdaro.android.mln.bus.content.NavigationUpdateEvent;
import com.obdaro.android.mln.bus.content.SubcategoryUpdateEvent;
import com.obdaro.android.mln.content.Categories;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.frontpage.MarketReviewFragment;
import com.obdaro.android.mln.frontpage.PushNotificationOptInFragment;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

public abstract class NavigationDependentActivity extends AdExpirableActivity
    implements ContentBusWatcher.ContentBusWatcherDelegate {

    /**
     * Passes bus events back to this activity through the delegate methods; it is created in
     * onCreate, so onResume can rely on it.
     */
    private ContentBusWatcher mWatcher;
    /**
     * Starts as an empty immutable list, so getCurrentCategories never returns null before the
     * first navigation update.
     */
    private List<Category> mCategories = ImmutableList.of();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWatcher = new ContentBusWatcher(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so events reach only a
        // resumed activity; the calls must stay paired, because Otto rejects unregistering a
        // watcher that is not registered.
        getContentBus().register(mWatcher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getContentBus().unregister(mWatcher);
    }

    public final List<Category> getCurrentCategories() {
        return mCategories;
    }

    @Override
    public void processNavigationUpdateEvent(NavigationUpdateEvent event) {
        // Copying into an immutable list keeps later changes to the event's list out of this
        // state; copyOf throws NullPointerException on a null list or element. The hook runs after
        // the swap, so it sees the new categories.
        mCategories = ImmutableList.copyOf(event.getCategories());
        onNavigationAvailable();
    }

    @Override
    public void processSubcategoryUpdateEvent(SubcategoryUpdateEvent event) {
    }

    abstract protected void onNavigationAvailable();

    /**
     * Shows at most one dialog per call. The push branch takes priority, so when push is supported
     * and undecided the review check is skipped even if Play services is missing.
     */
    protected void launchUserPopups() {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);

        final int optInStatus = PushUtils.getOptInStatus(prefs);
        // category type 5 marks push support
        boolean appHasPush = Iterables.any(getCurrentCategories(), Categories.getTypePredicate(5));

        // opt-in status 3: user has not decided on push notifications yet
        if (appHasPush && optInStatus == 3) {
            if (PushUtils.checkPlayServices(this)) {
                FragmentManager fragmentManager = getFragmentManager();
                PushNotificationOptInFragment.newInstance().show(fragmentManager, "dialog");
            }
        } else {
            // check for market polling
            final int useCount = prefs.getInt(MobileLocalNews.APP_OPEN_COUNT, 0);
            final boolean alreadRequested = prefs.getBoolean(AppSettings.REQUESTED_APP_REVIEW, false);

            // With 10 or more opens and no earlier request, the flag is committed before the
            // dialog is shown, so the review is asked only once even if the dialog is dismissed.
            if (useCount >= 10 && !alreadRequested) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(AppSettings.REQUESTED_APP_REVIEW, true);
                editor.commit();
                FragmentManager fragmentManager = getFragmentManager();
                new MarketReviewFragment().show(fragmentManager, "dialog");
            }
        }
    }
}
