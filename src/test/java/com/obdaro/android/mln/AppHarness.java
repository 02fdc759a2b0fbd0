package com.obdaro.android.mln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTimeUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import stubserver.ContentServer;

/**
 * Hosts the app under Robolectric as Android would: starts the content server stand-in, points the app's
 * settings-source override at it, opens the launcher activity from the manifest, and runs each service and
 * activity the app starts, idling the main looper, until the app rests.
 */
public class AppHarness {
    public static final File DATA_DIR = new File("stubs/data");
    /** What the hosts that the code names (src/test/hosts) serve on port 80: the publisher sign-in, the severe weather overlay. */
    public static final File HOSTS_DIR = new File(DATA_DIR, "hosts");
    /**
     * Static so the shadow, which Robolectric builds without a harness reference, can reach the
     * last harness built.
     */
    private static AppHarness sRunning;
    /**
     * runUntilRest returns after 3 s with nothing new, or after 90 s in all, without failing.
     */
    private static final long QUIET_MILLIS = 3000;
    private static final long TIMEOUT_MILLIS = 90000;

    private final ContentServer mServer;
    private final ContentServer mHostsServer;
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> mResumed = new HashSet<>();
    /**
     * One thread, so IntentService intents are handled one at a time, in order, as by a worker
     * thread.
     */
    private final ExecutorService mServiceThread = Executors.newSingleThreadExecutor();
    private final List<Intent> mPendingActivities = new ArrayList<>();
    /** The started services that run (IntentServices aside), one instance each. */
    private final Map<String, RunningService> mServices = new HashMap<>();
    /** The app's binds, by connection, and the services they are connected to. */
    private final Map<ServiceConnection, Intent> mBinds = new LinkedHashMap<>();
    private final Map<ServiceConnection, RunningService> mConnected = new HashMap<>();

    private static class RunningService {
        final ServiceController<? extends Service> controller;
        final ComponentName component;
        IBinder binder;
        /**
         * Number of connected binds; onBind or onRebind runs only when this goes from 0 to 1.
         */
        int clients;
        boolean rebind;

        RunningService(ServiceController<? extends Service> controller, ComponentName component) {
            this.controller = controller;
            this.component = component;
        }
    }

    private AppHarness(ContentServer server, String settingsHost, ContentServer hostsServer) throws Exception {
        mServer = server;
        mHostsServer = hostsServer;
        sRunning = this;
        // commit() makes the override stored before the app is launched and reads it.
        prefs().edit()
                .putBoolean("AdvancedSettingsFragment.SHOULD_OVERRIDE_SETTINGS_SOURCE", true)
                .putString("AdvancedSettingsFragment.OVERRIDE_SETTINGS_SOURCE", settingsHost)
                .commit();
    }

    /** Serves the data folder and points the app at it. */
    public static AppHarness withServer() throws Exception {
        return withServer(DATA_DIR);
    }

    /** Serves the given data folder and points the app at it. */
    public static AppHarness withServer(File dataDir) throws Exception {
        ContentServer server = ContentServer.start(dataDir, 0);
        return new AppHarness(server, server.base().substring("http://".length()), startHostsServer());
    }

    /** Serves HOSTS_DIR on port 80, where the hosts that the code names (no port in their URLs) are reached. */
    public static ContentServer startHostsServer() throws Exception {
        // Retries every 200 ms for up to 30 s, then rethrows the last failure.
        final long until = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                return ContentServer.start(HOSTS_DIR, 80);
            } catch (IOException busy) { // the last test's server may still hold the port
                if (System.currentTimeMillis() > until) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Copies the data folder into a folder a test may change. */
    public static File copyOfData(File into) throws Exception {
        FileUtils.copyDirectory(DATA_DIR, into);
        return into;
    }

    /** Points the app at a port where no server listens. */
    public static AppHarness withServerDown() throws Exception {
        ContentServer server = ContentServer.start(DATA_DIR, 0);
        String host = server.base().substring("http://".length());
        // Started only to learn a free port, then stopped, so nothing answers there; the null
        // servers make requestCount 0.
        server.stop();
        return new AppHarness(null, host, null);
    }

    public ContentServer server() {
        return mServer;
    }

    public ContentServer hostsServer() {
        return mHostsServer;
    }

    /** The app's preferences (MobileLocalNews.SHARED_PREFS_NAME). */
    public SharedPreferences prefs() {
        return mApp.getSharedPreferences("MobileLocalNews.SHARED_PREFS_NAME", Context.MODE_PRIVATE);
    }

    /** The reader's device knows where it is. */
    public static void setDeviceLocation(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Starts the manifest's MAIN/LAUNCHER activity and runs the app until it rests. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(mApp.getPackageName());
        ResolveInfo launcher = mApp.getPackageManager().resolveActivity(main, 0);
        main.setClassName(mApp, launcher.activityInfo.name);
        startActivity(main);
        runUntilRest();
        return frontActivity();
    }

    /** The reader leaves the app (Home): the activity in front pauses and stops. */
    public void leave() throws Exception {
        // Needs an open activity; an empty stack throws.
        ActivityController<? extends Activity> top = mActivities.get(mActivities.size() - 1);
        if (mResumed.remove(top)) {
            top.pause().stop();
        }
        runUntilRest();
    }

    /** The reader comes back to the activity in front, the given time after leaving (as the app's clock tells). */
    public void comeBack(Duration after) throws Exception {
        // The offset replaces any earlier one: two comeBack of one hour each leave the clock one
        // hour ahead, not two.
        DateTimeUtils.setCurrentMillisOffset(after.toMillis());
        ActivityController<? extends Activity> top = mActivities.get(mActivities.size() - 1);
        top.restart().resume();
        mResumed.add(top);
        runUntilRest();
    }

    /** Runs what the app starts, idling the main looper, until nothing happens for a while. */
    public void runUntilRest() throws Exception {
        long start = System.currentTimeMillis();
        long lastChange = start;
        int lastRequests = requestCount();
        while (System.currentTimeMillis() - lastChange < QUIET_MILLIS && System.currentTimeMillis() - start < TIMEOUT_MILLIS) {
            shadowOf(Looper.getMainLooper()).idle();
            // Started services run before any activity; an activity is taken only when no service
            // waits.
            Intent service = shadowOf(mApp).getNextStartedService();
            Intent activity = service == null ? nextStartedActivity() : null;
            if (service != null) {
                runService(service);
            } else if (activity != null) {
                startActivity(activity);
            } else if (!destroyFinished() && requestCount() == lastRequests) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                continue;
            }
            lastRequests = requestCount();
            lastChange = System.currentTimeMillis();
        }
    }

    /** Robolectric hands out the latest started activity first; Android opens a stack (startActivities) in order. */
    private Intent nextStartedActivity() {
        List<Intent> started = new ArrayList<>();
        // Reversed because Robolectric returns the latest first: startActivities(A, B) gives [A,
        // B], so B ends in front.
        for (Intent intent = shadowOf(mApp).getNextStartedActivity(); intent != null; intent = shadowOf(mApp).getNextStartedActivity()) {
            started.add(0, intent);
        }
        // Activities queued earlier stay ahead of newly started ones.
        mPendingActivities.addAll(started);
        return mPendingActivities.isEmpty() ? null : mPendingActivities.remove(0);
    }

    private int requestCount() {
        return mServer == null ? 0 : mServer.requests().size();
    }

    private boolean destroyFinished() {
        boolean destroyed = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(mActivities)) {
            if (controller.get().isFinishing()) {
                if (mResumed.remove(controller)) {
                    controller.pause().stop();
                }
                controller.destroy();
                mActivities.remove(controller);
                destroyed = true;
            }
        }
        if (destroyed && !mActivities.isEmpty()) { // the activity below comes back to front
            ActivityController<? extends Activity> top = mActivities.get(mActivities.size() - 1);
            if (!mResumed.contains(top) && !top.get().isFinishing()) {
                top.restart().resume();
                mResumed.add(top);
            }
        }
        return destroyed;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            return; // another app's screen (browser, market, share): not part of this app
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The previous front activity pauses and stops before the new one is created, as on
        // Android.
        if (!mActivities.isEmpty()) {
            ActivityController<? extends Activity> previous = mActivities.get(mActivities.size() - 1);
            if (mResumed.remove(previous)) {
                previous.pause().stop();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) { // Android skips the rest for an activity that finished in onCreate
            controller.start().postCreate(null).resume().visible();
            mResumed.add(controller);
        }
        // Added even when it finished in onCreate, so destroyFinished destroys it on the next
        // pass.
        mActivities.add(controller);
    }

    @SuppressWarnings("unchecked")
    private void runService(final Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (!IntentService.class.isAssignableFrom(type)) {
            // a started service runs until it stops: a later start reaches the same instance
            RunningService running = mServices.get(type.getName());
            if (running == null) {
                running = new RunningService(Robolectric.buildService(type, intent).create(), intent.getComponent());
                mServices.put(type.getName(), running);
            }
            running.controller.withIntent(intent).startCommand(0, 1);
            connectBinds();
            return;
        }
        final IntentService service = (IntentService) Robolectric.buildIntentService(
                (Class<? extends IntentService>) type, intent).create().get();
        // onHandleIntent is protected, so it is called by reflection.
        final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // an IntentService handles its intents on its own worker thread
        Future<?> handled = mServiceThread.submit(() -> {
            onHandleIntent.invoke(service, intent);
            return null;
        });
        // The main looper keeps running meanwhile, so work the handler posts there and waits on
        // can finish.
        while (!handled.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        service.onDestroy();
        // After onDestroy, rethrows any failure of the handler, wrapped in an ExecutionException.
        handled.get();
    }

    /** A bind without BIND_AUTO_CREATE, as the app's are: it connects once the service runs. */
    private void bind(Intent intent, ServiceConnection connection) {
        mBinds.put(connection, intent);
        connectBinds();
    }

    private void connectBinds() {
        // A LinkedHashMap, so waiting binds connect in the order they were made.
        for (Map.Entry<ServiceConnection, Intent> bind : mBinds.entrySet()) {
            final ServiceConnection connection = bind.getKey();
            final RunningService running = mServices.get(bind.getValue().getComponent().getClassName());
            // Skips binds whose service is not started yet and those already connected.
            if (running == null || mConnected.containsKey(connection)) {
                continue;
            }
            Service service = running.controller.get();
            if (running.clients++ == 0) { // Android asks the service for its binder once, and again after all unbound
                if (running.binder == null) {
                    running.binder = service.onBind(bind.getValue());
                } else if (running.rebind) {
                    service.onRebind(bind.getValue());
                }
            }
            mConnected.put(connection, running);
            // Posted, as Android delivers onServiceConnected on the main thread after bindService
            // has returned.
            new Handler(Looper.getMainLooper()).post(() -> {
                // An unbind before the post runs removes the entry, so no connection is reported.
                if (mConnected.get(connection) == running) {
                    connection.onServiceConnected(running.component, running.binder);
                }
            });
        }
    }

    /** Android calls no onServiceDisconnected on an unbind: only when the service's process dies. */
    private void unbind(ServiceConnection connection) {
        Intent intent = mBinds.remove(connection);
        RunningService running = mConnected.remove(connection);
        if (running != null && --running.clients == 0) {
            // The value onUnbind returns decides whether the next first client gets onRebind.
            running.rebind = running.controller.get().onUnbind(intent);
        }
    }

    /** Hands the app's binds to the harness that runs the app. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ShadowBindingContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // With no harness built, binds go to Robolectric's own handling.
            if (sRunning == null) {
                return super.bindService(intent, connection, flags);
            }
            sRunning.bind(intent, connection);
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            if (sRunning == null) {
                super.unbindService(connection);
            } else {
                sRunning.unbind(connection);
            }
        }
    }

    /** The activity in front, or null. */
    public Activity frontActivity() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
    }

    /** The dialog showing over the front activity, or null. */
    public Dialog frontDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps the text in the front activity (the view that shows it, or the first parent that takes a tap) and runs the app until it rests. */
    public void tap(String text) throws Exception {
        View screen = frontActivity().getWindow().getDecorView();
        Predicate<View> showsText = shown -> shown instanceof TextView && text.contentEquals(((TextView) shown).getText());
        View view = find(screen, showsText);
        AbsListView list = screen.findViewById(R.id.list);
        // Scrolls the screen's list until the text appears or the last item is shown.
        while (view == null && list != null && list.getLastVisiblePosition() < list.getCount() - 1) {
            list.setSelection(list.getLastVisiblePosition()); // the reader scrolls down the screen's list
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            view = find(screen, showsText);
        }
        // The text must have been found; a null view fails here.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        runUntilRest();
    }

    /** The first view of the type under a view (or the view itself), or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        return type.cast(find(view, type::isInstance));
    }

    /**
     * Depth-first, parent before children, returning the first match.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown text views under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    public void stop() {
        // Interrupts an IntentService handler that is still running.
        mServiceThread.shutdownNow();
        if (mServer != null) {
            mServer.stop();
        }
        if (mHostsServer != null) {
            mHostsServer.stop();
        }
    }
}
