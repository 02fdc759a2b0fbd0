/*
 * Shows weather radar over the map, switching between a tiled layer and a single image by zoom. At
 * zoom 8 or below it adds one tile overlay backed by the tile provider, if there is none, and
 * removes the single-image overlay. Above zoom 8 it requests an image sized to the viewport, using
 * a base URL from shared preferences or a built-in default. The loaded bitmap is drawn as a ground
 * overlay if it still matches the newest request. The useTiles flag, set on each camera change,
 * also makes onLoadingComplete drop images that arrive after the map has gone back to tiles.
 */
package com.obdaro.android.mln.weather.radar.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.common.base.Optional;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class StaticRadarLayer extends BaseMapLayer implements ImageLoadingListener {
	private static final String TAG = StaticRadarLayer.class.getSimpleName();
	private static final DisplayImageOptions mNonCachedyDisplayOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(false).cacheOnDisc(false).build();

	private Optional<String> mLastRequestedUrl = Optional.absent();
	private Optional<GroundOverlay> mLastGroundOverlay = Optional.absent();
	private Optional<MapBoundState> mLastMapState = Optional.absent();
	/**
	 * Created once in the constructor and reused for the tile overlay this layer adds.
	 */
	private TileProvider mTileProvider = null;
	private Optional<TileOverlay> mLastTileOverlay = Optional.absent();
	/**
	 * Starts true and is recomputed on every camera change that has a map.
	 */
	private boolean useTiles = true;

	public StaticRadarLayer() {
		super();
		mTileProvider = new WundergroundTileProvider();
	}

	@Override
	protected void onCameraBoundsChange(GoogleMap map, MapBoundState mapBoundState) {
		if (map != null) {
			// Tiles at low zoom levels, a single radar image when zoomed in further
			useTiles = mapBoundState.getZoom() <= 8;

			if(useTiles){
				// The tile overlay is added only once; later low-zoom camera moves keep it, since
				// the map requests the tiles it needs itself.
				if(!mLastTileOverlay.isPresent()){
					// The tile path makes no image request, so the loading state is ended here.
					finishLoading();

					TileOverlay tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(mTileProvider));
					mLastTileOverlay = Optional.of(tileOverlay);
					if(mLastGroundOverlay.isPresent()){
						mLastGroundOverlay.get().remove();
					}
				}
			} else {
				Optional<String> url = getUrl(mapBoundState.getBounds(), mapBoundState.getZoom(), mapBoundState.getViewportWidth(), mapBoundState.getViewportHeight());
				Log.d(TAG, "url: " + url);
				if (url.isPresent()) {
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.loadImage(url.get(), mNonCachedyDisplayOptions, this);
					mLastMapState = Optional.of(mapBoundState);
					mLastRequestedUrl = url;
				} 
			}
		}
	}

	/**
	 * The base URL comes from the stored setting, or the default when there is no context. The
	 * bounds are appended along with a separate width and height, so 1080 by 1920 gives width=1080
	 * and height=1920.
	 */
	private Optional<String> getUrl(LatLngBounds bounds, float zoom, int widthInPixels, int heightInPixels) {

		String defaultRadarUrl = "http://radblast-aws.wunderground.com/cgi-bin/radar/WUNIDS_composite?type=00Q&frame=0&delay=10&num=1&png=0&smooth=1&min=0&noclutter=0&rainsnow=1&nodebug=0&theext=.gif&noclutter_mask=1&cors=1&radar_bitmap=1&brand=wundermap";			//100126
		Context ctx = getContext().orNull();
		Optional<ModifiableURL> oUrl = null;
		if(ctx != null){
			oUrl = ModifiableURL.tryParse(MobileLocalNews.getSharedPreferences(ctx).getString(AppSettings.WEATHER_RADAR_STATIC_URL, defaultRadarUrl));
		} else {
			oUrl = ModifiableURL.tryParse(defaultRadarUrl);
		}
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
			url.addParam("width", Integer.toString(widthInPixels));
			url.addParam("height", Integer.toString(heightInPixels));
			if(Math.floor(zoom) <= 7){
				url.addParam("reproj.automerc", "1");
			}

			result = Optional.of(url.toString());
		}

		return result;
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	@Override
	public void onLoadingComplete(final String url, final View view,
			final Bitmap loadedImage) {

		// Images arriving after the map has switched back to tiles are dropped.
		if (!useTiles &&  mLastRequestedUrl.isPresent() && mLastMapState.isPresent()) {
			//If we have a pending tile overlay, remove it
			if(mLastTileOverlay.isPresent()) {
				// In image mode the tile overlay is removed only when an image finishes loading,
				// so tiles stay visible while the first image loads.
				mLastTileOverlay.get().remove();
				mLastTileOverlay = Optional.absent();
			}

			if (mLastRequestedUrl.get().equals(url)) {
				Optional<GoogleMap> oMap = getMap();
				if(oMap.isPresent()){
					Log.d(TAG, "Rendering " + url);
					GroundOverlayOptions mGroundOverlayOptions = new GroundOverlayOptions();
					mGroundOverlayOptions.image(BitmapDescriptorFactory
							.fromBitmap(loadedImage));
					mGroundOverlayOptions.positionFromBounds(mLastMapState
							.get().getBounds());
					// Same 70% opacity and bottom-left anchor as the severe-weather layer.
					mGroundOverlayOptions.transparency(0.30f);
					mGroundOverlayOptions.anchor(0, 1);
					// The new overlay is added before the old one is removed, so the two swap
					// without a gap.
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

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		failLoading();
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		startLoading();
	}
}
