package com.obdaro.android.mln.weather.radar.layers;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.obdaro.android.mln.weather.radar.RadarLoadingDelegate;
import com.google.android.gms.maps.GoogleMap;

/**
 * Every layer is also a camera-change listener, so it receives camera moves in addition to the
 * attach, detach and touch calls below.
 */
public interface MapLayer extends GoogleMap.OnCameraChangeListener {

	/**
	 * Called when the layer is attached to the Google Map
	 */
	public void attachMap(Context context, GoogleMap googleMap,
			ViewGroup mapContainer, RadarLoadingDelegate loadingDelegate);

	/**
	 * Called when the layer is detached from the Google Map
	 */
	public void detachMap(Context context, GoogleMap googleMap,
			ViewGroup mapContainer);

	/**
	 * Handles starting a motion event ( down on first touch )
	 */
	public void touchStart(MotionEvent ev);

	/**
	 * Handles up or click event
	 */
	public void touchEnded(MotionEvent ev, boolean clickEvent);

}
