/*
 * Base for map overlays that turns Google Map camera changes into MapBoundState values and hands
 * each new one to onCameraBoundsChange. attachMap must run first: it stores the context, map and
 * loading delegate as weak references and fires an initial camera change. detachMap clears them
 * along with the remembered state. Subclasses report download progress through startLoading,
 * finishLoading and failLoading, which do nothing once the delegate has been cleared, and can
 * replay the last state with refireLastChange.
 */
package com.obdaro.android.mln.weather.radar.layers;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.obdaro.android.mln.weather.radar.RadarLoadingDelegate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

public abstract class BaseMapLayer implements MapLayer, GoogleMap.OnCameraChangeListener {
    private static final String TAG = BaseMapLayer.class.getSimpleName();
    /**
     * Weak references keep this layer from holding the map, context and delegate alive; the
     * getters turn a cleared reference into absent.
     */
    private WeakReference<GoogleMap> wMap = new WeakReference<GoogleMap>(null);
    private WeakReference<Context> wContext = new WeakReference<Context>(null);
    private WeakReference<RadarLoadingDelegate> wDelegate = new WeakReference<RadarLoadingDelegate>(null);
    /**
     * Last state passed on to the subclass; it filters repeats in onCameraChange and is what
     * refireLastChange replays.
     */
    private MapBoundState lastState = null;

    @Override
    public final void onCameraChange(CameraPosition cameraPos) {
        GoogleMap map = wMap.get();
        if (map != null) {
            Projection projection = map.getProjection();
            float zoom = cameraPos.zoom;

            MapBoundState currentState = MapBoundState.buildFrom(projection, zoom);
            // Repeated camera callbacks with an equal state are dropped; equality follows
            // MapBoundState.equals.
            if (lastState != null && lastState.equals(currentState)) {
                Log.d(TAG, "OnCamera rejecting duplicate camera change @" + currentState);
            } else {
                Log.d(TAG, "OnCamera state: " + currentState);
                // Recorded before the subclass is called, even if the subclass then ignores the
                // state.
                lastState = currentState;

                onCameraBoundsChange(map, currentState);
            }
        }
    }

    /**
     * Called when the layer is attached to the Google Map. Subclasses that
     * override this need to call super.
     */
    @Override
    public void attachMap(Context context, GoogleMap googleMap, ViewGroup mapContainer,
            RadarLoadingDelegate loadingDelegate) {
        this.wContext = new WeakReference<Context>(context);
        this.wMap = new WeakReference<GoogleMap>(googleMap);
        this.wDelegate = new WeakReference<RadarLoadingDelegate>(loadingDelegate);

        // The current camera is processed right away, so the layer gets a first state without
        // waiting for the map to move.
        CameraPosition pos = googleMap.getCameraPosition();
        this.onCameraChange(pos);
    }

    /**
     * Called when the layer is detached from the Google Map. Clears the map;
     * subclasses that override this need to call super.
     */
    @Override
    public void detachMap(Context context, GoogleMap map, ViewGroup mapContainer) {
        this.wContext = new WeakReference<Context>(null);
        this.wMap = new WeakReference<GoogleMap>(null);
        this.wDelegate = new WeakReference<RadarLoadingDelegate>(null);
        this.lastState = null;
        // GoogleMap.clear removes every marker and overlay on the map, not only this layer's.
        map.clear();
    }

    protected Optional<GoogleMap> getMap() {
        return this.wMap.get() != null ? Optional.of(this.wMap.get()) : Optional.<GoogleMap> absent();
    }

    protected Optional<Context> getContext() {
        return this.wContext.get() != null ? Optional.of(this.wContext.get()) : Optional.<Context> absent();
    }

    protected Optional<RadarLoadingDelegate> getLoadingDelegate() {
        return this.wDelegate.get() != null ? Optional.of(this.wDelegate.get()) : Optional
                .<RadarLoadingDelegate> absent();
    }

    protected void startLoading() {
        if (wDelegate.get() != null) {
            wDelegate.get().loadingStarted();
        }
    }

    protected void finishLoading() {
        if (wDelegate.get() != null) {
            wDelegate.get().loadingFinished();
        }
    }

    protected void failLoading() {
        if (wDelegate.get() != null) {
            wDelegate.get().loadingFailed();
        }
    }

    @Override
    public void touchStart(MotionEvent ev) {
        // NOOP
    }

    @Override
    public void touchEnded(MotionEvent ev, boolean clickEvent) {
        // NOOP
    }

    protected abstract void onCameraBoundsChange(GoogleMap map, MapBoundState currentState);

    /**
     * Skips the duplicate filter in onCameraChange and passes lastState straight to the subclass;
     * does nothing once the map reference is cleared.
     */
    void refireLastChange() {
        Optional<GoogleMap> oMap = getMap();
        if (oMap.isPresent()) {
            onCameraBoundsChange(oMap.get(), lastState);
        }
    }
}
