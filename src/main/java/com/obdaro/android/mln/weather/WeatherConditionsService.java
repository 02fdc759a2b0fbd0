/*
 * Keeps the app's current weather and republishes it on the services bus. The constructor reads
 * the unit and the device-location choice from shared preferences, then registers on the bus.
 * Location, override and unit events update that state and call determineCurrentConditions, which
 * picks a postal code or coordinates and runs the fetch on a worker pool. Only the announcer of
 * the newest fetch publishes: it stores the data and the active postal code, then posts a
 * WeatherUpdatedEvent through the UI handler. The @Produce method gives each new subscriber the
 * latest state at once.
 */
package com.obdaro.android.mln.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.services.LocationUpdatedEvent;
import com.obdaro.android.mln.bus.services.WeatherUpdatedEvent;
import com.obdaro.android.mln.weather.data.WeatherLocationData;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The service that will take care of the Weather Conditions state. This class listens for
 * {@link LocationUpdatedEvent} events and determines whether or not the users location has changed
 * enough to warrant a weather update.
 *
 * If the Users location changes enough, it will kick off a weather update to
 * hit the network and get the new data for the new location.
 *
 * Once it has stored away the new data, it will produce a {@link WeatherUpdatedEvent}. Since it
 * must produce this event without access to the fragments lifecycles, it expects subscribers
 * to register with the Message Bus so this class can produce/present the appropriate data.
 */
public class WeatherConditionsService {
    private static final String TAG = WeatherConditionsService.class.getSimpleName();
    public static final String EXTRA_WEATHER_WIDGET_URL = TAG + ".EXTRA_WEATHER_WIDGET_URL";
    public static final String EXTRA_ZIP_CODE = TAG + ".EXTRA_ZIP_CODE";
    public static final String EXTRA_LATITUDE = TAG + ".EXTRA_LATITUDE";
    public static final String EXTRA_LONGITUDE = TAG + ".EXTRA_LONGITUDE";
    /**
     * Preference key for the device-location flag, read with a default of true.
     */
    public static final String USE_DEVICE_LOCATION = TAG + ".USE_DEVICE_LOCATION";
    /**
     * Preference key for the override postal code, read only when device location is off at
     * construction.
     */
    public static final String SETTING_OVERRIDE_PC = TAG + ".SETTING_OVERRIDE_PC";
    public static final String SETTING_WEATHER_UNITS = TAG + ".WEATHER_UNITS";
    private Context mContext;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so results are posted
     * back to that thread, which must have a Looper.
     */
    private Handler mUiHandler = new Handler();

    /* Default Postal Code of current feed */
    private Optional<String> mDefaultPostalCode = Optional.absent();
    /* Postal code of current weather forecast. */
    private String mWeatherActivePostalCode;
    /* Data for currently displayed weather info, which may not be for the target postal code in case of errors. */
    private Optional<WeatherLocationData> mWeatherData = Optional.absent();
    /**
     * Last location from a LocationUpdatedEvent; used only when device location is on and no
     * active postal code is set.
     */
    private Optional<Location> mLocation = Optional.absent();

    /**
     * Read from preferences once; later changed only by override events and not written back here.
     */
    private boolean mUseDeviceLocation;

    private WeatherUnit mCurrentUnit;
    /**
     * Stays null when device location is on at construction, until an override event sets it.
     */
    private String mWeatherOverridePostalCode;


    /**
     * Announcer of the most recently submitted fetch; replaced on every submission.
     */
    private SuccessAnnouncer mCurrentSuccessAnnouncer;


    private static ThreadFactory workerThreadFactory = new ThreadFactoryBuilder().setNameFormat("warden-worker-%d").build();
    /**
     * Cached pool, so each fetch gets a thread; a superseded fetch keeps running and only its
     * result is ignored.
     */
    private final ListeningExecutorService nonsynchronizerExecutorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(workerThreadFactory));

    public WeatherConditionsService(final Context context) {
        this.mContext = context;
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(mContext);
        // A missing unit preference falls back to AUTOMATIC.
        mCurrentUnit = WeatherUnit.fromString(prefs.getString(SETTING_WEATHER_UNITS, WeatherUnit.getStringForUnit(WeatherUnit.AUTOMATIC)));
        mUseDeviceLocation = shouldUseDeviceLocation(context);
        if(!mUseDeviceLocation) {
            mWeatherOverridePostalCode = prefs.getString(SETTING_OVERRIDE_PC, null);
        }

        // Registered last, after all state is loaded, because Otto calls the producer for existing
        // subscribers as soon as this object registers.
        getServiceBus().register(this);
    }

    /**
     * Stores the given value under USE_DEVICE_LOCATION, the key shouldUseDeviceLocation reads; a
     * running service only sees it at construction or via an override event.
     */
    public static void setOverrideDeviceLocation(Context context, boolean shouldOverride){
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(USE_DEVICE_LOCATION, shouldOverride);
        editor.commit();


    }

    /**
     * True when the flag was never stored.
     */
    public static boolean shouldUseDeviceLocation(Context context) {
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        return (prefs.getBoolean(USE_DEVICE_LOCATION, true));
    }





    /*=================================Bus Events===========================================*/

    @Subscribe
    public void processLocationUpdatedEvent(LocationUpdatedEvent event) {
        // The default code and location are stored on every event, even when no fetch follows.
        mDefaultPostalCode = event.getDefaultPostalCode();
        mLocation = event.getLocation();

        if(mUseDeviceLocation) {
            // Only a change above 1000 triggers a refetch, e.g. 1500 refetches and 800 does
            // nothing. Clearing the active code makes determineCurrentConditions use coordinates.
            if (event.getDistanceChange() > 1000) {
                mWeatherActivePostalCode = null;
                Log.d(TAG, "Location was updated and we should get a new condition. Setting mWeatherActivePostalCode=" + mWeatherActivePostalCode);
                determineCurrentConditions();
            }
        }else if (Strings.isNullOrEmpty(mWeatherActivePostalCode)){//initial fetch if we override immediately
            determineCurrentConditions();
        }
    }

    @Subscribe
    public void processOverrideLocationEvent(OverrideWeatherLocationEvent event) {
        mUseDeviceLocation = event.useDeviceLocation();
        mWeatherOverridePostalCode = event.getPostalCode();
        Log.d(TAG, "Override: " + event);
        // Cleared so generateWeatherUpdateEvent falls back to the override code until the new
        // result arrives.
        mWeatherActivePostalCode = null;
        Log.d(TAG, "Location was overrideen. Setting mWeatherActivePostalCode=" + mWeatherActivePostalCode);
        determineCurrentConditions();
    }

    @Subscribe
    public void processWeatherUnitsEvent(ChangeWeatherUnitsEvent event) {
        WeatherUnit newUnit = event.getUnits();
        Log.d(TAG, "WeatherUnit: " + event + " new unit: " + newUnit + " current unit: " + mCurrentUnit);
        // The same unit again writes nothing and fetches nothing; newUnit must be non-null here.
        if (!newUnit.equals(mCurrentUnit)) {
            SharedPreferences prefs = MobileLocalNews.getSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(SETTING_WEATHER_UNITS, WeatherUnit.getStringForUnit(newUnit));
            editor.commit();
            mCurrentUnit = newUnit;
            determineCurrentConditions();
        }
    }

    @Produce
    public WeatherUpdatedEvent generateWeatherUpdateEvent() {
        // Postal code priority: the active code if set, else the override code in override mode,
        // else an empty string, so the event never carries null.
        String activePostalCode = mWeatherActivePostalCode;
        if(Strings.isNullOrEmpty(activePostalCode)) {
            if (!mUseDeviceLocation) {
                activePostalCode = mWeatherOverridePostalCode;
            }
            if(activePostalCode == null){
                activePostalCode = "";
            }
        }
        return WeatherUpdatedEvent.builder()
                .postalCode(activePostalCode)
                .defaultPostalCode(mDefaultPostalCode.or(""))
                .data(mWeatherData)
                .units(mCurrentUnit)
                .useDeviceLocation(mUseDeviceLocation)
                .build();
    }

    private void determineCurrentConditions() {
        // Nothing is fetched until a LocationUpdatedEvent supplies the default postal code;
        // earlier override or unit events only update state.
        if (!mDefaultPostalCode.isPresent()) {
            Log.d(TAG, "Cannot yet determine weather since we don't know default postal code.");
            return;
        }


        final Callable<Optional<WeatherLocationData>> callable;

        // Source priority: the override code, then the active code, then coordinates, then the
        // default code. Example: device location on, no active code and a location present means a
        // coordinate fetch.
        if (!mUseDeviceLocation) {
            Log.d(TAG, "Requesting weather with location overriden postal code: " + mWeatherOverridePostalCode);
            callable = new FetchWeatherForPostalCode(mContext, mWeatherOverridePostalCode, mDefaultPostalCode.get(), mCurrentUnit);
        } else if (!Strings.isNullOrEmpty(mWeatherActivePostalCode)) {
            Log.d(TAG, "Requesting weather with active postal code: " + mWeatherActivePostalCode);
            callable = new FetchWeatherForPostalCode(mContext, mWeatherActivePostalCode, mDefaultPostalCode.get(), mCurrentUnit);
        } else if (mLocation.isPresent()) {
            Log.d(TAG, "Requesting weather with location: " + String.valueOf(mLocation.get()));
            callable = new FetchWeatherForLocation(mContext, mLocation.get(), mDefaultPostalCode.get(), mCurrentUnit);
        } else {
            Log.d(TAG, "Requesting weather with default postal code: " + mDefaultPostalCode.get());
            callable = new FetchWeatherForPostalCode(mContext, mDefaultPostalCode.get(), mDefaultPostalCode.get(), mCurrentUnit);
        }
        final ListenableFuture<Optional<WeatherLocationData>> conditionsDataFuture = nonsynchronizerExecutorService.submit(callable);
        // The previous announcer is silenced so its late result cannot overwrite newer state.
        if (mCurrentSuccessAnnouncer != null) {
            Log.d(TAG, "We are not going to announce on the last announcer. Time to make a new one");
            mCurrentSuccessAnnouncer.doNotAnnounce();
        }
        mCurrentSuccessAnnouncer = new SuccessAnnouncer(mUiHandler);
        // With no executor given, the callback runs on the thread that completes the future, which
        // is why onSuccess posts the bus event through the handler.
        Futures.addCallback(conditionsDataFuture, mCurrentSuccessAnnouncer);
    }

    private Bus getServiceBus() {
        // The application object must be a MobileLocalNews, or this cast fails.
        return ((MobileLocalNews) mContext.getApplicationContext()).getServicesBus();
    }


    /**
     * Runs on a worker thread and does the postal-code lookup with the values captured at
     * submission.
     */
    private static class FetchWeatherForPostalCode implements Callable<Optional<WeatherLocationData>> {

        Context mContext;
        String mPostalCode;
        String defaultPostalCode;
        WeatherUnit units;

        public FetchWeatherForPostalCode(Context context, String postalCode, String defaultPostalCode, WeatherUnit units) {
            mContext = context;
            mPostalCode = postalCode;
            this.defaultPostalCode = defaultPostalCode;
            this.units = units;
        }


        @Override
        public Optional<WeatherLocationData> call() throws Exception {
            return WeatherProcessor.getWeatherForPostalCode(mContext, mPostalCode, defaultPostalCode, units);
        }
    }

    private static class FetchWeatherForLocation implements Callable<Optional<WeatherLocationData>> {

        Context mContext;
        Location mLocation;
        String defaultPostalCode;
        WeatherUnit units;

        public FetchWeatherForLocation(Context context, Location location, String defaultPostalCode, WeatherUnit units) {
            mContext = Preconditions.checkNotNull(context);
            mLocation = Preconditions.checkNotNull(location);
            this.defaultPostalCode = defaultPostalCode;
            this.units = units;
        }


        @Override
        public Optional<WeatherLocationData> call() throws Exception {
            // Latitude and longitude are narrowed to float before the lookup.
            return WeatherProcessor.getWeatherForLocation(mContext, (float)mLocation.getLatitude(),(float)mLocation.getLongitude(), defaultPostalCode, units);
        }
    }

    /**
     * Handles dismantling the callback chain from previously submitted runnables. If we receive a new configuration
     * event we should override and insure that the last network request gets thrown out.
     */
    private class SuccessAnnouncer implements FutureCallback<Optional<WeatherLocationData>> {

        /**
         * Set to false by doNotAnnounce once a newer fetch starts; checked only at the start of
         * onSuccess.
         */
        private boolean mShouldAnnounce = true;
        /**
         * Held weakly so a pending callback does not keep the handler alive.
         */
        private final WeakReference<Handler> wHandler;

        public SuccessAnnouncer(Handler handler) {
            wHandler = new WeakReference<>(handler);
        }

        @Override
        public void onFailure(Throwable thrown) {
            // A failure leaves the data and the active code unchanged and posts no event.
            Log.d(TAG, "We failed to get the weather. Trying again in 5 minutes.");
        }

        @Override
        public void onSuccess(Optional<WeatherLocationData> oData) {
            if (mShouldAnnounce) {
                if(oData.isPresent()) {
                    WeatherLocationData data = oData.get();
                    Log.d(TAG, "We returned from the weather search. conditions:" + data.toString());
                    // State is written here on the worker thread; the event itself is built later
                    // on the handler's thread.
                    mWeatherData = Optional.of(data);
                    // The active code comes from the response, so later device-location fetches
                    // reuse it instead of coordinates until a large move clears it.
                    mWeatherActivePostalCode = data.getRequest().getLocation().getPostalCode();
                    Log.d(TAG, "Weather request was successful. Setting mWeatherActivePostalCode=" + mWeatherActivePostalCode);
                    MobileLocalNews.setCachedZipCode(mWeatherActivePostalCode);
                    try {
                        Handler uiHandler = wHandler.get();
                        // If the handler was collected, the result is still stored but no event is
                        // posted.
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getServiceBus().post(generateWeatherUpdateEvent());
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Something went wrong while announcing results.");
                        e.printStackTrace();
                    }
                }else{
                    // An absent result changes nothing and posts nothing.
                    Log.d(TAG, "We returned from the weather search but with null conditions.");
                }
            }
        }

        public void doNotAnnounce() {
            mShouldAnnounce = false;
        }
    }
}
