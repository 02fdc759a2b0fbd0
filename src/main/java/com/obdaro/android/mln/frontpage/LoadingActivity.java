/*
 * Runs the app's startup screen: it shows a splash image or a logo with a progress text, then
 * drives a chain of background loads before handing off to the main activity stack. onResume
 * starts a LoadingManagerTask that updates local preferences and then asks ContentService for
 * settings. The ErrorTrackingReceiver hears the result broadcasts and moves on to
 * onSettingsLoaded, which starts the app-open ad request and asks for navigation, and then to
 * onNavigationLoaded, which waits briefly for the ad and fades the screen out. After the fade the
 * paywall is checked and startAppActivity launches the chosen stack and finishes this activity.
 * Failed settings or navigation loads are retried with growing delays, and a dialog offers retry
 * or exit once the shared failure count runs out.
 */
package com.obdaro.android.mln.frontpage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdRequest;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdResponse;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.roots.RootMode;
import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.android.mln.bus.services.LocationUpdatedEvent;
import com.obdaro.android.mln.content.ContentService;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.debug.MetricsDebug;
import com.obdaro.android.mln.images.CoreImageUtils;
import com.obdaro.android.mln.paywall.Paywall;
import com.obdaro.android.mln.push.PushIntentService;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.services.warden.LoadingLifecycleEvent;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.settings.PushRegistrationId;
import com.obdaro.android.mln.tester.TesterAppSelectionActivity;
import com.obdaro.android.mln.tester.TesterLoginActivity;
import com.obdaro.android.tools.data.UpdateUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.squareup.otto.Subscribe;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * Implements the paywall login callback so validateLogin can report back through onLoginSuccess or
 * onLoginFailed, both of which end in starting the app or showing a dialog.
 */
public class LoadingActivity extends MLNBaseActivity implements Paywall.LoginCallback {

    private static final String TAG = LoadingActivity.class.getSimpleName();
    /**
     * Bundle key under which the app-open ad found so far is kept across recreation, so a restored
     * activity can reuse it instead of requesting another.
     */
    private static final String SS_AD = TAG + ".APP_OPEN_AD";
    /**
     * Preference key holding the app version that the cached data was written by; onStart compares
     * it with the running version on every start.
     */
    private static final String VERSION_DATA_FLAG = TAG + ".VERSION_DATA_FLAG";
    public static final String EXTRA_SELECTED_APP_ID = TAG + ".EXTRA_SELECTED_APP_ID";
    public static final String EXTRA_RESTARTING_FROM_TIMEOUT = TAG + ".EXTRA_RESTARTING_FROM_TIMEOUT";
    private static final String TIMER_TAG = "LoadingTimer";
    /**
     * Delays sent to ContentService with each retry, indexed by the failure count after it has
     * been incremented: the first failure retries after 500, the second after 1500, the third
     * after 5000.
     */
    private static final int[] ERROR_RETRY_WAITS = { 0, 500, 1500, 5000 };
    /**
     * Four in all: the receiver retries while its counter is below this, so the fourth failure
     * shows the error dialog instead of retrying.
     */
    private static final int MAX_FAILURES = ERROR_RETRY_WAITS.length;
    public static final int RESULT_RESTART_APP = 100;

    private View mLogoLayout;
    private View mLoadingLayout;
    private View mLoadingProgressBar;
    private TextView mLoadingStatusText;
    private ImageView mSplashImageView = null;
    private boolean mUsingSplash = false;
    /**
     * Current startup task; onPause cancels and clears it, while onResume and the dialogs' retry
     * buttons replace it with a new one.
     */
    private LoadingManagerTask mLoadingTask = null;
    private Dialog mErrorDialog = null;
    private Optional<AdagogoAd> mAppOpenAd = Optional.absent();
    /**
     * Set in onSettingsLoaded, either as a finished future or as a running ad request, and read by
     * onNavigationLoaded with a timeout.
     */
    private Future<AdagogoAd> mAppOpenFuture;
    private MLNSession mSession;
    private final ErrorTrackingReceiver loadingReceiver = new ErrorTrackingReceiver();
    /**
     * Created with a count of one in onCreate; the first location event that carries a location
     * releases it, so the ad request need not sit out its full one-second wait.
     */
    private CountDownLatch mLatch;
    /**
     * Last location reported on the bus, absent until an event arrives; the ad request reads it
     * after waiting on the latch.
     */
    private Optional<Location> mDetectedLocation;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The Optional is stored whether present or absent, so a recreated activity can skip a new
        // ad request in onSettingsLoaded.
        outState.putSerializable(SS_AD, mAppOpenAd);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // The cast is unchecked; it relies on the value having been written by
            // onSaveInstanceState under this same key.
            mAppOpenAd = (Optional<AdagogoAd>) savedInstanceState.getSerializable(SS_AD);
        }
    }

    /**
     * Shows the splash layout and decodes the given stream on a background task; the splash view
     * is revealed only after decoding ends, whether or not a bitmap came out of it.
     */
    private void createSplashLoading(final InputStream splashImageStream) {

        setContentView(R.layout.splash_page);
        mSplashImageView = (ImageView) findViewById(R.id.splashLogo);

        // Decode the splash image off the UI thread, then show it
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

            private Bitmap decodeSplash() {
                Bitmap splashBitmap = null;
                try {
                    // An OutOfMemoryError from a large image is swallowed, leaving the result
                    // null, so the splash view shows no image but loading still carries on.
                    splashBitmap = BitmapFactory.decodeStream(splashImageStream);
                } catch (OutOfMemoryError oome) {
                } finally {
                    // The stream is closed here in every case, so the caller hands it over and
                    // must not read it again.
                    IOUtils.closeQuietly(splashImageStream);
                }
                return splashBitmap;
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                return decodeSplash();
            }

            @Override
            protected void onPostExecute(final Bitmap result) {
                // onPostExecute is already on the UI thread; posting to the view queues the update
                // behind work already waiting on that thread.
                mSplashImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        mSplashImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mSplashImageView.setImageBitmap(result);
                        // The loading view is shown here, after decoding, so the splash-in
                        // animation does not start on an empty image view.
                        showLoadingView();
                    }
                });
            }
        };

        TaskUtils.execute(task);
    }

    /**
     * Shows the standard loading layout and fills the view fields that showLoadingView and
     * setLoadingText rely on; the branding logo stays hidden when no table logo bitmap is
     * returned.
     */
    private void createStandardLoading() {

        setContentView(R.layout.loading_page);
        mLoadingLayout = findViewById(R.id.loadingLayout);
        mLoadingProgressBar = findViewById(R.id.loadingProgressBar);
        mLoadingStatusText = (TextView) findViewById(R.id.loadingStatusText);
        mLogoLayout = findViewById(R.id.logoLayout);

        // The application context is captured so the background load does not touch the activity
        // from the worker thread.
        final Context context = getApplicationContext();
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // load the table logo image
                return CoreImageUtils.getTableLogoBitmap(context);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // Both branches end in showLoadingView, so the spinner and status text appear even
                // when there is no logo.
                if (result != null) {
                    ImageView brandingLogo = (ImageView) findViewById(R.id.brandingLogo);
                    brandingLogo.setVisibility(View.VISIBLE);
                    brandingLogo.setImageBitmap(result);
                    showLoadingView();
                } else {
                    showLoadingView();
                }
            }
        };
        TaskUtils.execute(task);
    }

    /**
     * Called from onNavigationLoaded on an executor thread, hence runOnUiThread; it fades out the
     * splash or logo and, 750 ms later, runs the login check and app start.
     */
    private void fadeLoadingView() {
        final LoadingActivity activity = this;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                final Runnable block = new Runnable() {

                    @Override
                    public void run() {
                        // Uses the session that onSettingsLoaded created with getNewInstance
                        // earlier in the chain.
                        MLNSession session = MLNSession.getExistingInstance(activity);
                        authenticateAndStart(activity, session);
                    }
                };

                if (mUsingSplash) {
                    Animation animation = AnimationUtils.loadAnimation(LoadingActivity.this, R.anim.splash_out);
                    mSplashImageView.startAnimation(animation);
                    // The delay lets the splash-out animation play before the next activity
                    // replaces this screen.
                    mSplashImageView.postDelayed(block, 750);
                } else {
                    Animation fadeAnimation = new AlphaAnimation(1f, 0f);
                    // The 500 ms fade with fill-after keeps the logo invisible for the remaining
                    // 250 ms of the 750 ms delay, so it does not flash back before the hand-off.
                    fadeAnimation.setDuration(500);
                    fadeAnimation.setFillEnabled(true);
                    fadeAnimation.setFillAfter(true);
                    mLogoLayout.startAnimation(fadeAnimation);
                    mLogoLayout.postDelayed(block, 750);
                }
            }
        });
    }

    /**
     * Every result is handled the same way, whatever the request code: startup continues only if
     * the paywall still requires login and the user is now logged in, and otherwise this activity
     * closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult request:" + requestCode + " result:" + resultCode);
        MLNSession session = MLNSession.getExistingInstance(this);
        Paywall paywall = session.getPaywall();
        if (paywall.shouldRequireLogin() && paywall.isLoggedIn()) {
            authenticateAndStart(this, session);
        } else {
            finish();
        }
    }

    /**
     * When the paywall demands login, this activity is passed as the callback that receives the
     * outcome; otherwise the app starts at once.
     */
    private void authenticateAndStart(Context context, MLNSession session) {
        Paywall paywall = session.getPaywall();
        if (paywall.shouldRequireLogin()) {
            paywall.validateLogin(context, this);
        } else {
            startAppActivity(session);
        }
    }

    /**
     * Launches either the push stack or the root stack, records one app-open event and finishes
     * this screen; a null session fails fast at the check below.
     */
    private void startAppActivity(final MLNSession session) {
        Preconditions.checkNotNull(session);
        final MLNEventFactory eFactory = session.getEventFactory();
        MobileLocalNews.resetMode();
        final RootMode mode = MobileLocalNews.getMode(this);

        // The URI extra is set only by a push launch, and its presence picks the push stack over
        // the root stack.
        MlnUri uri = (MlnUri) getIntent().getSerializableExtra(PushIntentService.MLN_OPEN_URI_KEY);
        Log.d("MlnOpen", uri + " > LoadingActivity");
        if (uri != null) {
            // launching from push
            mode.launchPushActivityStack(this, uri, mAppOpenAd);
            String pushTitle = getIntent().getStringExtra(PushIntentService.MLN_PUSH_TITLE_KEY);
            Event openEvent = eFactory.createPushAppOpenEvent(pushTitle);
            session.recordEvent(openEvent);
        } else {
            // The root stack reports which category it opened, if any; that category's name labels
            // the open event below, and without one a front-page open is recorded.
            Optional<String> categoryId =
                    mode.launchRootActivityStack(this, mAppOpenAd).getCategoryId();
            if (categoryId.isPresent()) {
                ContentWarden warden = getContentWarden();
                ListenableFuture<Optional<Category>> future =
                        warden.getCategoryById(categoryId.get());
                // The event is recorded later, when the lookup completes, and only when the
                // category is found; a failed lookup records no open event at all.
                Futures.addCallback(future, new FutureCallback<Optional<Category>>() {
                    @Override
                    public void onSuccess(Optional<Category> result) {
                        if (result.isPresent()) {
                            Event openEvent =
                                    eFactory.createCatRootAppOpenEvent(result.get().getName());
                            session.recordEvent(openEvent);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                });
            } else {
                Event openEvent = eFactory.createFrontPageAppOpenEvent();
                session.recordEvent(openEvent);
            }
        }
        // Cleared once handed to the launched stack, so this instance does not pass the same ad on
        // again.
        mAppOpenAd = Optional.absent(); // clear the found ad
        finish();
    }

    /**
     * Shows a non-cancelable dialog: the update button opens the URL from info and closes the
     * loader, while ignore resumes startup by requesting navigation, which onSettingsLoaded held
     * back when an update was found.
     */
    public void onAppUpdateAvailable(final UpdateUtils.UpdateVersionInfo info) {

        AlertDialog alert = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.update_avaialble)
                .setCancelable(false)
                .setMessage(getString(R.string.update_message))
                .setPositiveButton(getString(R.string.update),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // open the update URL in info
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(info.url));
                                startActivity(i);
                                finish();
                            }

                        })
                .setNegativeButton(getString(R.string.ignore),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateNavigation();
                            }

                        }).create();

        // A dialog is not shown on an activity that is already finishing, since its window is
        // going away.
        if(!isFinishing()){
            alert.show();
        }
    }

    /**
     * Runs on the LoadingManagerTask worker thread before settings are requested: it counts this
     * app open, clears the table logo kept from the last run, and drops cached weather conditions
     * when no location is known.
     */
    private void onBackgroundLoad() {

        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // The counter rises on every run of the task, including each resume and each retry from
        // the error dialogs; with no stored value it starts at 0, so the first run stores 1.
        int useCount = prefs.getInt(MobileLocalNews.APP_OPEN_COUNT, 0);
        useCount++;
        editor.putInt(MobileLocalNews.APP_OPEN_COUNT, useCount);

        // Clear the table logo image stored from the previous launch
        CoreImageUtils.clearTabletLogoBitmap();

        // If no location has been detected, clear conditions cache
        if (MobileLocalNews.getDetectedLocation() == null) {
            editor.remove(AppSettings.CONDITIONS_CURRENT_TEMP_KEY);
            editor.remove(AppSettings.CONDITIONS_HIGH_TEMPERATURE_KEY);
            editor.remove(AppSettings.CONDITIONS_IMAGE_KEY);
            editor.remove(AppSettings.CONDITIONS_IMAGE_URL_KEY);
            editor.remove(AppSettings.CONDITIONS_LOCATION_NAME_KEY);
            editor.remove(AppSettings.CONDITIONS_LOW_TEMPERATURE_KEY);
            editor.remove(AppSettings.CONDITIONS_TEMPERATURE_FORMAT_KEY);
        }

        // commit blocks until the values are written; that is acceptable here because this runs on
        // the worker thread rather than the UI thread.
        editor.commit();
    }

    /**
     * Starts the shared stopwatch that the timer logs read, restores a saved ad and prepares the
     * location latch; in test mode it also picks the app id or sends the tester to login.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new stopwatch on each create, so every timer log measures from this launch.
        MobileLocalNews.STOPWATCH = new Stopwatch();
        MobileLocalNews.STOPWATCH.start();
        if (savedInstanceState != null) {
            mAppOpenAd = (Optional<AdagogoAd>) savedInstanceState.getSerializable(SS_AD);
        }
        mDetectedLocation = Optional.absent();
        mLatch = new CountDownLatch(1);

        if (MobileLocalNews.isInTestMode()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            Intent sourceIntent = getIntent();
            Bundle extras = sourceIntent.getExtras();
            String appId = null;
            if (extras != null) {
                // Push opens and timeout restarts carry no chosen app id, so the last one used is
                // read from preferences; otherwise the id comes from the app selection extra.
                if (extras.containsKey(PushIntentService.MLN_OPEN_URI_KEY)
                        || extras.containsKey(EXTRA_RESTARTING_FROM_TIMEOUT)) {
                    SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
                    appId = prefs.getString(TesterAppSelectionActivity.LAST_USED_APP_ID_KEY, null);
                } else {
                    appId = extras.getString(EXTRA_SELECTED_APP_ID);
                }
            }
            // Test mode cannot load without an app id; calling finish inside onCreate sends the
            // platform straight to onDestroy, so onStart and onResume never run and no loading
            // begins.
            if (appId == null) {
                // clear core image settings before going to the tester login
                CoreImageUtils.clearCoreImageSettings(this);
                Intent i = new Intent(this, TesterLoginActivity.class);
                startActivity(i);
                finish();
            } else {
                MobileLocalNews.setAppId(appId);
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Cancels any task still held; onPause normally clears it before this point.
        if (mLoadingTask != null) {
            mLoadingTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Called from the receiver after the last allowed failure: it asks ContentService to flush
     * cached data and shows a dialog offering wireless settings, exit or retry.
     */
    public void onLoadRemoteDataFailed(final String reason) {
        requestDataFlush();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mErrorDialog = new Dialog(LoadingActivity.this);
                mErrorDialog.setContentView(R.layout.loading_failed_dialog);
                mErrorDialog.setTitle(R.string.no_network_title);
                // The reason line stays hidden when no reason text is given.
                if (!Strings.isNullOrEmpty(reason)) {
                    TextView reasonTv = (TextView) mErrorDialog.findViewById(R.id.message_reason);
                    reasonTv.setText(getResources().getString(R.string.no_network_reason, reason));
                    reasonTv.setVisibility(View.VISIBLE);
                }

                Button settingsButton = (Button) mErrorDialog.findViewById(R.id.settingsButton);
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(i);
                    }
                });

                Button exitButton = (Button) mErrorDialog.findViewById(R.id.exit);
                exitButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        finish();
                        if (mErrorDialog != null) {
                            mErrorDialog.dismiss();
                        }
                        mErrorDialog = null;
                    }
                });

                Button retryButton = (Button) mErrorDialog.findViewById(R.id.retry);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry starts again from zero failures and reruns the whole chain from
                        // onBackgroundLoad, so the app open count rises once more.
                        loadingReceiver.resetFailures();
                        mLoadingTask = new LoadingManagerTask(LoadingActivity.this);
                        TaskUtils.execute(mLoadingTask);
                        if (mErrorDialog != null) {
                            mErrorDialog.dismiss();
                        }
                        mErrorDialog = null;
                    }
                });

                if(!isFinishing()) {
					mErrorDialog.show();
				}
            }
        });
    }

    /**
     * Runs on an executor thread after navigation arrives; it blocks there for up to three seconds
     * waiting for the ad, so the UI thread is never held by the wait.
     */
    private void onNavigationLoaded() {
        Log.d(TIMER_TAG, "onNavigationLoaded start: " + MobileLocalNews.STOPWATCH.elapsedMillis());
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setLoadingText(getString(R.string.navigation_loaded));
            }
        });

        try {
            // If the ad is not ready within three seconds or its request threw, the exception is
            // logged and mAppOpenAd keeps whatever it held; a null result sets it to absent.
            AdagogoAd ad = mAppOpenFuture.get(3, TimeUnit.SECONDS);
            mAppOpenAd = Optional.fromNullable(ad);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        Log.d(TIMER_TAG, "onNavigationLoaded end: " + MobileLocalNews.STOPWATCH.elapsedMillis());
        // Startup continues whether or not an ad was found.
        fadeLoadingView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling a running AsyncTask means onCancelled runs instead of onPostExecute, so a
        // pause before that point stops the chain before settings are requested.
        if (mLoadingTask != null) {
            mLoadingTask.cancel(true);
            mLoadingTask = null;
        }

        // Leaving the bus here stops location events from reaching the latch until the next
        // resume.
        getServicesBus().unregister(this);
    }

    /**
     * Each resume rebuilds the layout and restarts the loading chain from the beginning, since
     * onPause cancelled the previous task.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        MetricsDebug.reset();

        // mUsingSplash was set in onStart, which the lifecycle runs before every onResume.
        if (mUsingSplash) {
            InputStream is = CoreImageUtils.getSplashScreen(this);
            createSplashLoading(is);
        } else {
            createStandardLoading();
        }

        // Registered before the task starts; location events delivered from now until onPause can
        // release the latch the ad request waits on.
        getServicesBus().register(this);

        mLoadingTask = new LoadingManagerTask(LoadingActivity.this);
        TaskUtils.execute(mLoadingTask);

    }

    /**
     * Runs on an executor thread after the settings broadcast: it sets the app name, opens a new
     * session, starts or reuses the ad request, refreshes core images when settings changed, sets
     * up push, checks for an app update, and then asks for navigation unless the update dialog
     * will do so.
     */
    private void onSettingsLoaded(final boolean updated) {

        Log.d(TIMER_TAG, "settingsLoaded start: " + MobileLocalNews.STOPWATCH.elapsedMillis());

        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        // The app name is only changed when the settings store one under this key.
        String appName = prefs.getString("name", null);
        if (appName != null) {
            MobileLocalNews.setAppName(appName);
        }

        mSession = MLNSession.getNewInstance(this);
        mSession.recordScreenChange("Loading Screen");

        // An ad kept from saved state is wrapped in a finished future, so onNavigationLoaded reads
        // both cases the same way.
        if (mAppOpenAd.isPresent()) {
            mAppOpenFuture = Futures.immediateFuture(mAppOpenAd.get());
        } else {
            AppOpenAdCallable callable = new AppOpenAdCallable(this);
            ExecutorService execServ = getApplicationExecutor();
            mAppOpenFuture = execServ.submit(callable);
        }

        // This method runs on a worker thread, so the lifecycle event is posted from the UI thread
        // instead.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getServicesBus().post(LoadingLifecycleEvent.builder().step(
                        LoadingLifecycleEvent.Step.SETTINGS_FINISHED).build());
            }
        });

        // only update core images if settings were updated
        if (updated) {
            Log.d(TAG, "Updating core images");
            Intent updateIntent = new Intent("com.obdaro.android.mln.content.ACTION_UPDATE_CORE_IMAGES");
            updateIntent.setClass(this, ContentService.class);
            startService(updateIntent);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoadingText(getString(R.string.settings_loaded));
            }
        });

        // Push state is only touched when the Play services check passes.
        if (PushUtils.checkPlayServices(this)) {
            setupPushState(prefs);
        }

        final UpdateUtils.UpdateVersionInfo info = UpdateUtils.getUpdateStatus(this);
        // A null status counts as no update available.
        final boolean updateAvailable = info != null && UpdateUtils.UpdateStatus.UPDATE_AVAILABLE.equals(info.status);
        if (updateAvailable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAppUpdateAvailable(info);
                }
            });
        }

        Log.d(TIMER_TAG, "settingsLoaded end: " + MobileLocalNews.STOPWATCH.elapsedMillis());
        // Templates are invalidated before getInstance builds the default one below.
        ArticleTemplate.invalidateTemplates();
        // Set up our default article template, we don't need it back just yet
        ArticleTemplate.getInstance(this);
        if (!updateAvailable) { // else the update dialog's "Ignore" goes on
            updateNavigation();
        }
    }

    /**
     * Push is enabled only when the app allows push and the user opt-in status is 1; when the app
     * does not allow push, any stored registration id is removed. With push on, a missing or
     * expired id starts registration and a valid one is kept.
     */
    private void setupPushState(SharedPreferences prefs) {
        int userPushStatus = PushUtils.getOptInStatus(prefs);
        boolean enablePush = false;
        if (PushUtils.isPushEnabledForApp(prefs)) {
            enablePush = userPushStatus == 1;
        } else {
            PushUtils.removeRegistrationId(prefs);
        }

        if (enablePush) {
            Optional<PushRegistrationId> registrationId = PushUtils.getRegistrationId(prefs);
            // Check for existing pushRegistrationId
            if (!registrationId.isPresent()) {
                Log.d(TAG, "No existing registration id found, starting registration process");
                startRegistration(prefs);
            } else {
                if (PushUtils.isRegistrationIdExpired(registrationId.get(), prefs)) {
                    Log.d(TAG,
                            "Existing registration id found, but has been expired, starting registration process");
                    startRegistration(prefs);
                } else {
                    Log.d(TAG, "Existing registration id found: " + registrationId.get().getKey());
                    Log.d(TAG, "Skipping registration process");
                }
            }
        }
    }

    /**
     * Registration needs both a sender id and a registration URL from settings; if either is
     * missing or empty nothing happens. The callable is submitted and its result is not read here,
     * so startup does not wait for it.
     */
    private void startRegistration(SharedPreferences prefs) {
        String pushSenderId = prefs.getString(AppSettings.ANDROID_PUSH_PROJECT_ID, null);
        String pushHostUrl = prefs.getString(AppSettings.PUSH_REGISTRATION_URL, null);
        if (!Strings.isNullOrEmpty(pushSenderId) && !Strings.isNullOrEmpty(pushHostUrl)) {
            String appId = MobileLocalNews.getAppId();
            if (MobileLocalNews.isInTestMode()) {
                appId = "1042";
            }
            String pushAppId = PushUtils.getAppKey(appId);
            Callable<Optional<PushRegistrationId>> callable =
                    PushUtils.getRegistrationCallable(getApplicationContext(), prefs,
                            pushSenderId,
                            pushHostUrl,
                            pushAppId,
                            MobileLocalNews.getClock());
            ListeningExecutorService executorServ = getApplicationExecutor();
            executorServ.submit(callable);
        }
    }

    /**
     * Dismisses any error dialog left from before, picks the splash or standard layout for
     * onResume, flushes data on a version change, and registers the receiver that carries the load
     * chain forward.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
        }

        Log.d(TAG, "onStart");
        mUsingSplash = CoreImageUtils.shouldShowSplash(this);

        // detect version change request immediate wipe
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        // With no stored flag the default is compared, so a first run or cleared data counts as a
        // mismatch unless the version string equals that default.
        String dataVersion = prefs.getString(VERSION_DATA_FLAG, "Unset");
        String currentVersion = MobileLocalNews.getAppVersion();

        // Test mode flushes on every start, whatever the stored version.
        if (!dataVersion.equals(currentVersion) || MobileLocalNews.isInTestMode()) {
            onVersionMismatchDetected(prefs, currentVersion);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ContentService.ACTION_SETTINGS_UPDATED);
        filter.addAction(ContentService.ACTION_SETTINGS_UPDATE_FAILED);
        filter.addAction(ContentService.ACTION_NAVIGATION_UPDATED);
        filter.addAction(ContentService.ACTION_NAVIGATION_UPDATE_FAILED);
        // Registered only between onStart and onStop; settings and navigation results broadcast
        // outside that window are not heard.
        LocalBroadcastManager.getInstance(this).registerReceiver(loadingReceiver, filter);

    }

    /**
     * Stores the running version, removes the push registration id so setupPushState registers
     * afresh when push is on, and asks ContentService to flush cached data; the editor changes are
     * committed together at the end.
     */
    private void onVersionMismatchDetected(SharedPreferences prefs, String currentVersion) {
        Log.d(TAG, "Detected version change OR cleared data, flushing app state!");

        // store current app version
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(VERSION_DATA_FLAG, currentVersion);

        // clear push registration id
        MobileLocalNews applicationContext = (MobileLocalNews) getApplicationContext();
        PushUtils.removeRegistrationId(editor);

        // Force flush the data cache immediately
        requestDataFlush();

        editor.commit();
    }

    /**
     * Broadcasts arriving while stopped are lost; onStart registers again and the following
     * onResume restarts the chain.
     */
    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadingReceiver);
    }

    /**
     * Runs on the task's worker thread; the flush is a service request, so it returns without
     * waiting.
     */
    public void onTestModeLoad() {
        if (MobileLocalNews.isInTestMode()) {
            requestDataFlush();
        }
    }

    /**
     * Asks ContentService to flush its data cache; it only sends the request and does not wait for
     * the flush.
     */
    private void requestDataFlush() {
        Intent updateIntent = new Intent("com.obdaro.android.mln.content.ACTION_UPDATE_FLUSH_CACHE");
        updateIntent.setClass(this, ContentService.class);
        startService(updateIntent);
    }

    /**
     * Does nothing while the status text view is unset, as in splash mode when no standard layout
     * has been built.
     */
    private void setLoadingText(String text) {

        if (mLoadingStatusText != null) {
            mLoadingStatusText.setText(text);
        }

    }

    /**
     * Reveals the layout that onStart chose; the standard branch needs the views set by
     * createStandardLoading, while the splash branch checks the progress views for null because
     * the splash layout never sets them.
     */
    private void showLoadingView() {

        if (mUsingSplash) {
            mSplashImageView.setVisibility(View.VISIBLE);
            if (mLoadingProgressBar != null) {
                mLoadingProgressBar.setVisibility(View.GONE);
            }
            if (mLoadingStatusText != null) {
                mLoadingStatusText.setVisibility(View.GONE);
            }
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash_in);
            mSplashImageView.startAnimation(animation);
        } else {
            if (mSplashImageView != null) {
                mSplashImageView.setVisibility(View.GONE);
            }
            mLoadingProgressBar.setVisibility(View.VISIBLE);
            mLoadingStatusText.setVisibility(View.VISIBLE);

            mLoadingStatusText.setText(R.string.front_page_loading);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading_spinner_slideout);
            mLoadingLayout.startAnimation(animation);
        }
    }

    /**
     * Asks ContentService for navigation; the answer comes back as a broadcast handled by
     * ErrorTrackingReceiver.
     */
    private void updateNavigation() {
        Intent updateIntent = new Intent("com.obdaro.android.mln.content.ACTION_UPDATE_NAVIGATION");
        updateIntent.setClass(this, ContentService.class);
        startService(updateIntent);
        Log.d(TIMER_TAG, "updateNavigation requested: " + MobileLocalNews.STOPWATCH.elapsedMillis());
    }

    /**
     * The first request of the chain, sent from LoadingManagerTask; retries after a failure come
     * from the receiver instead and carry a delay extra.
     */
    private void updateSettings() {
        Intent updateIntent = new Intent("com.obdaro.android.mln.content.ACTION_UPDATE_SETTINGS");
        updateIntent.setClass(this, ContentService.class);
        startService(updateIntent);
        Log.d(TIMER_TAG, "Settings update requested: " + MobileLocalNews.STOPWATCH.elapsedMillis());
    }

    /**
     * Login succeeded, so startup goes straight to the app with the session created during the
     * settings load.
     */
    @Override
    public void onLoginSuccess() {
        MLNSession session = MLNSession.getExistingInstance(this);
        startAppActivity(session);
    }

    /**
     * Shows the same dialog layout as a load failure but with the paywall message; unlike that
     * dialog, cancelling this one also finishes the activity. Retry reruns the whole loading
     * chain, not just the login.
     */
    @Override
    public void onLoginFailed() {
        Log.w("LoadingActivity", "PressPass paywall Failed to login");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mErrorDialog = new Dialog(LoadingActivity.this);
                mErrorDialog.setContentView(R.layout.loading_failed_dialog);
                mErrorDialog.setTitle(R.string.failed_paywall_title);
                TextView reasonTv = (TextView) mErrorDialog.findViewById(R.id.message_reason);
                reasonTv.setText(R.string.failed_paywall);
                reasonTv.setVisibility(View.VISIBLE);

                Button settingsButton = (Button) mErrorDialog.findViewById(R.id.settingsButton);
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(i);
                    }
                });

                Button exitButton = (Button) mErrorDialog.findViewById(R.id.exit);
                exitButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        finish();
                        if (mErrorDialog != null) {
                            mErrorDialog.dismiss();
                        }
                        mErrorDialog = null;
                    }
                });

                Button retryButton = (Button) mErrorDialog.findViewById(R.id.retry);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadingReceiver.resetFailures();
                        mLoadingTask = new LoadingManagerTask(LoadingActivity.this);
                        TaskUtils.execute(mLoadingTask);
                        if (mErrorDialog != null) {
                            mErrorDialog.dismiss();
                        }
                        mErrorDialog = null;
                    }

                });

                mErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                        if (mErrorDialog != null) {
                            mErrorDialog.dismiss();
                        }
                        mErrorDialog = null;
                    }

                });

                if (!isFinishing()) {
                    mErrorDialog.show();
                }
            }
        });
    }

    /**
     * Otto subscriber, live between onResume and onPause. An absent location is stored but does
     * not release the latch, and a later absent event replaces an earlier location.
     */
    @Subscribe
    public void onLocationUpdateReceived(LocationUpdatedEvent event) {
        mDetectedLocation = event.getLocation();
        if (mDetectedLocation.isPresent()) {
            mLatch.countDown();
        }
    }

    /**
     * Static with a weak reference, so a running task does not keep a destroyed activity alive; if
     * the activity is already gone, both steps do nothing.
     */
    private static class LoadingManagerTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<LoadingActivity> wActivity = null;

        public LoadingManagerTask(LoadingActivity activity) {
            this.wActivity = new WeakReference<LoadingActivity>(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            LoadingActivity activity = wActivity.get();
            if (activity != null) {
                activity.onBackgroundLoad();

                if (MobileLocalNews.isInTestMode()) {
                    Log.d(TAG, "LoadingManagerTask onTestMode");
                    activity.onTestModeLoad();
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread only if the task was not cancelled, and its one job is to request
         * settings.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            LoadingActivity activity = wActivity.get();
            if (activity != null) {
                Log.d(TAG, "LoadingManagerTask updateSettings");
                activity.updateSettings();
            }

        }
    }

    /**
     * Inner class so it can call the activity's load steps; one instance lives as long as the
     * activity, and its failure count is shared by settings and navigation failures.
     */
    public class ErrorTrackingReceiver extends BroadcastReceiver {

        private int failures = 0;

        @Override
        public void onReceive(final Context context, Intent i) {
            Log.d(TAG, "onReceive: " + i.getAction());
            if (ContentService.ACTION_SETTINGS_UPDATED.equals(i.getAction())) {
                // A missing extra counts as updated, so core images are refreshed in that case.
                final boolean updated =
                        i.getBooleanExtra(ContentService.EXTRA_WAS_UPDATED, true);

                // onReceive runs on the main thread, so the settings step is moved to the
                // executor; onSettingsLoaded posts its UI work back itself.
                getApplicationExecutor().submit(new Runnable() {

                    @Override
                    public void run() {
                        onSettingsLoaded(updated);
                    }
                });
            } else if (ContentService.ACTION_SETTINGS_UPDATE_FAILED.equals(i.getAction())) {
                // Settings and navigation failures add to the same count, so two of each also
                // reach the limit of four.
                failures++;

                if (failures < MAX_FAILURES) {
                    // Retry:
                    Intent updateIntent = new Intent("com.obdaro.android.mln.content.ACTION_UPDATE_SETTINGS");
                    updateIntent.setClass(context, ContentService.class);
                    // The delay is read after incrementing: failure 1 waits 500, failure 2 waits
                    // 1500, failure 3 waits 5000, and failure 4 goes to the dialog instead.
                    updateIntent.putExtra("com.obdaro.android.mln.content.RETRY_DELAY", ERROR_RETRY_WAITS[failures]);
                    context.startService(updateIntent);
                } else {
                    onLoadRemoteDataFailed(context.getString(R.string.no_settings));
                }
            } else if (ContentService.ACTION_NAVIGATION_UPDATED.equals(i.getAction())) {
                // Moved to the executor because onNavigationLoaded blocks for up to three seconds
                // on the ad future.
                getApplicationExecutor().submit(new Runnable() {
                    @Override
                    public void run() {
                        onNavigationLoaded();
                    }
                });
            } else if (ContentService.ACTION_NAVIGATION_UPDATE_FAILED.equals(i.getAction())) {
                failures++;

                if (failures < MAX_FAILURES) {
                    Intent updateIntent = new Intent("com.obdaro.android.mln.content.ACTION_UPDATE_NAVIGATION");
                    updateIntent.setClass(context, ContentService.class);
                    updateIntent.putExtra("com.obdaro.android.mln.content.RETRY_DELAY",
                            ERROR_RETRY_WAITS[failures]);
                    context.startService(updateIntent);
                } else {
                    onLoadRemoteDataFailed(context.getString(R.string.no_navigation));
                }
            }
        }

        /**
         * Called before each dialog retry so the new attempt gets the full number of tries.
         */
        public void resetFailures() {
            failures = 0;
        }
    }

    /**
     * Fetches the app-open ad on an executor thread; it returns null when the activity is gone,
     * app-open ads are disabled, nothing is filled or the request throws, and onNavigationLoaded
     * turns a null into absent.
     */
    private static class AppOpenAdCallable implements Callable<AdagogoAd> {

        private WeakReference<LoadingActivity> wActivity;

        public AppOpenAdCallable(LoadingActivity activity) {
            wActivity = new WeakReference<LoadingActivity>(activity);
        }

        @Override
        public AdagogoAd call() throws Exception {
            AdagogoAd ad = null;
            Log.d(TIMER_TAG, "ad call start: " + MobileLocalNews.STOPWATCH.elapsedMillis());
            LoadingActivity activity = wActivity.get();
            if (activity != null) {
                Map<String, String> advice = new HashMap<>();
                advice.put("catId", "0");
                advice.put("feedId", "0");
                AdNetworkFillOption option = AppSettings.getAdOption(activity);
                if (option.enableAppOpenAds()) {
                    try {
                        Location loc = null;
                        try {
                            // Waits at most one second for a location; after a timeout the held
                            // location is still read, which may give null, and if the wait is
                            // interrupted loc stays null.
                            activity.mLatch.await(1000, TimeUnit.MILLISECONDS);
                            loc = activity.mDetectedLocation.orNull();
                        } catch (Exception ignored) {
                        }

                        AdagogoAdRequest request = AdagogoAdRequest.createRequest(AdagogoAdType.MOBILE_OPEN, advice, loc);
                        AdagogoAdResponse response = request.getResponse(activity);
                        if (response.wasFilled()) {
                            List<AdagogoAd> ads = response.getAds();
                            if (ads != null) {
                                // Only the first ad of a filled response is used; a null or empty
                                // list gives no ad.
                                ad = Iterables.getFirst(ads, null);
                            }
                        }
                    } catch (Throwable t) {
                        // Any error thrown inside the request block is logged and the call returns
                        // null, so the future completes normally instead of failing.
                        t.printStackTrace();
                    }
                }
                Log.d(TIMER_TAG, "ad call end: " + MobileLocalNews.STOPWATCH.elapsedMillis());
            }
            return ad;
        }
    }
}
