/*
 * Shows the front-page list of categories and can mix in one box ad. Each resume registers with
 * the activity's content and services buses and calls contentUpdated. That method pulls the
 * activity's categories into the adapter and, while no ad is held and the fill option allows box
 * ads, starts an ad request. Its reply comes back through onAdsReceived, which stores the ad and
 * refreshes again. The held ad survives recreation via saved state, and link taps in the ad's web
 * view go through shouldOpen to that ad's click intent.
 */
package com.obdaro.android.mln.frontpage;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestAsyncTask;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestCallback;
import com.obdaro.android.mln.ads.adagogo.ImpressionScrollChecker;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.services.WeatherUpdatedEvent;
import com.obdaro.android.mln.content.Categories;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.List;

public class CategorySelectorFragment extends Fragment
        implements AdagogoRequestCallback,
        ImpressionScrollChecker.ImpressionListener,
        AdagogoWebView.AdagogoInteractionListener {

    private static final String ARGUMENT_AD_FILL = "ARGUMENT_AD_FILL";
    private static final String SAVE_ACTIVE_AD_KEY = "SAVE_ACTIVE_AD_KEY";
    private ListView mListView = null;
    private FrontPageRowListAdapter mAdapter = null;
    private Optional<AdagogoAd> mAd = Optional.absent();
    private AdNetworkFillOption mAdFillOpt = AdNetworkFillOption.NONE;


    /**
     * onCreate reads the fill option from these arguments, so an instance made with the bare
     * constructor has none and getArguments() returns null there.
     */
    public static CategorySelectorFragment create(AdNetworkFillOption adFillOption){
        CategorySelectorFragment result = new CategorySelectorFragment();
        Bundle b = new Bundle();
        b.putSerializable(ARGUMENT_AD_FILL, adFillOption);
        result.setArguments(b);
        return result;
    }

    public CategorySelectorFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mAdFillOpt = (AdNetworkFillOption) getArguments().getSerializable(ARGUMENT_AD_FILL);
        if(savedInstanceState != null && savedInstanceState.containsKey(SAVE_ACTIVE_AD_KEY)){
            // Restores the Optional written by onSaveInstanceState; the key exists only when an ad
            // was held, so otherwise mAd stays absent.
            mAd = (Optional<AdagogoAd>) savedInstanceState.getSerializable(SAVE_ACTIVE_AD_KEY);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        final FrontPageActivity fpa = (FrontPageActivity) getActivity();
        final Bus contentBus = fpa.getContentBus();
        // Both buses are registered only between onResume and onPause, so weather events are
        // delivered only while the fragment is resumed.
        contentBus.register(this);
        final Bus servicesBus = fpa.getServicesBus();
        servicesBus.register(this);
        // Refreshes on every resume, which also starts a new ad request whenever none is held.
        contentUpdated();
    }

    @Override
    public void onPause() {
        super.onPause();
        final FrontPageActivity fpa = (FrontPageActivity) getActivity();
        final Bus contentBus = fpa.getContentBus();
        contentBus.unregister(this);
        final Bus servicesBus = fpa.getServicesBus();
        servicesBus.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.frontpage_category_selector_fragment, container, false);
        mListView = (ListView)result.findViewById(R.id.list);
        final Context context = getActivity();
        // Scroll impressions report back to this fragment; shouldRecord always answers true.
        mListView.setOnScrollListener(new ImpressionScrollChecker(context, this));
        // The weather preference is read once per view creation, so changing it takes effect only
        // when the view is rebuilt.
        mAdapter = new FrontPageRowListAdapter(context, isWeatherEnabled(context));
        mListView.setAdapter(mAdapter);
        return result;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(mAd.isPresent()){
            outState.putSerializable(SAVE_ACTIVE_AD_KEY,mAd);
        }
    }

    @Override
    public void onAdsReceived(AdagogoAd ad) {
        mAd = Optional.of(ad);
        // Refreshing now puts the ad into the list; since mAd is present, this contentUpdated call
        // starts no further request.
        contentUpdated();
    }

    @Override
    public void onNoAdsReceived() {
        // The list is not refreshed here, so it keeps its current rows, and the next
        // contentUpdated call requests an ad again.
        mAd = Optional.absent();
    }


    public void populateList(List<Category> categories, Optional<AdagogoAd> ad){
        // Keeps only categories accepted by the type-1 predicate; the immutable copy gives the
        // adapter a list that later changes to the source cannot alter.
        Predicate<Category> regCatsOnly = Categories.getTypePredicate(1);
        List<Category> catList = ImmutableList.copyOf(Iterables.filter(categories,regCatsOnly));
        if(ad.isPresent()){
            // With an ad the adapter gets this fragment as the ad's interaction listener; without
            // one only the category rows are replaced.
            mAdapter.setData(catList, ImmutableList.of(ad.get()),this);
        }else{
            mAdapter.setCategoryList(catList);
        }
    }

    /**
     * Safe to call before attachment: with no activity it does nothing, and with an empty category
     * list it skips the adapter but may still request an ad.
     */
    public void contentUpdated(){
        final FrontPageActivity fpa = (FrontPageActivity) getActivity();
        if (fpa != null) {
            List<Category> categories = fpa.getCurrentCategories();
            if (!categories.isEmpty()) {
                populateList(categories,mAd);
            }
            // A request starts on every call while no ad is held, e.g. each resume and each
            // navigation callback from the activity, until one succeeds.
            if(!mAd.isPresent() && mAdFillOpt.enableFrontpageBoxAds()){
                final AdagogoRequestAsyncTask task;
                task = new AdagogoRequestAsyncTask(fpa,
                        fpa,
                        AdagogoAdType.MOBILE_FRONT_BOX,
                        this);
                TaskUtils.execute(task);
            }
        }
    }

    @Subscribe
    public void processWeatherUpdate(WeatherUpdatedEvent event){
        // Events without weather data are ignored, leaving the last shown weather in place.
        if (event.getWeatherData().isPresent()){
            mAdapter.updateWeather(event.getWeatherData().get());
        }
    }

    @Override
    public boolean shouldRecord() {
        return true;
    }

    @Override
    public void shouldOpen(String url) {
        final Context context = getActivity();
        // Taps are dropped when detached or when no ad is held, since the click intent comes from
        // the held ad.
        if(context != null && mAd.isPresent()){
            final AdagogoAd currentAd = mAd.get();
            if(currentAd != null){
                final Intent intent = currentAd.getClickIntent(context,url);
                startActivity(intent);
            }
        }
    }

    private boolean isWeatherEnabled(Context context){
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        // The stored flag means hide, so it is inverted; with no stored value the weather is
        // shown.
        return !prefs.getBoolean(AppSettings.HIDE_WEATHER_WIDGET_BOOL, false);
    }
}
