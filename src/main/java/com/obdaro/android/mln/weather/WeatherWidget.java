/*
 * Shows weather in a horizontal LinearLayout: a current-conditions block, followed by one inflated
 * view per daily forecast when enabled. Data arrives through setWeather directly, or through
 * processWeatherUpdate once the widget is registered on an Otto bus. The first setWeather binds
 * the current-conditions views and caches them. Later calls only refresh texts and icons, and grow
 * or shrink the daily views to match the list. Child 0 is treated as the current-conditions block,
 * so the daily helpers shift every index by one.
 */
package com.obdaro.android.mln.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.bus.services.WeatherUpdatedEvent;
import com.obdaro.android.mln.weather.data.WeatherCurrentConditions;
import com.obdaro.android.mln.weather.data.WeatherDailyEntry;
import com.obdaro.android.mln.weather.data.WeatherLocationData;
import com.obdaro.android.mln.weather.data.WeatherSampledLocation;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.List;

public class WeatherWidget extends LinearLayout {

    /**
     * Shared by every icon load: images are cached in memory and on disc, scaled exactly to the
     * view, and decoded as RGB_565, which has no alpha and uses two bytes per pixel.
     */
    private static final DisplayImageOptions mDefaultDisplayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    /**
     * Present only when the programmatic constructor supplies a layout. The XML constructors leave
     * it absent, so the widget's own XML children act as the current view.
     */
    private Optional<Integer> currentWeatherViewId = Optional.absent();
    private View mCurrentView;
    private ImageView mCurrentIcon;
    private TextView mCurrentHigh, mCurrentLocation;
    private TextView mTodaysHigh, mTodaysLow;
    /**
     * Daily views are managed only when this is true, and only the programmatic constructor can
     * set it.
     */
    private boolean mShowDaily = false;

    /**
     * Holds the bus given to registerWithBus so that unregisterWithBus detaches from the same one.
     */
    private Bus registeredBus = null;

    public WeatherWidget(Context context, int currentConditionsViewId, boolean daily){
        super(context);
        setOrientation(HORIZONTAL);
        currentWeatherViewId = Optional.of(currentConditionsViewId);
        mShowDaily = daily;
    }

    public WeatherWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public WeatherWidget(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
    }
    
    public void setWeather(WeatherLocationData weatherLocationData) {
        // The location label comes from the request block, not the observed block.
        setUpCurrentView(weatherLocationData.getCurrentConditions(), weatherLocationData.getRequest());
        setUpDailyViews(weatherLocationData.getDailyForecasts());
        requestLayout();
    }

    /**
     * An id missing from the layout leaves its field null, and every setter skips null views, so
     * layouts may omit parts.
     */
    private void findRequiredCurrentWeatherViews(){
        mCurrentIcon = (ImageView)findViewById(R.id.currentIcon);
        mCurrentHigh = (TextView)findViewById(R.id.currentHigh);
        mCurrentLocation = (TextView)findViewById(R.id.currentLocation);
        mTodaysHigh = (TextView)findViewById(R.id.todaysHigh);
        mTodaysLow = (TextView)findViewById(R.id.todaysLow);
    }

    private void setUpCurrentView(WeatherCurrentConditions currentConditions, WeatherSampledLocation observedLocation){
        // Runs once. With attachToRoot true, LayoutInflater returns the root, so mCurrentView
        // becomes this widget in both branches and serves only as a bound-already flag. setWeather
        // calls this before setUpDailyViews, which puts the inflated block in front of every daily
        // view at child 0.
        if(null==mCurrentView && currentWeatherViewId.isPresent()) {
            mCurrentView = LayoutInflater.from(getContext()).inflate(currentWeatherViewId.get(), this, true);
            findRequiredCurrentWeatherViews();
        } else if(null==mCurrentView) {
            mCurrentView = this;
            findRequiredCurrentWeatherViews();
        }
        setCurrentWeatherData(currentConditions, observedLocation);
    }

    private void setCurrentWeatherData(WeatherCurrentConditions currentConditions, WeatherSampledLocation observedLocation){

        // Temperatures stay strings; a temp of "72" is shown as "72°".
        String currentHigh = currentConditions.getTemp()+"°";
        String currentLocation = observedLocation.getLocation().getFullName();
        String currentIconUrl = currentConditions.getIcon().getLargeHighResUrl();

        setCurrentHighTemp(currentHigh);
        setCurrentLocation(currentLocation);
        setCurrentConditionsIcon(currentIconUrl);
        // The spinner is hidden only after all three values are set, and only if the layout
        // contains one.
        hideLoadingSpinner();
    }

    private void hideLoadingSpinner() {
        View spinner = findViewById(R.id.loadingSpinner);
        if(null != spinner)
            spinner.setVisibility(View.GONE);
    }

    private void setCurrentConditionsIcon(String currentIconUrl) {
        if(null!=mCurrentIcon) {
            ImageLoader loader = ImageLoader.getInstance();
            loader.displayImage(currentIconUrl, mCurrentIcon, mDefaultDisplayOptions);

            mCurrentIcon.setTag(currentIconUrl);
            mCurrentIcon.setVisibility(VISIBLE);
        }
    }

    /**
     * Before the first setWeather the cached views are still null, so calls to these public
     * setters do nothing.
     */
    public void setCurrentHighTemp(String currentHighTemp) {
        if(null != mCurrentHigh) {
            mCurrentHigh.setText(currentHighTemp);
            mCurrentHigh.setVisibility(VISIBLE);
        }
    }

    public void setCurrentLocation(String currentLocation) {
        if(null != mCurrentLocation){
            mCurrentLocation.setText(currentLocation);
            mCurrentLocation.setVisibility(VISIBLE);
        }
    }

    private void setUpDailyViews(List<WeatherDailyEntry> dailyForecasts) {
        // Today's high and low come from the first entry whether or not daily views are shown.
        if(dailyForecasts.size() > 0){
            WeatherDailyEntry todaysEntry = Iterables.getFirst(dailyForecasts, null);
            setTodaysDaily(todaysEntry);
        }

        if(mShowDaily){
            // Matches the view count to the list. With 2 daily views and 5 forecasts, 3 views are
            // inflated and appended; with 5 views and 3 forecasts, the last two are removed. An
            // empty list removes them all.
            while(getDailyViewCount() < dailyForecasts.size()){
                // attachToRoot is false so addView can append the view after the existing
                // children.
                View dailyView = LayoutInflater.from(getContext()).inflate(R.layout.weather_widget_daily, this, false);
                addView(dailyView);
            }

            while(getDailyViewCount() > dailyForecasts.size()){
                removeDailyViewAt(getDailyViewCount() - 1);
            }

            for(int i = 0; i < dailyForecasts.size(); i++){
                View dailyView = getDailyViewAt(i);

                TextView dayOfWeekTextView= (TextView)dailyView.findViewById(R.id.dayOfWeek);
                TextView dailyHighTextView = (TextView)dailyView.findViewById(R.id.dailyHigh);
                ImageView dailyIconImageView = (ImageView)dailyView.findViewById(R.id.dailyIcon);

                WeatherDailyEntry dailyForecast = dailyForecasts.get(i);

                // A short title such as "Mon" is shown as "MON". The daily high gets no degree
                // sign, unlike today's high.
                String dayOfWeek = dailyForecast.getTitleShort().toUpperCase();
                String dailyHigh = dailyForecast.getTempHigh();
                String dailyIconUrl = dailyForecast.getIcon().getSmallHighResUrl();

                dayOfWeekTextView.setText(dayOfWeek);
                dailyHighTextView.setText(dailyHigh);

                ImageLoader loader = ImageLoader.getInstance();
                loader.displayImage(dailyIconUrl, dailyIconImageView, mDefaultDisplayOptions);
                dailyIconImageView.setTag(dailyIconUrl);
            }
        }
    }

    private void setTodaysDaily(WeatherDailyEntry todaysEntry) {
        // A tempHigh of "75" becomes "High: 75°".
        if(null!=mTodaysHigh)
            mTodaysHigh.setText("High: "+todaysEntry.getTempHigh()+ "°");
        if(null!=mTodaysLow)
            mTodaysLow.setText("Low: "+todaysEntry.getTempLow() + "°");
    }

    // the first child is the current conditions view; the rest are daily views
    private int getDailyViewCount() {
        return getChildCount() - 1;
    }

    private View getDailyViewAt(int index) {
        return getChildAt(index + 1);
    }

    private void removeDailyViewAt(int index) {
        // The guard keeps index 0, the current-conditions block, from being removed.
        if(getDailyViewCount() > 0)
            removeViewAt(index + 1);
    }

    @Subscribe
    public void processWeatherUpdate(WeatherUpdatedEvent event){
        // An event without data is ignored, and the last shown weather stays.
        if(event.getWeatherData().isPresent()) {
            setWeather(event.getWeatherData().get());
        }
    }

    public void registerWithBus(Bus serviceBus){
        serviceBus.register(this);
        registeredBus = serviceBus;
    }

    /**
     * Call only after registerWithBus; this clears registeredBus, so a second call needs a new
     * registration first.
     */
    public void unregisterWithBus(){
        registeredBus.unregister(this);
        registeredBus = null;
    }
}
