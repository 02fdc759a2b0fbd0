package com.obdaro.android.mln.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.settings.PushRegistrationId;
import com.obdaro.android.tools.data.DataUtils;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

/**
 * Utilities for interacting with GCM.
 */
public class PushUtils {
    /**
     * Use a tag in all logging from this class.
     */
    private static final String TAG = PushUtils.class.getSimpleName();


    /**
     * Our preference name for the sound setting.
     */
    public static final String SETTING_SOUND = TAG + ".SETTING_SOUND";

    /**
     * Our preference name for the vibrate setting.
     */
    public static final String SETTING_VIBRATE = TAG + ".SETTING_VIBRATE";

    /**
     * Whether Google Play Services availability has already been confirmed.
     */
    private static boolean playAlreadyVerified = false;

    /**
     * We don't know if the user has opted in or out yet.
     */
    public static final int NOT_YET_ASKED = 3;

    /**
     * The user has asked us to send push things.
     */
    public static final int OPTED_IN = 1;

    /**
     * The user has asked us to NOT send push things.
     */
    public static final int OPTED_OUT = 2;

    /**
     * Up to five tries per backend call.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * Base delay before the first retry; a random 0 to 999 ms is added.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Reads the stored push registration id and its registration time.
     *
     * @param editor shared preferences will be read
     * @return present if the app is registered with push, absent otherwise.
     */
    public static Optional<PushRegistrationId> getRegistrationId(final SharedPreferences editor) {
        // A missing or empty id counts as not registered; a missing time reads as -1.
        String regId = editor.getString(AppSettings.GCM_PUSH_REG_ID, null);
        long regTime = editor.getLong(AppSettings.GCM_PUSH_REG_TIME, -1);

        Optional<PushRegistrationId> ans = Optional.absent();
        if (!Strings.isNullOrEmpty(regId)) {
            ans = Optional.of(new PushRegistrationId(regId, regTime));
        }

        return ans;
    }

    /**
     * Saves the registration id in the supplied shared preferences editor.
     *
     * @param editor the place to hold the key
     * @param regId  the key to store
     */
    public static void setRegistrationId(final SharedPreferences.Editor editor, final PushRegistrationId regId) {
        // Changes are only staged on the editor; the caller must commit or apply them.
        Preconditions.checkNotNull(regId);
        editor.putString(AppSettings.GCM_PUSH_REG_ID, regId.getKey());
        editor.putLong(AppSettings.GCM_PUSH_REG_TIME, regId.getRegTime());
    }

    /**
     * Removes the existing registration id from the shared preferences.
     *
     * @param editor the place held the key
     */
    public static void removeRegistrationId(final SharedPreferences.Editor editor) {
        // Only staged; the caller must commit.
        editor.remove(AppSettings.GCM_PUSH_REG_ID);
        editor.remove(AppSettings.GCM_PUSH_REG_TIME);
    }

    /**
     * Removes the existing registration id from the shared preferences.
     *
     * @param prefs the place held the key
     */
    public static void removeRegistrationId(final SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        removeRegistrationId(editor);
        editor.commit();
    }

    /**
     * Will provide the status of our users opt in status.
     *
     * @param prefs the place to fetch the value from
     * @return the current status, default is NOT_YET_ASKED
     */
    public static int getOptInStatus(SharedPreferences prefs) {
        // The values 1, 2 and 3 are persisted, so the constants must keep their numbers. An unset
        // value reads as NOT_YET_ASKED.
        return prefs.getInt(AppSettings.USER_PUSH_OPTED_IN, NOT_YET_ASKED);
    }

    /**
     * Will manage the storing of our opt in status. We just use an int in the shared prefstore to
     * accomplish this.
     *
     * @param prefs  the place to update the opt in status
     * @param status the status update
     */
    public static void setOptInStatus(SharedPreferences prefs, int status) {

        // Any other value throws IllegalArgumentException before anything is written.
        Preconditions.checkArgument((status == OPTED_IN) || (status == OPTED_OUT) || (status == NOT_YET_ASKED));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(AppSettings.USER_PUSH_OPTED_IN, status);
        editor.commit();
    }

    /**
     * Will compare a given reg id with the minimum reg time.  Any reg id previous to that minimum
     * should be considered invalid.
     *
     * @param regId the object being tested
     * @param prefs the place where settings are found
     * @return true if this registration id should be considered expired
     */
    public static boolean isRegistrationIdExpired(PushRegistrationId regId, SharedPreferences prefs) {
        long regTime = regId.getRegTime();
        // back end is in seconds, registration times in millis
        long minRegTime = getPushMinRegTime(prefs) * 1000;
        // The check is inclusive: an id registered at exactly the minimum counts as expired.
        // Example: a minimum of 1500 s becomes 1500000 ms, so ids with regTime up to 1500000 are
        // expired. With no stored minimum, only non-positive times such as the -1 default expire.
        return regTime <= minRegTime;
    }

    /**
     * Gets the minimum registration timestamp from a known pref shared store pref value.
     *
     * @param prefs the store
     * @return the pref value
     */
    public static long getPushMinRegTime(final SharedPreferences prefs) {
        long minRegTime = prefs.getLong(AppSettings.PUSH_REGISTER_MIN_DATE_SEC_LONG, 0);
        return minRegTime;
    }

    /**
     * Will return true if the stored minimum registration time is not negative.
     *
     * @param prefs the app settings
     * @return true if push is enabled for this app
     */
    public static boolean isPushEnabledForApp(final SharedPreferences prefs) {
        // An unset minimum reads as 0, so push is enabled unless a negative value has been stored.
        return 0L <= getPushMinRegTime(prefs);
    }

    /**
     * Return a callable object that will attempt to connect with GCM and the push
     * server to get a push token assigned to this device. <code>Optional.absent()</code> will
     * be returned on failure.
     *
     * @param appContext the context available for action of endeavor
     * @param prefs      where upgrades of key info will be placed if successful
     * @param senderId   the id used to identify this app to GCM
     * @param pushHost   the address of the push server
     * @param appKey     a unique string allowing the server to find our app
     * @return a future callable that is ready to be ticked by an executor
     */
    public static Callable<Optional<PushRegistrationId>> getRegistrationCallable(final Context appContext,
                                                                                 final SharedPreferences prefs,
                                                                                 final String senderId,
                                                                                 final String pushHost,
                                                                                 final String appKey, final Clock clock) {
        // The callable blocks on GCM and network calls, so it belongs on a background executor.
        return new RegistrationCallable(appContext, prefs, senderId, pushHost, appKey, clock);
    }

    /**
     * Return a callable object that will attempt to connect with the push
     * server to release a device from receiving push messages.
     *
     * @param prefs    where upgrades of key info will be placed if successful
     * @param pushHost the address of the push server
     * @param appKey   a unique string allowing the server to find our app
     * @return a future callable that is ready to be ticked by an executor
     */
    public static Callable<Optional<PushRegistrationId>> getUnregistrationCallable(final SharedPreferences prefs,
                                                                                   final String pushHost,
                                                                                   final String appKey) {
        return new UnregistrationCallable(prefs, pushHost, appKey);
    }

    /**
     * Fetch the application specific key for push messaging.
     *
     * @param appId the application ID for our apps, this is the MLN value
     * @return the MLN prefixed value
     */
    public static String getAppKey(final String appId) {
        // Example: app id "42" gives the key "MLN-42".
        return "MLN-" + appId;
    }

    /**
     * Register this account/device pair within the server.
     *
     * @param regId the registration ID of the device being registered
     * @return 200 on success, 400 once all attempts have failed
     */
    private static int sendRegistrationIdToBackend(final String regId, final String pushHost, final String appKey) {
        Log.i(TAG, "registering device (regId = " + regId + ")");

        String serverUrl = pushHost + "/android/register";

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", regId);
        params.put("app_key", appKey);

        // Once GCM returns a registration id, we need to register on our server
        // As the server might be down, we will retry it a couple
        // times.
        int resultCode = 400;

        // Backoff starts between 2000 and 2999 ms and doubles after each failed attempt. Example
        // from 2500: sleeps of 2500, 5000, 10000 and 20000 ms, 37.5 s in all, since no sleep
        // follows the fifth failure.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d(TAG, "Attempt #" + i + " to register");
            try {
                // Only a 200 response counts; post throws IOException for any other status.
                post(serverUrl, params);
                resultCode = 200;
                break;
            } catch (IOException e) {
                // Here we are simplifying and retrying on any error; in a real
                // application, it should retry only on unrecoverable errors
                // (like HTTP error code 503).
                Log.e(TAG, "Failed to register on attempt " + i + ":" + e);
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    Log.d(TAG, "Thread interrupted: abort remaining retries!");
                    // Restoring the interrupt flag makes each later Thread.sleep throw at once, so
                    // the remaining attempts run without waiting.
                    Thread.currentThread().interrupt();
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        return resultCode;
    }

    /**
     * Remove this device's registration from the server.
     *
     * @return 200 on success, 400 once all attempts have failed
     */
    private static int deleteRegistrationFromBackend(PushRegistrationId reg, final String pushHost, final String appKey) {
        Log.i(TAG, "unregistering device (regId = " + reg + ")");

        // The target has the form pushHost/android/unregister/appKey/registrationKey.
        String serverUrl = pushHost + "/android/unregister/" + appKey + "/" + reg.getKey();

        // As the server might be down, we will retry it a couple
        // times.
        int resultCode = 400;

        // Same retry and backoff scheme as sendRegistrationIdToBackend.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d(TAG, "Attempt #" + i + " to register");
            try {
                delete(serverUrl);
                resultCode = 200;
                break;
            } catch (IOException e) {
                // Here we are simplifying and retrying on any error; in a real
                // application, it should retry only on unrecoverable errors
                // (like HTTP error code 503).
                Log.e(TAG, "Failed to register on attempt " + i + ":" + e);
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    Log.d(TAG, "Thread interrupted: abort remaining retries!");
                    Thread.currentThread().interrupt();
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        return resultCode;
    }

    /**
     * Send a HTTP delete to the server running the push gateway.
     *
     * @param url the target
     * @return the HTTP response of deleting, 200 is good
     * @throws IOException if an error occurs
     */
    private static int delete(final String url)
            throws IOException {
        Log.d(TAG, "Deleting " + url);
        HttpRequest req = HttpRequest.delete(url);
        // code() performs the request. Any status other than 200, including other 2xx codes, is
        // raised as IOException for the retry loop.
        int status = req.code();
        if (status != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Delete failed with error code " + status);
        }
        return status;
    }

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @throws IOException propagated from POST.
     */
    private static int post(final String endpoint, final Map<String, String> postParameters)
            throws IOException {
        Gson gson = DataUtils.gson();
        // The body is a JSON object holding the token and app_key fields.
        String payload = gson.toJson(postParameters);

        Log.d(TAG, "Posting '" + payload + "' to " + endpoint);
        HttpRequest req = HttpRequest.post(endpoint).accept(HttpRequest.CONTENT_TYPE_JSON)
                .contentType(HttpRequest.CONTENT_TYPE_JSON).send(payload);
        int status = req.code();
        if (status != HttpsURLConnection.HTTP_OK) {
            throw new IOException("Post failed with error code " + status);
        }
        return status;
    }

    /**
     * Stores the registration ID and its registration time in the shared prefs.
     */
    private static void storeRegistrationId(final SharedPreferences prefs, final PushRegistrationId regId) {
        Log.i(TAG, "Saving regId " + regId);
        SharedPreferences.Editor editor = prefs.edit();
        setRegistrationId(editor, regId);
        editor.commit();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. On a device that does
     * not support Google Play Services, the app will work fine except for push notifications.
     * A successful check is remembered, so later calls return true without checking again.
     *
     * @param activity the activity used to query Google Play Services
     * @return true if the app can proceed, false if google play services are not ready
     */
    public static boolean checkPlayServices(final Activity activity) {
        // Only success is remembered, in a static flag for the process. A failed check is repeated
        // on every call.
        if (!playAlreadyVerified) {
            int resultCode =
                    GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            if (resultCode != ConnectionResult.SUCCESS) {
                Log.i(TAG, "This device is does not have Play Services available.");
                return false;
            }
            playAlreadyVerified = true;
        }
        return true;
    }

    /**
     * Registers this device with GCM and the push server on the shared executor. The user is
     * marked opted in only after both succeed. The sender id and push url must be in prefs;
     * otherwise only a toast is shown. The opt event is recorded before the outcome is known.
     */
    public static void optIn(final SharedPreferences prefs, final Context context, final MLNSession session, final MobileLocalNews mln) {
        // Make sure the app is configured for push.
        String senderId = prefs.getString(AppSettings.ANDROID_PUSH_PROJECT_ID, null);
        String pushServerDns = prefs.getString(AppSettings.PUSH_REGISTRATION_URL, null);
        // Toasts from the callbacks are posted here. Creating a Handler needs a Looper on the
        // calling thread, normally the main thread.
        final Handler mainThread = new Handler();

        if (!Strings.isNullOrEmpty(senderId) && !Strings.isNullOrEmpty(pushServerDns)) {

            // Shoot off a recording event.
            final Event event = session.getEventFactory().createPushOptEvent(PushUtils.getOptInStatus(prefs), PushUtils.OPTED_IN);
            session.recordEvent(event);
            // submit the registration to our server
            String appId = MobileLocalNews.getAppId();
            if (MobileLocalNews.isInTestMode()) {
                appId = "1042";
            }
            final String appKey = PushUtils.getAppKey(appId);

            final Callable<Optional<PushRegistrationId>> pushRegisterable = PushUtils.getRegistrationCallable(mln, prefs, senderId, pushServerDns, appKey, MobileLocalNews.getClock());
            ListeningExecutorService exec = mln.getSharedExecutor();
            final ListenableFuture<Optional<PushRegistrationId>> future = exec.submit(pushRegisterable);
            Futures.addCallback(future, new FutureCallback<Optional<PushRegistrationId>>() {
                @Override
                public void onSuccess(final Optional<PushRegistrationId> pushRegistrationId) {
                    // An absent result means registration failed at some step; the stored opt in
                    // status is left unchanged.
                    if (!pushRegistrationId.isPresent()) {
                        onFailure(new IOException("Registration failed"));
                        return;
                    }
                    // This callback runs on whichever thread completes the future, so the toast
                    // goes through mainThread.
                    PushUtils.setOptInStatus(prefs, PushUtils.OPTED_IN);
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Push Notifications Enabled", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onFailure(final Throwable throwable) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Unable To register", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        } else {
            Toast.makeText(context, "Not configured for push", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes this device's push registration and records the user as opted out.
     *
     * @param prefs   the app settings
     * @param context the context used for showing messages
     */
    public static void optOut(final SharedPreferences prefs, final Context context, final MLNSession session, final MobileLocalNews mln) {
        // Make sure the app is configured for push.
        String pushServerDns = prefs.getString(AppSettings.PUSH_REGISTRATION_URL, null);
        // This also needs a Looper on the calling thread. Without a push url nothing happens and
        // no toast is shown.
        final Handler mainThread = new Handler();

        if (!Strings.isNullOrEmpty(pushServerDns)) {

            // Shoot off a recording event.
            final Event event = session.getEventFactory().createPushOptEvent(PushUtils.getOptInStatus(prefs), PushUtils.OPTED_OUT);
            // Recorded before the server call, whatever its outcome.
            session.recordEvent(event);
            // submit the unregistration to our server
            String appId = MobileLocalNews.getAppId();
            if (MobileLocalNews.isInTestMode()) {
                appId = "1042";
            }
            final String appKey = PushUtils.getAppKey(appId);

            final Callable<Optional<PushRegistrationId>> pushRegisterable = PushUtils.getUnregistrationCallable(prefs, pushServerDns, appKey);
            ListeningExecutorService exec = mln.getSharedExecutor();
            final ListenableFuture<Optional<PushRegistrationId>> future = exec.submit(pushRegisterable);
            Futures.addCallback(future, new FutureCallback<Optional<PushRegistrationId>>() {
                @Override
                public void onSuccess(final Optional<PushRegistrationId> regId) {
                    // Success is judged by whether a registration id is still stored, not by the
                    // returned value. A device that had no stored id counts as unregistered.
                    if (PushUtils.getRegistrationId(prefs).isPresent()) {
                        onFailure(new IOException("Unregistration failed"));
                        return;
                    }
                    PushUtils.setOptInStatus(prefs, PushUtils.OPTED_OUT);
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Push Notifications Disabled", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onFailure(final Throwable throwable) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Unable To Un-register", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns the id that was stored before the call, or absent. The stored id is removed only
     * after the server answers 200, so a failed delete leaves it in place.
     */
    private static class UnregistrationCallable implements Callable<Optional<PushRegistrationId>> {


        private final WeakReference<SharedPreferences> wPrefs;
        private final String mPushServer;
        private final String mAppKey;

        public UnregistrationCallable(final SharedPreferences prefs, final String pushServer, final String appKey) {
            // If the prefs are collected before the call runs, nothing is sent and absent is
            // returned.
            wPrefs = new WeakReference<SharedPreferences>(prefs);
            mPushServer = pushServer;
            mAppKey = appKey;
        }

        @Override
        public Optional<PushRegistrationId> call() throws Exception {
            Log.d(TAG, "Starting unregistration callable");
            // get the registration id from the weak reference
            SharedPreferences prefs = wPrefs.get();
            Optional<PushRegistrationId> registrationId = Optional.absent();
            if (prefs == null) {
                return registrationId;
            }
            registrationId = PushUtils.getRegistrationId(prefs);
            if (registrationId.isPresent()) {
                Log.d(TAG, "Device registered, registration id=" + registrationId.get());

                int gcmResult = PushUtils.deleteRegistrationFromBackend(registrationId.get(), mPushServer, mAppKey);
                if (gcmResult == 200) {
                    // update this into our shared prefs
                    PushUtils.removeRegistrationId(prefs);
                }
            }
            return registrationId;
        }
    }

    /**
     * The result is present only when GCM returned a non-empty id and the push server accepted it
     * with 200. If the prefs were collected, the id is returned but not stored.
     */
    private static class RegistrationCallable implements Callable<Optional<PushRegistrationId>> {

        private final WeakReference<Context> wContext;
        private final WeakReference<SharedPreferences> wPrefs;
        private final String mSenderId;
        private final String mPushServer;
        private final String mAppKey;
        private final Clock mClock;

        public RegistrationCallable(final Context appContext,
                                    final SharedPreferences prefs,
                                    final String senderId,
                                    final String pushServer,
                                    final String appKey,
                                    final Clock clock) {
            // A collected context makes call return absent without contacting GCM.
            wContext = new WeakReference<Context>(appContext);
            wPrefs = new WeakReference<SharedPreferences>(prefs);
            mSenderId = senderId;
            mPushServer = pushServer;
            mAppKey = appKey;
            mClock = clock;
        }

        @Override
        public Optional<PushRegistrationId> call() throws Exception {
            Log.d(TAG, "Starting registration callable");
            // get the app context from the weak reference
            Context context = wContext.get();

            Optional<PushRegistrationId> result = Optional.absent();
            if (context == null) {
                return result;
            }

            // Only IOException is caught. Any other exception fails the future and reaches the
            // caller's onFailure.
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                String regid = gcm.register(mSenderId);
                if (!Strings.isNullOrEmpty(regid)) {
                    Log.d(TAG, "Device registered, registration id=" + regid);
                    int gcmResult = PushUtils.sendRegistrationIdToBackend(regid, mPushServer, mAppKey);
                    if (gcmResult == 200) {
                        // isRegistrationIdExpired treats this time as milliseconds.
                        PushRegistrationId pushRegId = new PushRegistrationId(regid, mClock.timestamp());

                        // update this into our shared prefs
                        SharedPreferences prefs = wPrefs.get();
                        if (prefs != null) {
                            PushUtils.storeRegistrationId(prefs, pushRegId);
                        }

                        result = Optional.of(pushRegId);
                    }
                }

            } catch (IOException ex) {
                // If there is an error, don't just keep trying to register.
                // Require the user to click a button again, or perform
                // exponential back-off.
                ex.printStackTrace();
            }

            return result;
        }
    }

    /**
     * Returns a human readable string for the given opt in status.
     *
     * @param status the int flag from this utility class
     * @return the human readable display
     */
    public static String getOptionString(final int status) {
        // Values outside the three constants give "Unknown".
        return status == OPTED_IN ? "Opted in" :
                status == OPTED_OUT ? "Opted out" :
                        status == NOT_YET_ASKED ? "Not yet asked" :
                                "Unknown";
    }
}
