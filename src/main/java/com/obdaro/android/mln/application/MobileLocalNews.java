/*
 * Application subclass that, at process start, fills static device and app descriptors, builds the
 * user-agent string, and creates the shared services that screens fetch from it: two Otto event
 * buses, two wardens, a resource manager, an extensions manager and the image loader. Each service
 * is held as a ListenableFuture, and its getter starts it lazily if onCreate has not, then blocks
 * on the future. Most are built synchronously on the calling thread, while the extensions manager,
 * the image loader setup and a Joda preload run on the shared cached thread pool. The detected
 * location, cached zip code, clock and root mode are process-wide statics with their own
 * accessors.
 */
package com.obdaro.android.mln.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.obdaro.android.common.FastDateTimeZoneProvider;
import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.roots.CategoryRootMode;
import com.obdaro.android.mln.application.roots.FrontPageRootMode;
import com.obdaro.android.mln.application.roots.RootMode;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.services.warden.ServicesWarden;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.io.FileUtils;
import org.joda.time.LocalDateTime;

@SuppressWarnings("UnusedDeclaration")
public class MobileLocalNews extends Application {

    public static final String TAG = MobileLocalNews.class.getSimpleName();
    /**
     * Name of the private preferences file used by getSharedPreferences; it is derived from the
     * simple class name, so renaming the class moves stored preferences to a new file.
     */
    public static final String SHARED_PREFS_NAME = MobileLocalNews.class.getSimpleName() + ".SHARED_PREFS_NAME";
    /**
     * Preference key for the app-open counter that launchUserPopups reads when deciding whether to
     * ask for a review.
     */
    public static final String APP_OPEN_COUNT = TAG + ".APP_OPEN_COUNT";

    public static final String LOCATION_UPDATE_ACTION = MobileLocalNews.class.getSimpleName() + ".LOCATION_UPDATE_ACTION";
    public static final String WEATHER_UPDATE_ACTION = MobileLocalNews.class.getSimpleName() + ".WEATHER_UPDATE_ACTION";
    /**
     * Names pool threads mln-pool-0, mln-pool-1 and so on, so they can be told apart in logs and
     * traces.
     */
    private static ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("mln-pool-%d").build();
    /**
     * Unbounded cached pool shared by the whole process: each submit reuses an idle thread or
     * makes a new one, and the listening decorator makes submit return ListenableFutures. Its
     * initializer runs before the static block below, which already submits to it.
     */
    private static ListeningExecutorService executorService =
            MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(threadFactory));

    /**
     * Last location handed to setDetectedLocation; null until then.
     */
    private static Location currentDetectedLocation;
    /**
     * Zip code for the current location; holds the placeholder "-999" whenever none has been
     * cached for it.
     */
    private static String currentCachedZipCode;
    private static String appId;
    private static String appName;
    private static String appVersion;
    private static String osVersion;
    private static String phoneModel;

    private static String userAgent;
    /**
     * True only when setApplicationProperties finds the app id equal to a fixed test value; gates
     * setAppId.
     */
    private static boolean inTestMode;

    private static Clock mClock;

    /**
     * Futures for the lazily started services, where null means not yet started. They are read and
     * written without locking.
     */
    private ListenableFuture<Bus> mContentBus;
    private ListenableFuture<ContentWarden> mContentWarden;
    private ListenableFuture<Bus> mServicesBus;
    private ListenableFuture<ServicesWarden> mServicesWarden;
    private ListenableFuture<ResourceManager> mResourceManager;
    private ListenableFuture<MLNExtensionsManager> mExtensionsMgr;
    /**
     * Root navigation mode computed by getMode from preferences and cleared by resetMode.
     */
    private static RootMode mode;

    /**
     * install joda time using our service provider before any joda usages are
     * encountered anywhere
     */
    static {
        // Joda reads this provider property once, when DateTimeZone first initializes, so it must
        // be set before any Joda use; a static block runs before any code of this class, including
        // onCreate.
        System.setProperty("org.joda.time.DateTimeZone.Provider", FastDateTimeZoneProvider.class.getCanonicalName());
        // force early loading of joda
        executorService.execute(new JodaTimeIniter());
        currentDetectedLocation = null;
        currentCachedZipCode = "-999";
        appId = null;
        appName = null;
        appVersion = null;
        osVersion = null;
        phoneModel = null;
        userAgent = null;
        inTestMode = false;
        // The system clock is installed at class load, so getClock's state check passes from then
        // on.
        mClock = Clock.systemClock();
        mode = null;
    }
    
    /**
     * Computes the mode once and caches it until resetMode. The result is the front page when the
     * tester flag is on or the stored open-menu id is missing, empty or "-1", and otherwise a
     * category root for that id; a stored "42" with the flag off gives a CategoryRootMode for
     * "42". Preference changes have no effect until resetMode is called.
     */
    public static RootMode getMode(Context context)
    {
    	if (mode == null)
    	{
    		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
    		final boolean forceFrontPage = prefs.getBoolean(AdvancedSettingsFragment.PREFS_TESTER_FORCE_FP_MODE, false);
    		final String rootCatId = prefs.getString(AppSettings.OPEN_MENU, null);
    		if (Strings.isNullOrEmpty(rootCatId) || "-1".equals(rootCatId) || forceFrontPage)
    		{
    			mode = FrontPageRootMode.getInstance();
    		}
    		else
    		{
    			mode = new CategoryRootMode(rootCatId);
    		}
    	}
    	return mode;
    }
    
    /**
     * Clears the cache so the next getMode call re-reads preferences.
     */
    public static void resetMode()
    {
    	mode = null;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppName() {
        return appName;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getCachedZipCode() {
        return currentCachedZipCode;
    }

    // TODO: can we make this return non-null always?
    public static Clock getClock() {
        // Throws IllegalStateException instead of returning null.
        Preconditions.checkState(mClock != null, "getClock called before clock set!");
        return mClock;
    }

    public static Location getDetectedLocation() {
        return currentDetectedLocation;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getPhoneModel() {
        return phoneModel;
    }

    /**
     * Returns the static pool, so every Application instance hands out the same executor.
     */
    public ListeningExecutorService getSharedExecutor() {
        return executorService;
    }

    /**
     * Always opens the same private file by name, so any Context of the app gets the same
     * preferences; a null context fails fast with NullPointerException.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        Preconditions.checkNotNull(context, "Cannot fetch shared preferences from a null context");
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * Uses the Advertisement ID (AdID) provided via Google Play services to
     * identify the user. Must be called off the main thread. Returns an empty
     * string when the AdID is unavailable or ad tracking is limited.
     */
    public static String getUuidHash(Context context) {
        // Fetching the id is a blocking call to Play services, which is why the main thread is
        // refused. Each checked failure is only logged and leaves adInfo null, so callers get the
        // same empty string for an error as for limited tracking and cannot tell them apart.
        com.obdaro.android.tools.data.Preconditions.checkNotMainThread("Unable to get UuidHash on the main thread, if this fires we'll have to do some work to throw it in the background");
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services.
            Log.e(TAG, "Unrecoverable error when attempting to connect to Google Play Services", e);
		} catch (GooglePlayServicesNotAvailableException e) {
			// Google Play services is not available entirely.
			Log.e(TAG, "Google Play Services is not available", e);
		} catch (GooglePlayServicesRepairableException e) {
			// Recoverable error connecting to Google Play services.
			Log.e(TAG, "Could not connect to Google Play services... This may be recoverable but we won't try", e);
		}

        final String uuidHash;
        if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
            uuidHash = adInfo.getId();
        } else {
            uuidHash = "";
        }
        return uuidHash;
    }

    /**
     * Returns cacheDir/webview, creating it when missing; if a plain file occupies that path it is
     * deleted first so mkdirs can make the directory there.
     */
    public static File getWebViewCacheDir(Context context) {
        final File cacheDir = new File(context.getCacheDir(), "webview");
        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            FileUtils.deleteQuietly(cacheDir);
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    public static boolean isInTestMode() {
        return inTestMode;
    }

    public static void setAppId(String id) {
        // Allowed only in test mode; otherwise it throws IllegalStateException and appId keeps the
        // value set at startup.
        Preconditions.checkState(inTestMode, "ChangeAppId called when not in test mode!");
        appId = id;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    public static void setCachedZipCode(String zip) {
        currentCachedZipCode = zip;
    }

    public static void setDetectedLocation(Location location) {
        // The cached zip belonged to the previous location, so it is reset to the placeholder
        // before the new location is stored.
        setCachedZipCode("-999");
        currentDetectedLocation = location;
    }

    /**
     * @return the event bus
     */
    public Bus getContentBus() {
        // Should return instantly as we should have already started and it is a
        // local object delegated to a thread,
        // but if it hasn't, we will wait for it
        if (mContentBus == null) {
            // Starting here lets the getter work even if called before onCreate.
            // Futures.getUnchecked blocks until the future completes and rethrows failures
            // unchecked; the bus future is already complete, so this returns at once.
            startContentBus();
        }

        return Futures.getUnchecked(mContentBus);
    }

    /**
     * @return the event bus
     */
    public Bus getServicesBus() {
        // Should return instantly as we should have already started and it is a
        // local object delegated to a thread,
        // but if it hasn't, we will wait for it
        if (mServicesBus == null) {
            startServicesBus();
        }

        return Futures.getUnchecked(mServicesBus);
    }

    /**
     * @return the warden
     */
    public ContentWarden getContentWarden() {
        // Checked here and again in startContentWarden; the warden's construction also starts the
        // resource manager and content bus through their getters.
        com.obdaro.android.tools.data.Preconditions.checkOnMainThread("Warden must be retrieved on main thread!");
        // Should return instantly as we should have already started and it is a
        // local object delegated to a thread,
        if (mContentWarden == null) {
            startContentWarden();
        }
        ContentWarden warden = Futures.getUnchecked(mContentWarden);
        return warden;
    }

    /**
     * @return the warden
     */
    public ServicesWarden getServicesWarden() {
        // Same main-thread rule as getContentWarden; building the services warden also starts the
        // services bus.
        com.obdaro.android.tools.data.Preconditions.checkOnMainThread("Warden must be retrieved on main thread!");
        // Should return instantly as we should have already started and it is a
        // local object delegated to a thread,
        if (mServicesWarden == null) {
            startServicesWarden();
        }
        ServicesWarden warden = Futures.getUnchecked(mServicesWarden);
        return warden;
    }

    /**
     * @return the resourceManager
     */
    public ResourceManager getResourceManager() {

        // Should return instantly as we should have already started and it is a
        // local object delegated to a thread,
        // but if it hasn't, we will wait for it
        if (mResourceManager == null) {
            startResourceManager();
        }

        return Futures.getUnchecked(mResourceManager);
    }

    /**
     * @return the ExtensionsManager
     */
    public MLNExtensionsManager getExtensionsManager() {

        // Should return instantly as we should have already started and it is a
        // local object delegated to a thread,
        // but if it hasn't, we will wait for it
        if (mExtensionsMgr == null) {
            // If never started, this submits the initializer to the pool and then blocks the
            // calling thread until initialize finishes; an exception from initialize surfaces here
            // as UncheckedExecutionException.
            startExtensionManager();
        }

        return Futures.getUnchecked(mExtensionsMgr);
    }

    /**
     * Only the first call submits the initializer; later calls return the same future. The
     * callable passes this Application to initialize while running on a pool thread.
     */
    private ListenableFuture<MLNExtensionsManager> startExtensionManager() {
        if (mExtensionsMgr == null) {
            final Callable<MLNExtensionsManager> callable = new Callable<MLNExtensionsManager>() {
                @Override
                public MLNExtensionsManager call() throws Exception {
                    Log.d(TAG, "Start Extensions Manager Classloader");
                    final MLNExtensionsManager mgr = new MLNExtensionsManager();
                    mgr.initialize(MobileLocalNews.this);
                    return mgr;
                }
                
            };
            mExtensionsMgr = executorService.submit(callable);
        }
        
        return mExtensionsMgr;

    }

    /**
     * Process-wide stopwatch started at the top of onCreate, so its elapsed time counts from
     * application start; Guava throws IllegalStateException if start is called while it is
     * running.
     */
    static public Stopwatch STOPWATCH = new Stopwatch();

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        STOPWATCH.start();
        super.onCreate();
        Log.d(TAG, "Starting Mobile Local News");
        setApplicationProperties();
        // startExceptionLogging calls getExtensionsManager, which submits the extensions
        // initializer and blocks the main thread until it finishes; the startExtensionManager call
        // below then finds the future set and does nothing.
        startExceptionLogging();

        startExtensionManager();
        // The content warden's constructor starts the resource manager and content bus through
        // their getters, and startServicesWarden starts the services bus, so those later start
        // calls return at once. startImageCache only submits work, so onCreate returns before the
        // image loader is configured.
        startContentWarden();
        startServicesWarden();
        startResourceManager();
        startContentBus();
        startServicesBus();
        startImageCache();
    }

    @Override
    public void onTerminate() {
        // Interrupts running pool tasks and rejects new ones; the pool is static, so nothing can
        // be submitted to it again in this process. Android calls onTerminate only in emulated
        // processes, so on devices the pool lives until the process ends.
        executorService.shutdownNow();
        super.onTerminate();
    }

    private void setApplicationProperties() {
        this.getContentResolver();
        final SharedPreferences prefs = getSharedPreferences(this);
        appId = getString(R.string.app_id);
        // A name stored under the "name" preference key overrides the resource string.
        appName = prefs.getString("name", getString(R.string.app_name));

        // Any failure, such as the package not being found, falls back to "Unknown".
        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
            appVersion = "Unknown";
        }
        // Objects.firstNonNull swaps a null Build field for the fallback text.
        osVersion = Objects.firstNonNull(android.os.Build.VERSION.RELEASE, "UnknownVersion");
        String devDesc = Objects.firstNonNull(android.os.Build.MODEL, "UnknwonModel");
        // Drops every character outside letters, digits and underscore and caps the result at 30
        // characters, so "My Phone-2 (X)" becomes "MyPhone2X"; URL encoding then finds only those
        // characters and leaves them as they are.
        devDesc = devDesc.replaceAll("\\W", "");
        if (devDesc.length() > 30) {
            devDesc = devDesc.substring(0, 30);
        }
        try {
            // UTF-8 is a charset every JVM must support, so the empty catch only satisfies the
            // checked exception.
            devDesc = URLEncoder.encode(devDesc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        phoneModel = devDesc;

        // With model "MyPhone2X", release R, version V and id A this yields "Mozilla/5.0 (Android;
        // MyPhone2X; R) MLN/V (A)".
        userAgent = String.format("Mozilla/5.0 (Android; %1$s; %2$s) MLN/%3$s (%4$s)",
                devDesc, osVersion, appVersion, appId);

        // Test mode depends only on the app id resource matching a fixed value, so setAppId can
        // work only in builds that carry that id.
        inTestMode = "1042".equals(appId);
    }

    /**
     * The bus is built synchronously and wrapped in an already completed future, so getters never
     * wait on it. ThreadEnforcer.MAIN makes Otto require that register, unregister and post happen
     * on the main thread.
     */
    private ListenableFuture<Bus> startContentBus() {
        if (mContentBus == null) {
            final Bus bus = new Bus(ThreadEnforcer.MAIN,"MLN-Content");
            Log.d(TAG, "Start Content Bus thread:"+Thread.currentThread());
            mContentBus = Futures.immediateFuture(bus);
        }
        return mContentBus;
    }

    /**
     * Same as startContentBus but a separate bus instance, so services events are kept apart from
     * content events.
     */
    private ListenableFuture<Bus> startServicesBus() {
        if (mServicesBus == null) {
            final Bus bus = new Bus(ThreadEnforcer.MAIN,"MLN-Services");
            Log.d(TAG, "Start Services Bus thread:"+Thread.currentThread());
            mServicesBus = Futures.immediateFuture(bus);
        }
        return mServicesBus;
    }

    /**
     * Constructs the warden right away on the calling thread; its arguments start the resource
     * manager and content bus if they are not running yet.
     */
    private ListenableFuture<ContentWarden> startContentWarden() {
        com.obdaro.android.tools.data.Preconditions.checkOnMainThread("Warden must be retrieved on main thread!");
        if (mContentWarden == null) {
            Log.d(TAG, "startContentWarden thread:"+Thread.currentThread());
            mContentWarden = Futures.immediateFuture(new ContentWarden(getApplicationContext(), 
                    getResourceManager(), 
                    getContentBus()));
        }
        return mContentWarden;
    }

    /**
     * Builds the services warden on the main thread, starting the services bus through
     * getServicesBus.
     */
    private ListenableFuture<ContentWarden> startServicesWarden() {
        com.obdaro.android.tools.data.Preconditions.checkOnMainThread("Warden must be retrieved on main thread!");
        if (mServicesWarden == null) {
            Log.d(TAG, "startServicesWarden thread:"+Thread.currentThread());
            mServicesWarden = Futures.immediateFuture(new ServicesWarden(getApplicationContext(), 
                    getServicesBus()));
        }
        return mContentWarden;
    }

    /**
     * The crash handler needs a ready extensions manager, so it is installed only after extensions
     * initialization has finished.
     */
    private void startExceptionLogging() {
        String errorTrackerId = getResources().getString(R.string.google_analytics_tracker_for_crashes);
        MLNSession.installGoogleAnalyticsUnhandledExceptionHandler(this, getExtensionsManager(), errorTrackerId);
    }

    /**
     * Configures the global ImageLoader on a pool thread with four download threads and a 6 * 1024
     * * 1024 = 6,291,456-byte memory cache that evicts the least-used images. It also sets a disk
     * cache in the app's own cache directory with an age limit of 24 * 60 = 1440, hash-code file
     * names, and newest requests served first. ImageLoader stays uninitialized until this task
     * finishes.
     */
    private void startImageCache() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final Context context = getApplicationContext();
                File cacheDir = StorageUtils.getIndividualCacheDirectory(context);
                ImageLoader imageLoader = ImageLoader.getInstance();
                ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                        .threadPoolSize(4)
                        .threadPriority(4)
                        .memoryCache(new UsingFreqLimitedMemoryCache(6 * 1024 * 1024))
                        .discCache(new LimitedAgeDiscCache(cacheDir, 24 * 60l))
                        .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                        .imageDownloader(new BaseImageDownloader(context))
                        .tasksProcessingOrder(QueueProcessingType.LIFO)
                        .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                        .build();
                imageLoader.init(config);
            }
        };
        executorService.submit(r);
    }

    /**
     * The resource manager receives the shared pool, so its background work runs on the same
     * threads.
     */
    private ListenableFuture<ResourceManager> startResourceManager() {
        if (mResourceManager == null) {
            Log.d(TAG, "Starting Resource Manager thread:"+Thread.currentThread());
            mResourceManager = Futures.immediateFuture(new ResourceManager(getApplicationContext(), executorService));
        }
        return mResourceManager;
    }
    
    /**
     * Creating a LocalDateTime loads Joda's classes and default time zone on a pool thread, so the
     * first use elsewhere avoids that cost.
     */
    private static class JodaTimeIniter implements Runnable {
        @Override
        public void run() {
            // force early loading of joda
            new LocalDateTime();
        }
    }
}
