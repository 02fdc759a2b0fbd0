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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import stubserver.ContentServer;

/**
 * Hosts the app under Robolectric as Android would: starts the content server stand-in, points the app's
 * settings-source override at it, opens the launcher activity from the manifest, and runs each service and
 * activity the app starts, idling the main looper, until the app rests.
 */
public class AppHarness {
    public static final File DATA_DIR = new File("stubs/data");
    private static final long QUIET_MILLIS = 3000;
    private static final long TIMEOUT_MILLIS = 90000;

    private final ContentServer mServer;
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> mResumed = new HashSet<>();
    private final ExecutorService mServiceThread = Executors.newSingleThreadExecutor();
    private final List<Intent> mPendingActivities = new ArrayList<>();

    private AppHarness(ContentServer server, String settingsHost) throws Exception {
        mServer = server;
        // the app binds its services without BIND_AUTO_CREATE: on Android such a bind waits until the
        // service runs, while Robolectric would connect it at once with a null binder
        for (ServiceInfo info : mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, info.name));
        }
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
        return new AppHarness(server, server.base().substring("http://".length()));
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
        server.stop();
        return new AppHarness(null, host);
    }

    public ContentServer server() {
        return mServer;
    }

    /** The app's preferences (MobileLocalNews.SHARED_PREFS_NAME). */
    public SharedPreferences prefs() {
        return mApp.getSharedPreferences("MobileLocalNews.SHARED_PREFS_NAME", Context.MODE_PRIVATE);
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

    /** Runs what the app starts, idling the main looper, until nothing happens for a while. */
    public void runUntilRest() throws Exception {
        long start = System.currentTimeMillis();
        long lastChange = start;
        int lastRequests = requestCount();
        while (System.currentTimeMillis() - lastChange < QUIET_MILLIS && System.currentTimeMillis() - start < TIMEOUT_MILLIS) {
            shadowOf(Looper.getMainLooper()).idle();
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
        for (Intent intent = shadowOf(mApp).getNextStartedActivity(); intent != null; intent = shadowOf(mApp).getNextStartedActivity()) {
            started.add(0, intent);
        }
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
        mActivities.add(controller);
    }

    @SuppressWarnings("unchecked")
    private void runService(final Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (!IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            return;
        }
        final IntentService service = (IntentService) Robolectric.buildIntentService(
                (Class<? extends IntentService>) type, intent).create().get();
        final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // an IntentService handles its intents on its own worker thread
        Future<?> handled = mServiceThread.submit(() -> {
            onHandleIntent.invoke(service, intent);
            return null;
        });
        while (!handled.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        service.onDestroy();
        handled.get();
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

    /** The texts of the shown text views under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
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
        mServiceThread.shutdownNow();
        if (mServer != null) {
            mServer.stop();
        }
    }
}
