/*
 * Shows a weather radar map in a Google Maps MapView with one overlay layer at a time: static
 * radar, animated radar or severe weather. The view is built in code as a touch-forwarding frame
 * holding the map, with a bottom button bar on top. The buttons and onResume pick a layer through
 * the start methods, which detach the current layer, set the state, restyle the tabs and attach a
 * new layer. Layers report loading through the delegate callbacks, which move the state between
 * its SHOW and LOADING forms and refresh the bar. Weather data arrives on the services bus between
 * onResume and onPause and is used only to center the camera on the next resume.
 */
package com.obdaro.android.mln.weather.radar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.bus.services.WeatherUpdatedEvent;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.weather.data.WeatherLocation;
import com.obdaro.android.mln.weather.data.WeatherLocationData;
import com.obdaro.android.mln.weather.data.WeatherSampledLocation;
import com.obdaro.android.mln.weather.radar.layers.AnimatedRadarLayer;
import com.obdaro.android.mln.weather.radar.layers.MapLayer;
import com.obdaro.android.mln.weather.radar.layers.SevereWeatherLayer;
import com.obdaro.android.mln.weather.radar.layers.StaticRadarLayer;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

public class RadarFragment extends SubcategoryBaseFragment implements RadarLoadingDelegate {

    /**
     * Frame that watches touches on their way to the map and tells the registered layer when a
     * gesture starts and ends, and whether it counted as a tap. It always passes the event on to
     * its children, so the map still pans and zooms.
     */
    private static class TouchableFrameLayout extends FrameLayout {
        /**
         * Held weakly so the frame does not keep a layer alive; while it is empty, no tracking
         * happens at all.
         */
        WeakReference<MapLayer> wLayer = new WeakReference<>(null);

        /**
         * True from ACTION_DOWN until the finger moves more than MAX_MOVE pixels on either axis,
         * or until it lifts.
         */
        private boolean mIsClick = false;
        private float   mDownX;
        private float   mDownY;
        /**
         * Pixel slop for a tap, checked per axis: a move of 8 px in x and 11 px in y ends the tap
         * because 11 > 10.
         */
        private final float MAX_MOVE = 10;

        public void registerLayer(MapLayer layer) {
            wLayer = new WeakReference<>(layer);
        }

        /**
         * Clears the slot only when the given layer is the one registered, so an older layer
         * cannot unregister a newer one; equals is called on the argument, so it must not be null.
         */
        public void unregisterLayer(MapLayer layer) {
            if (layer.equals(wLayer.get())) {
                wLayer = new WeakReference<>(null);
            }
        }

        public TouchableFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            MapLayer layer = wLayer.get();
            if (layer != null) {
                // Only down, up and move are matched; getAction also carries pointer bits, so
                // other actions, such as a second finger going down, fall through untouched.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    mIsClick = true;
                    mDownX = ev.getX();
                    mDownY = ev.getY();
                    layer.touchStart(ev);
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    layer.touchEnded(ev, mIsClick);
                    mIsClick = false;
                } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                    // Once false, mIsClick stays false for the rest of the gesture, even if the
                    // finger moves back near where it started.
                    if (mIsClick && (Math.abs(mDownX - ev.getX()) > MAX_MOVE || Math.abs(mDownY - ev.getY()) > MAX_MOVE)) {
                        mIsClick = false;
                    }
                }

            }
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * The layer currently on the map; it is kept through onPause so onResume can attach the same
     * one again.
     */
    private Optional<MapLayer> mActiveLayer = Optional.absent();

    /**
     * Set only when the host is a ViewCategoryActivity; otherwise it stays null and bus
     * registration is skipped.
     */
    private Bus mServiceBus = null;

    /**
     * Last weather data from the bus; absent until the first event arrives.
     */
    private Optional<WeatherLocationData> mWeatherData = Optional.absent();


    /**
     * Uses the base class argument bundle, so the framework can re-create the fragment with the
     * same category and subcategory ids.
     */
    public static RadarFragment newInstance(String catId, String subcatId) {
        RadarFragment f = new RadarFragment();
        Bundle args = SubcategoryContentBaseFragment.createArguments(catId, subcatId);
        f.setArguments(args);
        return f;
    }

    /**
     * Each SHOW state has a LOADING twin, entered by loadingStarted and left by loadingFinished or
     * loadingFailed; NONE lasts until the first start method runs.
     */
    private enum State {
        NONE,
        SHOW_ANIM,
        SHOW_STATIC,
        SHOW_SEVERE,
        LOADING_ANIM,
        LOADING_STATIC,
        LOADING_SEVERE,
    }

    private MapView mMapView;
    private FrameLayout mMainLayout;
    private TouchableFrameLayout mTouchableLayout;
    private LinearLayout mButtonLayout;

    private State state = State.NONE;
    private ImageView mAnimationToggleButton;
    private ProgressBar mProgressBar;
    private View mVerticleSeparator;

    private TextView mRadarTabButton;
    private TextView mSevereTabButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = inflater.getContext();
        // Must run before map helpers such as CameraUpdateFactory are used.
        MapsInitializer.initialize(context);

        Activity a = getActivity();
        if (a instanceof ViewCategoryActivity) {
            ViewCategoryActivity vca = (ViewCategoryActivity) a;
            mServiceBus = vca.getServicesBus();
        }

        mMainLayout = new FrameLayout(context);

        mTouchableLayout = new TouchableFrameLayout(context);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frameParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        mMainLayout.addView(mTouchableLayout, frameParams);

        mMapView = new MapView(context);
        // MapView needs its lifecycle calls forwarded by hand; this one pairs with the onResume,
        // onPause, onDestroy, onSaveInstanceState and onLowMemory forwards below.
        mMapView.onCreate(savedInstanceState);

        mTouchableLayout.addView(mMapView);

        // Inflated with no parent; its size comes from the layout params given when it is added
        // below.
        mButtonLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.radar_fragment_bottom, null);

        // 50 dp in pixels, rounded down: at a density of 1.5 this is 75 px, and at 2.625 it is 131
        // px.
        int sizeButtons = (int) Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));

        frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, sizeButtons);
        frameParams.gravity = Gravity.BOTTOM;
        // Added after the map frame, so the bar draws over the bottom edge of the map.
        mMainLayout.addView(mButtonLayout, frameParams);

        mAnimationToggleButton = (ImageView) mButtonLayout.findViewById(R.id.toggle_button);
        mRadarTabButton = (TextView) mButtonLayout.findViewById(R.id.radar_button);
        mSevereTabButton = (TextView) mButtonLayout.findViewById(R.id.severe_weather_button);
        mProgressBar = (ProgressBar) mButtonLayout.findViewById(R.id.progress_bar);
        mVerticleSeparator = mButtonLayout.findViewById(R.id.vertical_separator);

        mAnimationToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toogleAnimation();
            }
        });

        mRadarTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radar tab always opens the static layer, even while the animated one is
                // showing.
                startStaticMap();
                updatePlayingButton();
            }
        });

        mSevereTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSevereWeatherMap();
                updatePlayingButton();
            }
        });

        return mMainLayout;
    }

    /**
     * Switches only between static and animated; in severe, NONE or any loading state it only
     * refreshes the bar.
     */
    private void toogleAnimation() {
        if (State.SHOW_ANIM.equals(state))
            startStaticMap();
        else if (State.SHOW_STATIC.equals(state))
            startAnimatedMap();
        updatePlayingButton();
    }

    /**
     * Shows pause while animating, play while static, no toggle for severe, and the spinner for
     * NONE and every LOADING state.
     */
    private void updatePlayingButton() {

        if (State.SHOW_ANIM.equals(state)) {
            mAnimationToggleButton.setVisibility(View.VISIBLE);
            mAnimationToggleButton.setImageResource(R.drawable.radar_pause_btn);
            mVerticleSeparator.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        } else if (State.SHOW_STATIC.equals(state)) {
            mAnimationToggleButton.setVisibility(View.VISIBLE);
            mAnimationToggleButton.setImageResource(R.drawable.radar_play_btn);
            mVerticleSeparator.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        } else if (State.SHOW_SEVERE.equals(state)) {
            mAnimationToggleButton.setVisibility(View.GONE);
            mVerticleSeparator.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        } else {
            mAnimationToggleButton.setVisibility(View.GONE);
            mVerticleSeparator.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The state is set before attachLayer hands this fragment to the layer as its loading
     * delegate, so a loadingStarted call from the layer finds a SHOW state to turn into LOADING.
     */
    private void startStaticMap() {
        detatchActiveLayer();
        state = State.SHOW_STATIC;
        // The radar tab is underlined for both the static and the animated layer.
        mRadarTabButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line_blue_thick));
        mSevereTabButton.setBackgroundDrawable(null);
        attachLayer(new StaticRadarLayer());
    }

    private void startAnimatedMap() {
        detatchActiveLayer();
        state = State.SHOW_ANIM;
        mRadarTabButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line_blue_thick));
        mSevereTabButton.setBackgroundDrawable(null);
        attachLayer(new AnimatedRadarLayer());
    }

    private void startSevereWeatherMap() {
        detatchActiveLayer();
        state = State.SHOW_SEVERE;
        mSevereTabButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_line_blue_thick));
        mRadarTabButton.setBackgroundDrawable(null);
        attachLayer(new SevereWeatherLayer(getFragmentManager()));
    }

    /**
     * Records the layer, hands it the map, the touch frame and this fragment as its loading
     * delegate, then registers it for touches.
     */
    private void attachLayer(MapLayer layer) {
        mActiveLayer = Optional.of(layer);
        layer.attachMap(getActivity(), mMapView.getMap(), mTouchableLayout, this);
        mTouchableLayout.registerLayer(mActiveLayer.get());
    }

    /**
     * Leaves mActiveLayer set; callers replace it right after through attachLayer.
     */
    private void detatchActiveLayer() {
        if (mActiveLayer.isPresent()) {
            MapLayer layer = mActiveLayer.get();
            layer.detachMap(getActivity(), mMapView.getMap(), mTouchableLayout);
            mTouchableLayout.unregisterLayer(mActiveLayer.get());
        }
    }

    /**
     * The bus calls this only while registered, from onResume to onPause; the new data takes
     * effect on the next onResume.
     */
    @Subscribe
    public void processWeatherUpdate(WeatherUpdatedEvent event) {
        mWeatherData = event.getWeatherData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits bus events to the time the fragment
        // is resumed.
        if (mServiceBus != null)
            mServiceBus.register(this);


        if (mMapView != null) {
            mMapView.onResume();

            GoogleMap map = mMapView.getMap();

            // Compass, rotation, tilt and zoom buttons are switched off on each resume; pan and
            // pinch zoom stay on.
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(false);
            map.getUiSettings().setTiltGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);

            // Stays null when the data's location cannot be resolved by getLatLngForLocation, so
            // the camera is left where it was.
            CameraUpdate update = null;
            if (mWeatherData.isPresent()) {
                WeatherSampledLocation requestLoc = mWeatherData.get().getRequest();
                Optional<LatLng> oLoc = WeatherLocation.getLatLngForLocation(requestLoc.getLocation());
                if (oLoc.isPresent()) {
                    // Zoom 7 for a known location; without data, a fixed point at zoom 5.5 is used
                    // instead.
                    update = CameraUpdateFactory.newLatLngZoom(oLoc.get(), 7f);
                }
            } else {
                update = CameraUpdateFactory.newLatLngZoom(new LatLng(39.50d, -98.35d), 5.50f);
            }
            if (update != null) {
                map.moveCamera(update);
            }

            // Replaced on every resume; forwards each camera move to whichever layer is active at
            // that moment.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    if (mActiveLayer.isPresent()) {
                        mActiveLayer.get().onCameraChange(cameraPosition);
                    }
                }
            });

        }

        // A layer detached in onPause is attached again; on the first resume the static radar is
        // the default.
        if (mActiveLayer.isPresent()) {
            attachLayer(mActiveLayer.get());
        } else {
            startStaticMap();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mServiceBus != null)
            mServiceBus.unregister(this);
        if (mMapView != null)
            mMapView.onPause();

        // Detaches like detatchActiveLayer but keeps mActiveLayer, so onResume can restore it;
        // state is left unchanged.
        if (mActiveLayer.isPresent()) {
            mActiveLayer.get().detachMap(getActivity(), mMapView.getMap(), mTouchableLayout);
            mTouchableLayout.unregisterLayer(mActiveLayer.get());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null)
            mMapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null)
            mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null)
            mMapView.onLowMemory();

    }

    /**
     * Only SHOW states move to LOADING; a second call while already loading leaves the state
     * alone.
     */
    @Override
    public void loadingStarted() {

        if (State.SHOW_STATIC.equals(state)) {
            state = State.LOADING_STATIC;
        } else if (State.SHOW_ANIM.equals(state)) {
            state = State.LOADING_ANIM;
        } else if (State.SHOW_SEVERE.equals(state)) {
            state = State.LOADING_SEVERE;
        }
        updatePlayingButton();
    }

    /**
     * Failure returns to the matching SHOW state, just as a finish does; the bar shows no separate
     * error.
     */
    @Override
    public void loadingFailed() {
        if (State.LOADING_STATIC.equals(state)) {
            state = State.SHOW_STATIC;
        } else if (State.LOADING_ANIM.equals(state)) {
            state = State.SHOW_ANIM;
        } else if (State.LOADING_SEVERE.equals(state)) {
            state = State.SHOW_SEVERE;
        }
        updatePlayingButton();
    }

    @Override
    public void loadingFinished() {
        if (State.LOADING_STATIC.equals(state)) {
            state = State.SHOW_STATIC;
        } else if (State.LOADING_ANIM.equals(state)) {
            state = State.SHOW_ANIM;
        } else if (State.LOADING_SEVERE.equals(state)) {
            state = State.SHOW_SEVERE;
        }
        updatePlayingButton();
    }

    @Override
    protected Subcategory.SubcategoryType getSubcatType() {
        return Subcategory.SubcategoryType.RADAR;
    }

    public interface LoadingDelegate {
        void loadingStarted();

        void loadingFinished();
    }
}
