/*
 * Builds and holds one app-wide session that fans analytics callbacks out to a list of event
 * recorders. A static lock guards a cached instance, which is either restored from the most
 * recently saved session record or created fresh. Each build reads shared preferences to decide
 * which recorders to add, and it loads the optional tracker classes by name through the extension
 * manager's dex class loader. Activity lifecycle calls go to every recorder in list order and are
 * then posted to the services bus. Start, end, events and screen changes stamp the session info's
 * end date, which isExpired measures against a ten-minute timeout, and queueStore writes that info
 * as JSON on the shared executor so a later build can restore it.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MLNExtensionsManager;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.paywall.Paywall;
import com.obdaro.android.mln.paywall.PaywallFactory;
import com.obdaro.android.mln.session.events.CounterRecorder;
import com.obdaro.android.mln.session.events.DebugEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.session.events.MLNMetricRecorder;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * Counts are read from the counting recorder, while dates, id, location and closed state are read
 * from the wrapped SessionInfo.
 */
public class MLNSession implements
        MLNMetricCounter,
        ReadableSessionInfo,
        AdMetricCounter {

    /**
     * Besides log tags, this value prefixes the opt-out preference key, so renaming the class
     * changes which stored key is read.
     */
    private static final String TAG = MLNSession.class.getSimpleName();
    // ten minutes in the background before a session expires
    private static final long APP_TIMEOUT_LENGTH = 600000L;

    /**
     *  use this lock when creating a new instance or accessing the shared
     *  instance so we don't persist or create two accidentally
     */
    private static final Object sCreationLock = new Object();

    /**
     * The "the only instance" of the session
     */
    private static MLNSession sInstance;

    /**
     * buildInstance, setGoogleAppOptOut and installGoogleAnalyticsUnhandledExceptionHandler all
     * read or write this one key, so the user's choice applies to all three.
     */
    private static final String GOOGLE_ANALYTICS_OPT_OUT
            = TAG + ".GOOGLE_ANALYTICS_OPT_OUT";

    /**
     * Can be swapped through the package-private setClock, so every end-date stamp and the
     * isExpired check follow whichever clock is set.
     */
    private Clock mClock;
    private final String appVersion;
    private final String appName;

    /**
     * A copy-on-write list lets recorders be added or removed while another thread is iterating:
     * each loop sees a snapshot, and no ConcurrentModificationException is thrown.
     */
    private List<EventRecorder> mRecorders;
    /**
     * Kept in its own field as well as in the list, so that the count getters can read its totals
     * directly.
     */
    private CounterRecorder mCountingRecorder;
    /**
     * Filled in by buildInstance after construction, so it stays null for an instance made any
     * other way; notifyBusOfActivityEvent checks for that.
     */
    private Bus mServiceBus;

    /**
     * Read through inDebugMode; buildInstance turns it on when the app is in test mode.
     */
    private boolean mDebugMode = false;
    /**
     * Source of the session id, dates, location and link to the last session; it is also the
     * object that queueStore serializes.
     */
    private SessionInfo mInfo;
    /**
     * Built with a reference to this session, so any events it makes are tied to this instance.
     */
    private MLNEventFactory mEventFactory = null;
    /**
     * Assigned only by buildInstance from the stored paywall config.
     */
    private Paywall mPaywall;

    /**
     * Private Constructor. New instances can only be created statically,
     * through {@link #getNewInstance(android.content.Context)} or
     * {@link #getExistingInstance(android.content.Context)}.
     */
    private MLNSession(Context context, Clock clock, SessionInfo info) {
        // A null clock falls back to the system clock, so mClock is never null after construction.
        this.mClock = (clock != null) ? clock : Clock.systemClock();
        this.mInfo = info;
        // The counting recorder is added first, so it receives every callback before any other
        // recorder.
        mRecorders = new CopyOnWriteArrayList<EventRecorder>();
        mCountingRecorder = new CounterRecorder();
        mRecorders.add(mCountingRecorder);

        // Captured once here and passed to every recorder in attachToContext and start.
        appName = MobileLocalNews.getAppName();
        appVersion = MobileLocalNews.getAppVersion();
        mEventFactory = new MLNEventFactory(this);
    }

    /**
     * This is a "base" instance builder for use by both methods of getting
     * a session instance
     */
    private static MLNSession buildInstance(
            Context context,
            boolean reuseExisting
    ) {
        // buildInstance is also called while getExistingInstance or getNewInstance already hold
        // this lock; Java monitors are reentrant, so taking it again does not deadlock.
        synchronized (sCreationLock) {
            // The application context is used for preferences and for the cast to MobileLocalNews
            // below.
            Context appContext = context.getApplicationContext();
            Clock clock = Clock.systemClock();
            SharedPreferences prefs =
                MobileLocalNews.getSharedPreferences(appContext);

            // Reads the last persisted session record, which SessionPersister wrote as JSON using
            // the same shared Gson.
            SessionInfo mostRecentSession =
                SessionInfo.getExistingMostRecentSession(
                    appContext, DataUtils.gson()
                );

            SessionInfo sessionInfo;

            // The old record is reused only when it exists and reuse was requested; otherwise a
            // new info is made that links to the old record, which may be null.
            if(mostRecentSession != null && reuseExisting) {
                sessionInfo = mostRecentSession;
            }else {
                sessionInfo = SessionInfo.getNewSessionInfo(context, clock,
                        mostRecentSession);
            }

            MLNSession result = new MLNSession(
                appContext, clock, sessionInfo
            );

            // This cast needs the application object to be a MobileLocalNews; any other type
            // throws ClassCastException before any recorder is added.
            MobileLocalNews mln = (MobileLocalNews)appContext;
            Bus serviceBus = mln.getServicesBus();

            result.mServiceBus = serviceBus;

            Optional<EventRecorder> oRecorder;

            // Defaults to true, so the metric recorder is added when the preference has never been
            // written.
            if(prefs.getBoolean(AppSettings.ENABLE_MLN_METRICS_BOOL,
                        true)) {
                result.addRecorder(new MLNMetricRecorder());
                Log.d(TAG, "Enabling MLN Metrics");
            } else {
                Log.d(TAG, "Disabling MLN Metrics");
            }


            //create the logging event recorder for debug mode
            result.addRecorder(new DebugEventRecorder());

            /**
             * Init Google Analytics only if user hasn't opted out
             */
            if(prefs.getBoolean(GOOGLE_ANALYTICS_OPT_OUT, false) == false) {
                /**
                 * Get the admin Google analytics and add a recorder if present.
                 */
                String adminJSONValue =
                        prefs.getString(AppSettings.GOOGLE_ANALYTICS_NATIVE_ADMIN,
                                null);

                // The stored string is handed unparsed to the extension's constructor; an empty or
                // missing value skips this tracker completely.
                if(!Strings.isNullOrEmpty(adminJSONValue)) {
                    Log.d(TAG, "Enabling Admin Google Analytics");
                    // A failed load only logs a message, and the build goes on with the remaining
                    // recorders.
                    oRecorder = createGoogleAnalyticsRecorder(
                            mln.getExtensionsManager(),
                            adminJSONValue);
                    if(oRecorder.isPresent()) {
                        Log.d(TAG, "Attaching Admin Google Analytics");
                        result.addRecorder(oRecorder.get());
                    } else {
                        Log.d(TAG, "Failed loading extension for " +
                                "Google Analytics");
                    }
                } else {
                    Log.d(TAG, "Disabling Admin Google Analytics");
                }

                /**
                 * Same as above but for partner's analytics tracker
                 */
                String partnerJSONValue =
                        prefs.getString(
                                AppSettings.GOOGLE_ANALYTICS_NATIVE_PARTNER,
                                null);

                // This second tracker is independent of the admin one, so zero, one or two Google
                // Analytics recorders can be attached.
                if(!Strings.isNullOrEmpty(partnerJSONValue)) {
                    Log.d(TAG, "Enabling Partner Google Analytics");
                    oRecorder = createGoogleAnalyticsRecorder(
                            mln.getExtensionsManager(),
                            partnerJSONValue);

                    if(oRecorder.isPresent()) {
                        Log.d(TAG, "Attaching Partner Google Analytics");
                        result.addRecorder(oRecorder.get());
                    } else {
                        Log.d(TAG, "Failed loading extension for " +
                                "Google Analytics");
                    }
                } else {
                    Log.d(TAG, "Disabling Partner Google Analytics");
                }
            } else {
                Log.d(TAG, "Disabling Google Analytics due to user opt out");
            }

            /**
             * ComScore Metric Setting
             */
            String comScoreClient =
                    prefs.getString(
                            AppSettings.COMSCORE_CLIENT_ID,
                            null);

            String comScorePubSecret =
                    prefs.getString(
                            AppSettings.COMSCORE_PUB_SEC,
                            null);

            // Both the client id and the secret must be non-empty; if either is missing, no load
            // is attempted.
            if(!Strings.isNullOrEmpty(comScoreClient)
                    && !Strings.isNullOrEmpty(comScorePubSecret)) {
                oRecorder =
                        createComscoreRecorder(
                                mln.getExtensionsManager(),
                                comScoreClient,
                                comScorePubSecret);

                if(oRecorder.isPresent()) {
                    result.addRecorder(oRecorder.get());
                    Log.d(TAG, "Attaching ComScore Analytics");
                } else {
                    Log.d(TAG, "Failed loading extension for " +
                            "ComScore Analytics");
                }
            } else {
                Log.d(TAG, "Disabling ComScore Analytics");
            }

            /**
             * Omniture Metric Setting
             */
            String omnitureId =
                    prefs.getString(AppSettings.OMNITURE_ID,
                            null);

            String omnitureServer =
                    prefs.getString(AppSettings.OMNITURE_SERVER,
                            null);

            // As with the client and secret above, both the id and the server must be non-empty
            // before the extension is loaded.
            if(!Strings.isNullOrEmpty(omnitureId) &&
                    !Strings.isNullOrEmpty(omnitureServer)) {
                oRecorder =
                        createOmnitureRecorder(
                                mln.getExtensionsManager(),
                                omnitureId,
                                omnitureServer);

                if(oRecorder.isPresent()) {
                    result.addRecorder(oRecorder.get());
                    Log.d(TAG, "Attaching Omniture Analytics");
                } else {
                    Log.d(TAG, "Failed loading extension for " +
                            "Omniture Analytics");
                }
            } else {
                Log.d(TAG, "Disabling Omniture Analytics");
            }

            /**
             * Quantcast Metrics Setting
             */
            String quantcastId =
                    prefs.getString(AppSettings.QUANTCAST_ID,
                            null);

            // The two branches differ only in the id passed, so a load is always attempted; an
            // empty stored id becomes null. For example, "" leads to
            // createQuantcastRecorder(manager, null).
            if(!Strings.isNullOrEmpty(quantcastId)) {
                oRecorder = createQuantcastRecorder(
                       mln.getExtensionsManager(),
                       quantcastId
                );
            } else {
                oRecorder = createQuantcastRecorder(
                   mln.getExtensionsManager(),
                       null
                );
            }

            // Whether this recorder is attached depends only on whether the class loaded and its
            // constructor accepted the id, null included.
            if(oRecorder.isPresent()) {
                Log.d(TAG, "Attaching Partner Quantcast Analytics");
                result.addRecorder(oRecorder.get());
            } else {
                Log.d(TAG, "Failed loading extension for " +
                        "Quantcast Analytics");
            }

            // The config string may be null when nothing is stored; what that gives is up to
            // PaywallFactory.
            result.mPaywall = PaywallFactory.getPaywall(
                    prefs.getString(AppSettings.PAYWALL_CONFIG, null)
            );

            // Debug mode is only ever switched on here, never off, so the field's default of false
            // holds outside test mode.
            if (MobileLocalNews.isInTestMode()) {
                result.setDebugMode(true);
            }
            // When every tracker is present, callbacks reach recorders in this order: counting,
            // metric, debug, admin tracker, partner tracker, comScore, Omniture, Quantcast.
            return result;
        }

    }

    /**
     * Creates a quantcast recorder from the extension; the id may be null.
     */
    private static Optional<EventRecorder> createQuantcastRecorder(
            final MLNExtensionsManager extensionsManager,
            final String quantcastId
    ) {
        // Every create method shares this pattern: load a class by name from the extension loader,
        // call a constructor found by its parameter types, and cast the result. Any exception
        // thrown along the way is printed, and an absent Optional is returned.
        DexClassLoader classLoader = extensionsManager.getClassLoader();

        EventRecorder result = null;
        try {
            Class<?> externalRecorderClazz =
                classLoader.loadClass(
                    "com.obdaro.android.mln.session." +
                        "quantcast.analytics." +
                        "QuantcastAnalyticsRecorder"
                );
            // The extension class must have a public constructor taking exactly one String; a
            // missing constructor or a failed cast ends up in the catch block.
            result = (EventRecorder)externalRecorderClazz
                .getConstructor(String.class)
                .newInstance(quantcastId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Optional.fromNullable(result);
    }

    /**
     * Like the other create methods, this looks up a constructor taking two Strings and passes the
     * app id first and the collection server second.
     */
    private static Optional<EventRecorder> createOmnitureRecorder(
            final MLNExtensionsManager extensionsManager,
            final String appId,
            final String collectionServer) {
        DexClassLoader classLoader = extensionsManager.getClassLoader();

        EventRecorder result = null;
        try {
            Class<?> externalRecorderClazz =
                    classLoader.loadClass(
                            "com.obdaro.android.mln.session." +
                            "omniture.analytics." +
                            "OmnitureAnalyticsRecorder");
            result = (EventRecorder)externalRecorderClazz
                    .getConstructor(String.class, String.class)
                    .newInstance(appId, collectionServer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Optional.fromNullable(result);
    }

    /**
     * Creates a comscore recorder from a client id and publisher secret.
     */
    private static Optional<EventRecorder> createComscoreRecorder(
            final MLNExtensionsManager extensionsManager,
            final String partnerClientId,
            final String publisherSecret
    ) {
        // The client id and publisher secret are passed in that order to a two-String constructor.
        DexClassLoader classLoader = extensionsManager.getClassLoader();

        EventRecorder result = null;
        try {
            Class<?> externalRecorderClazz =
                classLoader.loadClass(
                    "com.obdaro.android.mln.session." +
                            "comscore.ComscoreEventRecorder"
                );
            result = (EventRecorder)externalRecorderClazz
                .getConstructor(String.class, String.class)
                .newInstance(partnerClientId, publisherSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Optional.fromNullable(result);
    }

    /**
     * Creates a google analytics recorder from a json tracker
     * configuration string.
     */
    private static Optional<EventRecorder> createGoogleAnalyticsRecorder(
            final MLNExtensionsManager extensionsManager,
            final String googleAnalyticsTracker
    ) {
        // The JSON tracker configuration is passed straight to a one-String constructor, with no
        // parsing on this side.
        DexClassLoader classLoader = extensionsManager.getClassLoader();

        EventRecorder result = null;
        try {
            Class<?> externalRecorderClazz =
                classLoader.loadClass(
                    "com.obdaro.android.mln.session." +
                            "google.analytics.GoogleAnalyticsRecorder"
                );
            result = (EventRecorder)externalRecorderClazz
                .getConstructor(String.class)
                .newInstance(googleAnalyticsTracker);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Optional.fromNullable(result);
    }

    /**
     * Opts users in/out of Google Analytics.
     */
    public static void setGoogleAppOptOut(Context context, boolean optOut) {
        // Casts to the app class to reach the extension manager; a different application type
        // throws here, before the preference is written.
        MobileLocalNews mln = (MobileLocalNews)context.getApplicationContext();
        SharedPreferences prefs =
                MobileLocalNews.getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the new value is stored before the extension is called
        // and is already stored if that call fails.
        editor.putBoolean(GOOGLE_ANALYTICS_OPT_OUT, optOut);
        editor.commit();

        MLNExtensionsManager extensionsManager =
                mln.getExtensionsManager();
        DexClassLoader classLoader = extensionsManager.getClassLoader();
        try {
            Class<?> externalRecorderClazz =
                    classLoader.loadClass(
                            "com.obdaro.android.mln.session." +
                                    "google.analytics.GoogleAnalyticsRecorder"
                    );
            String optInMessage =
                    context.getString(R.string.ga_opted_in_message);
            String optOutMessage =
                    context.getString(R.string.ga_opted_out_message);
            // setAppOptOut is invoked with a null receiver, so the extension must declare it
            // static with exactly these four parameter types; a mismatch is caught and printed.
            Method method =
                    externalRecorderClazz.getMethod("setAppOptOut",
                            Context.class, boolean.class, String.class,
                            String.class);
            // The opted-in and opted-out strings are localized app resources, passed through for
            // the extension to use.
            method.invoke(null, context, optOut, optInMessage, optOutMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the Google Analytics extension to install its exception handler,
     * unless the user has opted out.
     * @param context The singleton/application-level context as returned
     *                by {@link android.app.Activity#getApplicationContext()}
     * @param partnerAnalyticsTrackerId the partner ID to send the info to
     */
    public static void installGoogleAnalyticsUnhandledExceptionHandler(
            Context context,
            MLNExtensionsManager manager,
            String partnerAnalyticsTrackerId
    ) {
        SharedPreferences prefs =
                MobileLocalNews
                        .getSharedPreferences(context.getApplicationContext());
        // Defaults to false, so the handler is installed unless an opt-out was stored.
        boolean gaUserOptOut =
                prefs.getBoolean(GOOGLE_ANALYTICS_OPT_OUT, false);
        if(gaUserOptOut == true) {
            Log.d(TAG, "User has opted out of Google Analytics, disabling crash recording");
        } else {
            // Uses the manager passed in rather than reading it from the application, so this can
            // run before a session exists.
            DexClassLoader classLoader = manager.getClassLoader();
            try {
                Class<?> externalRecorderClazz =
                        classLoader.loadClass(
                                "com.obdaro.android.mln.session." +
                                        "google.analytics.GoogleAnalyticsRecorder"
                        );
                // Like setAppOptOut, this must be a static method taking a Context and three
                // Strings; the app name and version are filled in from MobileLocalNews.
                Method method =
                        externalRecorderClazz
                                .getMethod("installExceptionHandler",
                                        Context.class,
                                        String.class,
                                        String.class,
                                        String.class);
                method.invoke(null, context,
                        MobileLocalNews.getAppName(),
                        MobileLocalNews.getAppVersion(),
                        partnerAnalyticsTrackerId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the cached session instance, restoring the most recent session
     * if there is none yet.
     */
    public static MLNSession getExistingInstance(Context context) {
        // The build, the attach and the caching all happen under the lock, so two threads cannot
        // each restore their own instance.
        synchronized (sCreationLock) {
            if(sInstance == null) {
                // Restoring passes reuseExisting true and then calls attachToContext but not
                // start, so recorders are attached to the context without a new startSession call.
                sInstance = buildInstance(context, true);
                sInstance.attachToContext(context);
                Log.d(TAG, "Existing Instance: Restored session instance " + sInstance.getSessionId());
            } else {
                // A cached instance is returned as is, even if it has been idle too long; checking
                // isExpired is left to the caller.
                Log.d(TAG, "Existing Instance: Using cached session instance " + sInstance.getSessionId());
            }
            return sInstance;
        }
    }

    /**
     * Creates and starts a brand new session instance.
     * @param context that is to be used
     * @return the "new" instance
     */
    public static MLNSession getNewInstance(Context context) {
        synchronized (sCreationLock) {
            // Replaces the cached instance outright; the instance it replaces gets no end call
            // here.
            sInstance = buildInstance(context, false);
            Log.d(TAG, "New Instance: Created all new instance " + sInstance.getSessionId());
            // Starting inside the lock stamps the end date and calls startSession on every
            // recorder before other threads can reach the new instance through these methods.
            sInstance.start(context);
        }

        return sInstance;
    }

    /**
     * Add a recorder to begin receiving tracking event information.
     */
    public void addRecorder(EventRecorder recorder) {
        // A recorder added after start or attachToContext does not get those calls replayed; it
        // only sees later callbacks.
        mRecorders.add(recorder);
    }

    /**
     * Attaches recorders to the context of current application/service.  This
     * context should be an application context to avoid leaking Activity
     * contexts.
     *
     * @param context The singleton/application-level context as returned
     *                by {@link android.app.Activity#getApplicationContext()}
     */
    public void attachToContext(Context context) {
        // Called by getExistingInstance on restore; each recorder receives the app name and
        // version captured in the constructor.
        if(!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.attach(context, appName, appVersion);
            }
        }
    }

    /**
     * Explicitly closes out any attached {@link EventRecorder}s.  The entire
     * session will then be considered complete.
     */
    public void end(Context context) {
        // The end date is stamped before the recorders are notified, so endSession sees the final
        // end time through this session.
        mInfo.setEndDate(mClock.now());
        if(!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.endSession(context, this);
            }
        }
    }

    /**
     * Every count getter delegates to the counting recorder, so the totals cover only the
     * callbacks this instance has received.
     */
    @Override
    public int getArticlesViewed() {
        return mCountingRecorder.getArticlesViewed();
    }

    @Override
    public int getBannerAdRotations() {
        return mCountingRecorder.getBannerAdRotations();
    }

    @Override
    public int getCategoriesVisited() {
        return mCountingRecorder.getCategoriesVisited();
    }

    public Clock getClock() {
        return this.mClock;
    }

    /**
     * Package-private so that code in this package can swap in another clock that isExpired and
     * the end-date stamps then use.
     */
    void setClock(Clock clock) {
        this.mClock = clock;
    }

    @Override
    public Duration getDuration() {
        return mInfo.getDuration();
    }

    @Override
    public LocalDateTime getEndDate() {
        return mInfo.getEndDate();
    }

    public MLNEventFactory getEventFactory() {
        return mEventFactory;
    }

    @Override
    public int getInterstitialsViewed() {
        return mCountingRecorder.getInterstitialsViewed();
    }

    @Override
    public SessionInfo getLastSession() {
        return mInfo.getLastSession();
    }

    @Override
    public double getLatitude() {
        return mInfo.getLatitude();
    }

    @Override
    public double getLongitude() {
        return mInfo.getLongitude();
    }

    @Override
    public String getSessionId() {
        return mInfo.getSessionId();
    }

    @Override
    public LocalDateTime getStartDate() {
        return mInfo.getStartDate();
    }

    @Override
    public int getSubcategoriesVisited() {
        return mCountingRecorder.getSubcategoriesVisited();
    }

    /**
     * If true, then the app is in a debug/testing mode.
     */
    public boolean inDebugMode() {
        return mDebugMode;
    }

    @Override
    public boolean isClosed() {
        return mInfo.isClosed();
    }

    /**
     * Check to see if this current session has been in the background
     * for too long.
     */
    public boolean isExpired() {
        // Both times are read as UTC fields, so only the gap between them matters. For example, an
        // end date of 12:00:00 and a clock reading of 12:10:01 give 601000 ms.
        DateTime now = mClock.now().toDateTime(DateTimeZone.UTC);
        // The end date is the time of the last stamp made by start, end, recordEvent or
        // recordScreenChange, so it marks the last activity.
        LocalDateTime lastActive = mInfo.getEndDate();
        DateTime paused = lastActive.toDateTime(DateTimeZone.UTC);

        Duration away = new Duration(paused, now);

        // The comparison is strict: exactly 600000 ms (ten minutes) is not expired, while 600001
        // ms is.
        return away.getMillis() > APP_TIMEOUT_LENGTH;
    }

    /**
     * Stores the current {@link SessionInfo} state so that if/when the
     * app crashes, it can be restored appropriately.
     */
    public void queueStore(Context context) {
        // The write runs on the app's shared executor; when that executor is null or shut down,
        // nothing is saved and no error is reported.
        ExecutorService execServ =
                ((MobileLocalNews)context.getApplicationContext())
                        .getSharedExecutor();

        if(execServ != null && !execServ.isShutdown()) {
            SessionPersister runnable;
            // The persister keeps this same SessionInfo object, so any change made between
            // submission and run is what gets written.
            runnable =
                new SessionPersister(
                    context, DataUtils.gson(), mInfo
                );
            execServ.submit(runnable);
        }
    }

    /**
     * Passes an activity creation to the recorders and the service bus.
     *
     * @param activity the activity that was created
     */
    public void recordActivityCreated(Activity activity) {
        // Every lifecycle method notifies the recorders first, in list order, and posts to the bus
        // afterwards.
        if(!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityCreated(activity);
            }
        }
        // getCanonicalName returns null for anonymous or local activity classes, and that null is
        // then sent as the activity name.
        notifyBusOfActivityEvent(
            activity.getClass().getCanonicalName(),
            ActivityEvent.Action.CREATED
        );
    }

    /**
     * Passes an activity destruction to the recorders and the service bus.
     *
     * @param activity the activity that was destroyed
     */
    public void recordActivityDestroyed(Activity activity) {
        if(!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityDestroyed(activity);
            }
        }
        notifyBusOfActivityEvent(
            activity.getClass().getCanonicalName(),
            ActivityEvent.Action.DESTROYED
        );
    }

    /**
     * Passes an activity pause to the recorders and the service bus.
     *
     * @param activity the activity that was paused
     */
    public void recordActivityPaused(Activity activity) {
        if(!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityPaused(activity);
            }
        }
        notifyBusOfActivityEvent(
            activity.getClass().getCanonicalName(),
            ActivityEvent.Action.PAUSED
        );
    }

    /**
     * Passes an activity resume to the recorders and the service bus.
     *
     * @param activity the activity that was resumed
     */
    public void recordActivityResumed(Activity activity) {
        if(!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityResumed(activity);
            }
        }
        notifyBusOfActivityEvent(
            activity.getClass().getCanonicalName(),
            ActivityEvent.Action.RESUMED
        );
    }

    /**
     * Passes an activity start to the recorders and the service bus.
     *
     * @param activity the activity that was started
     */
    public void recordActivityStarted(Activity activity) {
        if(!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityStarted(activity);
            }
        }
        notifyBusOfActivityEvent(
            activity.getClass().getCanonicalName(),
            ActivityEvent.Action.STARTED
        );
    }

    /**
     * Passes an activity stop to the recorders and the service bus.
     *
     * @param activity the activity that was stopped
     */
    public void recordActivityStopped(Activity activity) {
        if(!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onActivityStopped(activity);
            }
        }
        notifyBusOfActivityEvent(
            activity.getClass().getCanonicalName(),
            ActivityEvent.Action.STOPPED
        );
    }
    /**
     * Logs specific events within a screen.
     */
    public void recordEvent(Event event) {
        // Stamping the end date on each event keeps it at the last activity, which is what
        // isExpired measures from.
        mInfo.setEndDate(mClock.now());
        if(!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onEvent(event);
            }
        }
    }

    /**
     * Marks a transition/change between screens.
     *
     * @param screenName The name of the screen, should be from
     *                   {@link ScreenConstants}
     */
    public void recordScreenChange(String screenName) {
        // Each recorder receives the session info itself, not this wrapper, together with the
        // screen name.
        mInfo.setEndDate(mClock.now());
        if(!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.onScreenChange(mInfo, screenName);
            }
        }
    }

    private void notifyBusOfActivityEvent(
            String canonicalName,
            ActivityEvent.Action action
    ) {
        // When no bus was set, the recorders still get the callback and the bus post is skipped.
        if(mServiceBus != null) {
            ActivityEvent activityEvent = ActivityEvent.builder()
                    .action(action)
                    .activityName(canonicalName)
                    .build();
            mServiceBus.post(activityEvent);
        }
    }

    /**
     * Stop an {@link EventRecorder} from receiving tracking information.
     */
    public void removeRecorder(EventRecorder recorder) {
        // Removing the counting recorder would freeze the count getters, because they still read
        // from its field.
        mRecorders.remove(recorder);
    }

    /**
     * Toggle on debug mode.
     */
    public void setDebugMode(boolean on) {
        mDebugMode = on;
    }

    /**
     * Call when the session first begins.
     */
    public void start(Context context) {
        // Stamping the end date at start means a newly started session is not expired until ten
        // idle minutes have passed.
        mInfo.setEndDate(mClock.now());
        if(!mRecorders.isEmpty()) {
            for (EventRecorder recorder : mRecorders) {
                recorder.startSession(context, appName, appVersion, this);
            }
        }
    }

    /**
     * Null until buildInstance assigns it, and it may stay null if the factory returns null for
     * the stored config.
     */
    public Paywall getPaywall() {
        return mPaywall;
    }

    /**
     * Saves a session record as json in the session's info file.
     */
    private static class SessionPersister implements Runnable {
        /**
         * Weak references mean that if the context or the Gson is collected before the task runs,
         * run does nothing and saves nothing.
         */
        private WeakReference<Context> wContext;
        private WeakReference<Gson> wGson;
        /**
         * Held strongly, so the info object stays alive until the write has finished.
         */
        private SessionInfo mInfo;

        public SessionPersister(
            Context context, Gson gson, SessionInfo info
        ) {
            this.wContext = new WeakReference<Context>(
                context.getApplicationContext()
            );
            wGson = new WeakReference<Gson>(gson);
            mInfo = info;
        }

        @Override
        public void run() {
            Context context = wContext.get();
            Gson gson = wGson.get();
            // All three references must still be present; if any is missing, the whole write is
            // skipped.
            if(context != null && gson != null && mInfo != null) {
                File sessionFile = mInfo.getSessionInfoFile(context);
                // This unbraced try forms the if body, so the directory and the file are created
                // only when the file does not yet exist.
                if(!sessionFile.exists()) try {
                    File sessionDirectory = sessionFile.getParentFile();
                    if(!sessionDirectory.exists()) {
                        // The result of mkdirs is not checked; if it fails, createNewFile throws
                        // an IOException, which is logged, and the write below is still attempted.
                        sessionDirectory.mkdirs();
                    }
                    sessionFile.createNewFile();
                } catch(IOException e) {
                    Log.d(TAG, "Could not create session file!", e);
                }
                try {
                    // Opening a FileOutputStream without append truncates the file, so each run
                    // replaces the old contents with the latest JSON.
                    FileOutputStream outputStream =
                        new FileOutputStream(sessionFile);
                    OutputStreamWriter outputStreamWriter =
                            new OutputStreamWriter(outputStream);
                    gson.toJson(mInfo, outputStreamWriter);
                    // Closing the writer flushes its buffer to the file; the data may not all
                    // reach disk until this line runs.
                    outputStreamWriter.close();
                } catch (IOException e) {
                    // A write failure is printed and dropped, so the previously saved record is
                    // whatever was left in the file.
                    e.printStackTrace();
                }
            }
        }
    }
}
