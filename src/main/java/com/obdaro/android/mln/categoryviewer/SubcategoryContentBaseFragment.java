/*
 * Shared base for subcategory pages that show content and supply ad targeting. On attach it takes
 * the application's content bus and ad fill setting. On create it builds a
 * NotifyingContentContainer for the fragment's category and subcategory ids with itself as
 * delegate, wraps that container in a ContentBusWatcher, and fetches the ContentWarden. The
 * watcher is registered on the bus only between onResume and onPause, so container updates arrive
 * only while the page is resumed. Load and refresh requests go through the warden, and the
 * container calls back here when an update finishes so a visible page can show the new content.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.content.ContentBusWatcher;
import com.obdaro.android.mln.bus.content.NotifyingContentContainer;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.squareup.otto.Bus;

import java.util.Map;

public abstract class SubcategoryContentBaseFragment extends SubcategoryBaseFragment implements AdAdvisor, NotifyingContentContainer.ContentDelegate {

    public static final String TAG = SubcategoryContentBaseFragment.class.getSimpleName();
    protected Bus mContentBus;
    private NotifyingContentContainer mContentContainer;
    private ContentBusWatcher mContentWatcher;
    private ContentWarden mWarden;
    private AdNetworkFillOption mAdOption;

    /**
     * Builds the targeting parameters for ad requests from the container's ids and names. Guava's
     * ImmutableMap rejects null values, so the category, the subcategory and all four ids and
     * names must be non-null. The method is only usable after onCreate has created the container.
     */
    public final Map<String,String> getAdRequestParams() {
        final ImmutableMap.Builder<String, String> advice = ImmutableMap.builder();
        advice.put("catId", mContentContainer.getCategoryId());
        advice.put("catName", mContentContainer.getCategory().getName());
        advice.put("feedId", mContentContainer.getSubcategoryId());
        advice.put("subcatName", mContentContainer.getSubcategory().getName());
        return advice.build();
    }

    protected Bus getContentBus() {
        return mContentBus;
    }

    public final String getContentTag() {
        return "default";
    }

    public final Location getLocation() {
        return MobileLocalNews.getDetectedLocation();
    }

    protected Category getCategory() {
        return mContentContainer.getCategory();
    }

    protected Subcategory getSubcategory() {
        return mContentContainer.getSubcategory();
    }

    protected VersionedSubcategoryContent getCurrentContent() {
        return mContentContainer.getContent();
    }

    protected AdNetworkFillOption getAdNetworkFillOption() {
        // Falls back to NONE when onAttach has not run yet or the settings returned no option, so
        // callers never receive null.
        return Objects.firstNonNull(mAdOption, AdNetworkFillOption.NONE);
    }

    protected abstract String getLoggingTag();

    @Override
    public void onAttach(Activity activity) {
        // The bus and ad option are read from the application before super.onAttach, so both are
        // set before onCreate runs.
        MobileLocalNews app = (MobileLocalNews) activity.getApplicationContext();
        mContentBus = app.getContentBus();
        mAdOption = AppSettings.getAdOption(activity);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContentContainer = new NotifyingContentContainer(getCategoryId(), getSubcategoryId(), this);
        mContentWatcher = new ContentBusWatcher(mContentContainer);
        MobileLocalNews app = (MobileLocalNews)getActivity().getApplicationContext();
        // The warden must be assigned before the navigation check below, because
        // onNavigationPresent calls requestSubcategoryUpdate, which uses it.
        mWarden = app.getContentWarden();
        if (mContentContainer.isNavigationalLocationSet()) {
            onNavigationPresent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Bus contentBus = getContentBus();
        // Balances the registration in onResume, so the watcher gets bus events only while the
        // fragment is resumed.
        contentBus.unregister(mContentWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bus contentBus = getContentBus();
        contentBus.register(mContentWatcher);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void requestSubcategory() {
        mWarden.requestSubcategory(mContentContainer.getSubcategory());
    }

    protected void requestSubcategoryUpdate() {
        mWarden.requestSubcategoryUpdate(mContentContainer.getSubcategory());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onNavigationPresent() {
        // Asks the warden for fresh content once a navigational location is known. onCreate also
        // calls this directly when the location is already set.
        requestSubcategoryUpdate();
    }

    @Override
    public void onSubcategoryContentUpdateStart() {    }

    /**
     * Shows the updated content right away if the fragment is currently visible to the user.
     */
    @Override
    public void onSubcategoryContentUpdateFinish() {
        if (isVisibleToUser())
            contentBecomesVisible();
    }

}
