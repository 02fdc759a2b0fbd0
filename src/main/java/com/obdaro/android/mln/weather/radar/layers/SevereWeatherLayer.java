/*
 * Draws a severe-weather image over the visible map area and opens an alert dialog for a tapped
 * point. On each camera change it builds an image URL from the viewport's corners and pixel size
 * and asks the shared ImageLoader for it with caching off. It records that URL and map state, and
 * the load callbacks use them to draw only the newest image as a ground overlay. A touch that ends
 * inside the window turns the tap into a latitude and longitude and reads the unit setting. It
 * then fetches weather data on a background pool, and AlertLauncher shows the result and reports
 * loading state back through a Handler.
 */
package com.obdaro.android.mln.weather.radar.layers;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.weather.WeatherConditionsService;
import com.obdaro.android.mln.weather.WeatherProcessor;
import com.obdaro.android.mln.weather.WeatherUnit;
import com.obdaro.android.mln.weather.data.WeatherLocationData;
import com.obdaro.android.mln.weather.radar.WeatherAlertFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SevereWeatherLayer extends BaseMapLayer implements
        ImageLoadingListener {
	/**
	 * Shared by all instances; worker threads are named with a running number, such as
	 * warden-worker-0, so background fetches can be told apart.
	 */
	private static ThreadFactory workerThreadFactory = new ThreadFactoryBuilder()
            .setNameFormat("warden-worker-%d").build();
	
    private static final String TAG = SevereWeatherLayer.class.getSimpleName();
    /**
     * Memory and disk caching are both off, so every camera change fetches a fresh image instead
     * of reusing a stored one.
     */
    private static final DisplayImageOptions mNonCachedyDisplayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false).cacheOnDisc(false).build();

    /**
     * URL of the newest image request; onLoadingComplete ignores any finished load whose URL
     * differs, so only the latest viewport is drawn.
     */
    private Optional<String> mLastRequestedUrl = Optional.absent();
    /**
     * The overlay now on the map, kept so it can be removed once its replacement has been added.
     */
    private Optional<GroundOverlay> mLastGroundOverlay = Optional.absent();
    /**
     * Map state captured with the newest request; its bounds place the image where it was
     * requested, even if the camera has moved since.
     */
    private Optional<MapBoundState> mLastMapState = Optional.absent();
    private Optional<TileOverlay> mLastTileOverlay = Optional.absent();
    private Optional<FragmentManager> mFragmentManager = Optional.absent();
    /**
     * A cached pool creates threads on demand and reuses idle ones; the decorator makes submit
     * return a ListenableFuture so a callback can be attached.
     */
    private final ListeningExecutorService nonsynchronizerExecutorService = MoreExecutors
    		.listeningDecorator(Executors.newCachedThreadPool(workerThreadFactory));
    /**
     * Bound to the Looper of the thread that ran the constructor; background callbacks post
     * loading-state changes through it.
     */
    private Handler mHandler;


    /**
     * new Handler() needs a Looper, so this constructor must run on a thread that has one.
     */
    public SevereWeatherLayer(final FragmentManager fragmentManager) {
        super();
        mFragmentManager = Optional.of(fragmentManager);
        mHandler = new Handler();
    }

    @Override
    protected void onCameraBoundsChange(final GoogleMap map,
                                        final MapBoundState mapBoundState) {
        // With no map, nothing is requested and the previous request's state stays as it was.
        if (map != null) {
            final Optional<String> url = getUrl(mapBoundState.getBounds(),
                    mapBoundState.getZoom(),
                    mapBoundState.getViewportWidth(),
                    mapBoundState.getViewportHeight());
            Log.d(TAG, "url: " + url);
            if (url.isPresent()) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.loadImage(url.get(), mNonCachedyDisplayOptions,
                        this);
                // The map state and URL are saved together so the callback matches the URL and
                // positions the image with the bounds of that same request.
                mLastMapState = Optional.of(mapBoundState);
                mLastRequestedUrl = url;
            }
        }
    }

    /**
     * Appends the corner coordinates and viewport size to a fixed base query; zoom is accepted but
     * not read. Returns absent if the base cannot be parsed. A 720 by 1280 viewport gives
     * size=720x1280.
     */
    private Optional<String> getUrl(
            final LatLngBounds bounds,
            final float zoom,
            final int widthInPixels,
            final int heightInPixels) {
        String defaultUrl = "http://wumaps.wunderground.com/cgi-bin/mapgen?theme=severe_v3&format=gif&alpha=1&stdout=1&proj=automerc";
        Optional<ModifiableURL> oUrl = ModifiableURL
                .tryParse(defaultUrl);
		double minlat = bounds.southwest.latitude;
		double minlon = bounds.southwest.longitude;
		double maxlat = bounds.northeast.latitude;
		double maxlon = bounds.northeast.longitude;
		
		Optional<String> result = Optional.absent();

		if(oUrl.isPresent()){
			ModifiableURL url = oUrl.get();
			url.addParam("maxlat", Double.toString(maxlat));
			url.addParam("maxlon", Double.toString(maxlon));
			url.addParam("minlat", Double.toString(minlat));
			url.addParam("minlon", Double.toString(minlon));
			url.addParam("size", String.format("%dx%d", widthInPixels, heightInPixels));
			// Flooring Math.random()*11 gives a whole value from 0 to 10, formatted as a double
			// such as "7.0"; this exact string is part of the URL stored in mLastRequestedUrl.
			url.addParam("rand", Double.toString(Math.floor(Math.random()*11)));
			
			result = Optional.of(url.toString());
		}
		
		return result;
	}

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

    @Override
    public void onLoadingComplete(final String url,
                                  final View view,
                                  final Bitmap loadedImage) {
    	
        // Nothing is rendered before the first request has been made.
        if (mLastRequestedUrl.isPresent() && mLastMapState.isPresent()) {
        	//If we have a pending tile overlay, remove it
        	if(mLastTileOverlay.isPresent()) {
    			mLastTileOverlay.get().remove();
    			mLastTileOverlay = Optional.absent();
        	}
        	
            // Images from earlier camera positions are dropped here, and the loading state is left
            // for the newer request to end.
            if (mLastRequestedUrl.get().equals(url)) {
            	Optional<GoogleMap> oMap = getMap();
            	if(oMap.isPresent()){
	                Log.d(TAG, "Rendering " + url);
	                GroundOverlayOptions mGroundOverlayOptions = new GroundOverlayOptions();
	                mGroundOverlayOptions.image(BitmapDescriptorFactory
	                        .fromBitmap(loadedImage));
	                mGroundOverlayOptions.positionFromBounds(mLastMapState
	                        .get().getBounds());
	                // A transparency of 0.30 leaves the image 70% opaque so the base map shows
	                // through.
	                mGroundOverlayOptions.transparency(0.30f);
	                // Anchor (0, 1) is the image's bottom-left corner.
	                mGroundOverlayOptions.anchor(0, 1);
	                // The new overlay is added before the old one is removed, so the area is not
	                // left without an overlay between the two calls.
	                Optional<GroundOverlay> oldOverlay = mLastGroundOverlay;
	                mLastGroundOverlay = Optional.of(oMap.get()
	                        .addGroundOverlay(mGroundOverlayOptions));
	                if (oldOverlay.isPresent()) {
	                    oldOverlay.get().remove();
	                }
	                finishLoading();
            	}
            }
        }

    }

    /**
     * Any failed load, including a stale one, ends the loading state.
     */
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        failLoading();
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        startLoading();
    }

	@Override
	public void touchEnded(MotionEvent ev, boolean isTouchInWindow) {
		Log.d("EGR", "TouchEnd Event");
		
		// All four are needed: the map to project the tap, the context for preferences, and the
		// fragment manager for the dialog.
		if(isTouchInWindow && getMap().isPresent() && getContext().isPresent() && mFragmentManager.isPresent()){
			startLoading();
			GoogleMap map = getMap().get();
			
			// Touch coordinates are rounded to whole pixels before being projected to a map
			// position.
			Point locationOnScreenInPixels = new Point(Math.round(ev.getX()), Math.round(ev.getY()));
			LatLng tappedLocation = map.getProjection().fromScreenLocation(locationOnScreenInPixels);
			Context context = getContext().get();
			SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
			// Falls back to the automatic unit when no unit setting has been saved.
			String stringUnit = prefs.getString(WeatherConditionsService.SETTING_WEATHER_UNITS,  WeatherUnit.getStringForUnit(WeatherUnit.AUTOMATIC));
			WeatherUnit unit = WeatherUnit.fromString(stringUnit);
			
			// The tapped coordinates are narrowed from double to float.
			FetchWeather fetchWeatherCallable = new FetchWeather(context, (float) tappedLocation.latitude, (float) tappedLocation.longitude, unit);
			ListenableFuture<Optional<WeatherLocationData>> conditionsDataFuture = nonsynchronizerExecutorService.submit(fetchWeatherCallable);
	        Futures.addCallback(conditionsDataFuture, new AlertLauncher(getContext().get(), mFragmentManager.get(), mHandler));
		}
	}

	@Override
	public void touchStart(MotionEvent ev) {
		//Not Used
	}
	
	/**
	 * Handles the outcome of the background fetch: with data it shows the alert dialog, otherwise
	 * it logs and ends loading as failed. Loading-state calls are posted through the Handler so
	 * they run on its thread rather than on the thread that completes the future.
	 */
	private class AlertLauncher implements FutureCallback<Optional<WeatherLocationData>>{
		Context mContext;
		FragmentManager mFragmentManager;
		Handler mHandler;

		public AlertLauncher(Context context, FragmentManager fragmentManager, Handler handler){
			mContext = Preconditions.checkNotNull(context);
			mFragmentManager = Preconditions.checkNotNull(fragmentManager);
			mHandler = Preconditions.checkNotNull(handler);
		}

		@Override
		public void onSuccess(Optional<WeatherLocationData> oData) {
			// An absent result is treated as a failure, just like an exception.
			if(oData.isPresent()){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						finishLoading();
					}
				});

				WeatherLocationData data = oData.get();
				DialogFragment alertFragment = WeatherAlertFragment.newInstance(data);
				alertFragment.show(mFragmentManager, "weather-alerts");
			} else {
				failed();
			}
		}

		@Override
		public void onFailure(Throwable t) {
			failed();
		}

		private void failed(){
			Log.d(TAG, "Failed to retreive alerts");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					failLoading();
				}
			});
		}
	}

	/**
	 * Wraps one weather lookup for a single point. Being static, it holds no reference to the
	 * layer, and any exception it throws reaches AlertLauncher.onFailure through the future.
	 */
	public static class FetchWeather implements Callable<Optional<WeatherLocationData>>{
		Context mContext;
		float mLatitude;
		float mLongitude;
		WeatherUnit units;
		
		public FetchWeather(Context context, float latitude, float longitude, WeatherUnit units){
			mContext = Preconditions.checkNotNull(context);
			mLatitude = Preconditions.checkNotNull(latitude).floatValue();
			mLongitude = Preconditions.checkNotNull(longitude).floatValue();
			this.units = units;
		}
		
		@Override
		public Optional<WeatherLocationData> call() throws Exception {
			return WeatherProcessor.getWeatherForLocation(mContext, mLatitude, mLongitude, "", units);
		}
	}
}
