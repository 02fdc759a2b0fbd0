/*
 * Launches the app with a stub server, taps the Weather tile and keeps the RadarFragment found
 * among the front activity's fragments, then exercises its buttons and map. Several checks read
 * private state by reflection: the radar view's decodeStatus and decoder, and GoogleMap's
 * mGroundOverlays. Every asynchronous result is awaited by polling, which idles the main looper in
 * 20 ms steps for up to 20 seconds. Requests are checked by path in the content server's log,
 * except the severe overlay, which goes to the hosts server.
 */
package com.obdaro.android.mln.weather.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.weather.radar.layers.GifDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ContentServer;

/**
 * The radar subcategory, the first tab of the front page's "Weather" tile: RadarFragment over the map, its
 * animated radar layer playing the served GIF, and its severe weather layer drawing the overlay and opening
 * the alerts of a tapped point.
 */
@RunWith(AppTestRunner.class)
public class RadarFragmentTest {
    private AppHarness mHarness;
    private RadarFragment mRadar;

    @Before
    public void setUp() throws Exception {
        mHarness = AppHarness.withServer();
        mHarness.launch();
        mHarness.tap("Weather");
        // If several RadarFragments are present the last one wins. If there are none, mRadar stays
        // null and every test fails with NullPointerException.
        for (Fragment fragment : mHarness.frontActivity().getFragmentManager().getFragments()) {
            if (fragment instanceof RadarFragment) {
                mRadar = (RadarFragment) fragment;
            }
        }
    }

    @After
    public void tearDown() {
        mHarness.stop();
    }

    @Test
    public void animatedRadarLayerDecodesTheServedGifIntoItsFrames() throws Exception {
        mRadar.getView().findViewById(R.id.toggle_button).performClick();
        // Waits until the progress bar is gone and the radar view exists and is visible. Because
        // await returns true, the ternary just hands back the view.
        final View radarView = await(() -> mRadar.getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && findRadarView() != null && findRadarView().getVisibility() == View.VISIBLE) ? findRadarView() : null;

        Uri requested = lastRequest("/weather/radar/animated.gif");
        // The animated request must ask for 10 frames and cover a latitude span with max above
        // min.
        assertEquals("10", requested.getQueryParameter("num"));
        assertTrue(Double.parseDouble(requested.getQueryParameter("maxlat")) > Double.parseDouble(requested.getQueryParameter("minlat")));

        // the first drawing pass starts decoding the downloaded GIF
        final Field status = radarView.getClass().getDeclaredField("decodeStatus");
        status.setAccessible(true);
        radarView.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        // Waits for decodeStatus to reach 2 before the decoder field is read.
        await(() -> (Integer) getField(status, radarView) == 2);
        Field decoderField = radarView.getClass().getDeclaredField("decoder");
        decoderField.setAccessible(true);
        GifDecoder decoder = (GifDecoder) decoderField.get(radarView);

        assertEquals(3, decoder.getFrameCount());
        // The served GIF must hold three frames whose pixels index this four-colour palette: by
        // (x+y), (x+2y) and (x*y), each mod 4. At x=3, y=7 that gives index 2 (blue), 1 (green)
        // and 1 (green). Only every third column and seventh row is sampled.
        int[] palette = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff };
        for (int y = 0; y < decoder.height; y += 7) {
            for (int x = 0; x < decoder.width; x += 3) {
                assertEquals(palette[(x + y) % 4], decoder.getFrame(0).getPixel(x, y));
                assertEquals(palette[(x + 2 * y) % 4], decoder.getFrame(1).getPixel(x, y));
                assertEquals(palette[(x * y) % 4], decoder.getFrame(2).getPixel(x, y));
            }
        }
        assertEquals(100, decoder.getDelay(1));
    }

    @Test
    public void theSevereTabDrawsTheOverlayServedForTheMapsBounds() throws Exception {
        mRadar.getView().findViewById(R.id.severe_weather_button).performClick();
        GoogleMap map = findMapView(mRadar.getView()).getMap();
        // The map's private ground overlay list is read by reflection; its filling up shows the
        // overlay arrived.
        Field overlays = GoogleMap.class.getDeclaredField("mGroundOverlays");
        overlays.setAccessible(true);
        await(() -> !((List<?>) getField(overlays, map)).isEmpty());

        // The overlay request must be the first logged by the hosts server. Its query is parsed
        // under a fixed base URL only so Uri can read the parameters.
        ContentServer.Request overlay = mHarness.hostsServer().requests().get(0);
        assertEquals("/cgi-bin/mapgen", overlay.path);
        Uri asked = Uri.parse("http://wumaps.wunderground.com/cgi-bin/mapgen?" + overlay.query);
        assertEquals("severe_v3", asked.getQueryParameter("theme"));
        assertTrue(Double.parseDouble(asked.getQueryParameter("maxlat")) > Double.parseDouble(asked.getQueryParameter("minlat")));
        assertEquals(1, ((List<?>) getField(overlays, map)).size());

        // leaving the app clears the map; coming back to the same camera draws the overlay again
        mHarness.leave();
        assertTrue(((List<?>) getField(overlays, map)).isEmpty());
        // The map camera is unchanged on return, so the same overlay must be drawn again.
        mHarness.comeBack(Duration.ofMinutes(1));
        await(() -> !((List<?>) getField(overlays, map)).isEmpty());
    }

    @Test
    public void aTapOnTheSevereWeatherLayerOpensTheAlertForThatPoint() throws Exception {
        mRadar.getView().findViewById(R.id.severe_weather_button).performClick();
        MapView map = findMapView(mRadar.getView());
        ViewGroup touchable = (ViewGroup) map.getParent();
        // The tapped position's coordinates are taken from the map projection before the tap. The
        // request's lat and lon must match them after float conversion, as Float.toString output.
        LatLng tapped = map.getMap().getProjection().fromScreenLocation(new Point(120, 200));
        // Request count before the tap, so the tap can be shown to add at least one request.
        int before = mHarness.server().requests().size();

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, dispatched to the map's parent, make up
        // the tap.
        touchable.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 200, 0));
        touchable.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 120, 200, 0));
        await(() -> alert() != null && alert().getDialog() != null && alert().getDialog().isShowing());

        Uri sent = lastRequest("/weather/conditions.json");
        assertTrue(mHarness.server().requests().size() > before);
        assertEquals(Float.toString((float) tapped.latitude), sent.getQueryParameter("lat"));
        assertEquals(Float.toString((float) tapped.longitude), sent.getQueryParameter("lon"));
        Dialog shown = alert().getDialog();
        assertEquals("Winter Storm Watch", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals("Heavy snow possible Saturday night.", ((TextView) shown.findViewById(R.id.body)).getText().toString().trim());
    }

    @Test
    public void aTapWhoseWeatherCannotBeFetchedStopsTheProgress() throws Exception {
        // Points setting 100118 at a path meant to fail, keeping the lat and lon placeholders. The
        // fetch made by the tap then cannot succeed.
        mHarness.prefs().edit().putString("100118", mHarness.server().base() + "/weather/missing.json?lat=_LATITUDE_&lon=_LONGITUDE_").commit();
        mRadar.getView().findViewById(R.id.severe_weather_button).performClick();
        final View progress = mRadar.getView().findViewById(R.id.progress_bar);
        await(() -> progress.getVisibility() == View.GONE);
        ViewGroup touchable = (ViewGroup) findMapView(mRadar.getView()).getParent();

        long now = SystemClock.uptimeMillis();
        touchable.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 200, 0));
        touchable.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 120, 200, 0));
        // The progress bar must show synchronously on the tap, before any answer arrives.
        assertEquals(View.VISIBLE, progress.getVisibility());
        await(() -> !requests("/weather/missing.json").isEmpty());

        await(() -> progress.getVisibility() == View.GONE);
        // After the failed fetch the progress hides again and no alerts dialog fragment was added.
        assertEquals(null, alert());
    }

    /**
     * Null until a dialog fragment has been added under the tag weather-alerts.
     */
    private DialogFragment alert() {
        return (DialogFragment) mRadar.getFragmentManager().findFragmentByTag("weather-alerts");
    }

    /**
     * Matches siblings of the map by simple class name RadarView and gives null before that view
     * has been added.
     */
    private View findRadarView() {
        ViewGroup touchable = (ViewGroup) findMapView(mRadar.getView()).getParent();
        for (int i = 0; i < touchable.getChildCount(); i++) {
            if (touchable.getChildAt(i).getClass().getSimpleName().equals("RadarView")) {
                return touchable.getChildAt(i);
            }
        }
        return null;
    }

    private static MapView findMapView(View view) {
        if (view instanceof MapView) {
            return (MapView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView found = findMapView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds a Uri from the server base and the last matching request, and fails when no request
     * matched.
     */
    private Uri lastRequest(String path) {
        List<ContentServer.Request> found = requests(path);
        assertTrue("a request for " + path, !found.isEmpty());
        ContentServer.Request last = found.get(found.size() - 1);
        return Uri.parse(mHarness.server().base() + last.path + "?" + last.query);
    }

    private List<ContentServer.Request> requests(String path) {
        List<ContentServer.Request> found = new ArrayList<>();
        for (ContentServer.Request request : mHarness.server().requests()) {
            if (path.equals(request.path)) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * Turns the checked reflection exception into a test failure so the helper can be called
     * inside lambdas.
     */
    private static Object getField(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Tests the condition before each wait, so a condition already true returns at once. A timeout
     * after 20 seconds surfaces as a failed assertion. The true return only lets callers use await
     * inside an expression.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
}
