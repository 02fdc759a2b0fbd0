/*
 * Handles one content action per intent on the IntentService worker thread: navigation update,
 * cache flush, core image download or settings update. onCreate takes the resource manager,
 * content warden and shared executor from the application object, and the handlers use them. An
 * optional RETRY_DELAY extra makes the worker sleep before dispatching. The navigation, settings
 * and cache-flush handlers end with a local broadcast of a success or failure action, while the
 * core image handler only submits download work and broadcasts nothing.
 */
package com.obdaro.android.mln.content;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.content.warden.NavigationUpdate;
import com.obdaro.android.mln.images.CoreImageUtils;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Service used to handle Mobile-Local-News content updates, retrieving settings, navigation
 * and images from the content hosts
 */
public class ContentService extends IntentService {

    private static final String TAG = ContentService.class.getSimpleName();

    /**
     * Outgoing broadcast actions are prefixed with the class's simple name, so this one is
     * ContentService.ACTION_SETTINGS_UPDATED.
     */
    public static final String ACTION_SETTINGS_UPDATED =
            TAG + ".ACTION_SETTINGS_UPDATED";
    public static final String ACTION_SETTINGS_UPDATE_FAILED =
            TAG + ".ACTION_SETTINGS_UPDATE_FAILED";
    public static final String ACTION_NAVIGATION_UPDATED =
            TAG + ".ACTION_NAVIGATION_UPDATED";
    public static final String ACTION_NAVIGATION_UPDATE_FAILED =
            TAG + ".ACTION_NAVIGATION_UPDATE_FAILED";
    public static final String ACTION_CACHE_FLUSHED =
            TAG + ".ACTION_CACHE_FLUSHED";

    /**
     * Boolean extra on ACTION_SETTINGS_UPDATED telling receivers whether the settings were
     * actually rewritten.
     */
    public static final String EXTRA_WAS_UPDATED =
            TAG + ".EXTRA_WAS_UPDATED";

    public static final String RETRY_DELAY =
            "com.obdaro.android.mln.content.RETRY_DELAY";

    /**
     * Incoming actions dispatched by onHandleIntent; they are separate strings from the outgoing
     * broadcast actions above.
     */
    public static final String ACTION_UPDATE_SETTINGS =
            "com.obdaro.android.mln.content.ACTION_UPDATE_SETTINGS";
    public static final String ACTION_UPDATE_NAVIGATION =
            "com.obdaro.android.mln.content.ACTION_UPDATE_NAVIGATION";
    public static final String ACTION_UPDATE_CORE_IMAGES =
            "com.obdaro.android.mln.content.ACTION_UPDATE_CORE_IMAGES";
    public static final String ACTION_FLUSH_CACHE =
            "com.obdaro.android.mln.content.ACTION_UPDATE_FLUSH_CACHE";

    private ResourceManager mResourceManager;
    private ContentWarden mWarden;
    private ExecutorService mExecutorService;

    public ContentService() {
        super(TAG);
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // The cast requires the application to be a MobileLocalNews; checkNotNull only guards
        // against null.
        final MobileLocalNews app = Preconditions.checkNotNull((MobileLocalNews) getApplicationContext());
        mResourceManager = app.getResourceManager();
        mWarden = app.getContentWarden();
        mExecutorService = app.getSharedExecutor();
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (final Intent intent) {
        Log.d(TAG, "onHandleIntent: " + intent.getAction());
        // IntentService handles intents one at a time, so sleeping here also holds back every
        // queued intent for the length of the delay.
        if (intent.hasExtra(RETRY_DELAY)) {

            final int delay = intent.getIntExtra(RETRY_DELAY, 1000);
            Log.d(TAG, "Waiting for retry delay: " + delay);
            Uninterruptibles.sleepUninterruptibly(delay, TimeUnit.MILLISECONDS);
            Log.d(TAG, "Continuing after delay: " + delay);
        }
        // A null action makes the string switch throw NullPointerException, and an unrecognized
        // action throws RuntimeException.
        switch (intent.getAction()) {
            case ACTION_UPDATE_NAVIGATION:
                synchronousUpdateContent();
                break;
            case ACTION_FLUSH_CACHE:
                synchronousDeleteCachedResources();
                break;
            case ACTION_UPDATE_CORE_IMAGES:
                asyncUpdateCoreImages();
                break;
            case ACTION_UPDATE_SETTINGS:
                synchronousUpdateSettings();
                break;
            default:
                throw new RuntimeException("Must specify valid action in intent");
        }
    }

    /**
     * Returns as soon as the downloads are submitted; they run on the shared executor, not on this
     * service's worker thread.
     */
    public void asyncUpdateCoreImages() {
        //try to get the device specific tablet logo image url
        final Optional<String> tabletLogoUrl = CoreImageUtils.getTabletImageUrl(this);
        if (tabletLogoUrl.isPresent()) {
            //if it exists, submit the download runnable for the image
            final Runnable tabletUpdateRunnable = CoreImageUtils.getTabletImageDownloadRunnable(
                    this, tabletLogoUrl.get(), mResourceManager);
            mExecutorService.submit(tabletUpdateRunnable);
        }

        //try to get the device appropriate splash screen image for the session
        final Optional<String> splashUrl = CoreImageUtils.getSplashImageUrl(this);
        // With no splash URL, nothing is downloaded and the splash mode is set to 1 instead.
        if (splashUrl.isPresent()) {
            //if it exists, submit the download runnable for the image
            final Runnable splashUpdateRunnable = CoreImageUtils.getSplashImageDownloadRunnable(
                    this, splashUrl.get(), mResourceManager);
            mExecutorService.submit(splashUpdateRunnable);
        } else {
            //no splash screen for this start, set the mode appropriately
            CoreImageUtils.setSplashMode(this, 1);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void synchronousDeleteCachedResources() {
        // Only the stored settings checksum is cleared, and the flushed broadcast is sent
        // unconditionally.
        new AppSettings(this).storeSettingsIndexChecksum(null);
        final Intent response = new Intent(ACTION_CACHE_FLUSHED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }

    @SuppressWarnings("ConstantConditions")
    public void synchronousUpdateContent() {
        Intent response = null;
        try {
            // The navigation update is fetched, then handed to the warden, and this thread waits
            // up to 10 seconds for the warden to finish; a failure or timeout in any step sends
            // the failure broadcast.
            final NavigationUpdate update = ContentProcessor.requestRemoteNavigationUpdate(this, mResourceManager);
            final Future<Void> updateFuture = mWarden.submitNavigationUpdate(update);
            Futures.get(updateFuture, 10L, TimeUnit.SECONDS, ContentProcessorException.class);

            response = new Intent(ACTION_NAVIGATION_UPDATED);
        } catch (Exception e) {
            // Every exception, including runtime ones, is caught so that exactly one result
            // broadcast is always sent.
            e.printStackTrace();
            response = new Intent(ACTION_NAVIGATION_UPDATE_FAILED);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }

    @SuppressWarnings("ConstantConditions")
    public void synchronousUpdateSettings() {
        final SharedPreferences globalPrefs = MobileLocalNews.getSharedPreferences(this);

        Intent response = null;
        try {
            // force is false, so settings are rewritten only under
            // ContentProcessor.updateSettings' conditions, and wasUpdated reports whether they
            // were.
            final boolean wasUpdated = ContentProcessor.updateSettings(this, mResourceManager, globalPrefs, false);
            response = new Intent(ACTION_SETTINGS_UPDATED);
            response.putExtra(EXTRA_WAS_UPDATED, wasUpdated);
        } catch (Exception e) {
            e.printStackTrace();
            response = new Intent(ACTION_SETTINGS_UPDATE_FAILED);
        }

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(response);

    }

}
