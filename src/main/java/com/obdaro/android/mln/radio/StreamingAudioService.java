/*
 * Runs background playback of a list of streaming audio entries through a
 * StreamingAudioController, driven by start and stop intents and by bound clients. A bind count,
 * guarded by synchronized(this), decides what happens when the last client leaves: if playback is
 * not stopped, an ongoing foreground notification with play/pause and close buttons is shown, its
 * artwork loaded asynchronously. Otherwise the service stops at once or after a ten-minute idle
 * watchdog posted on a Handler. Controller callbacks refresh that notification. Audibility changes
 * acquire or release a wifi lock and a receiver that pauses playback when audio becomes noisy.
 */
package com.obdaro.android.mln.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.frontpage.LoadingActivity;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.annotation.Nonnull;

public class StreamingAudioService extends Service
        implements StreamingAudioController.OnMediaAudibleListener, StreamingAudioController.OnStateChangedListener {

    /**
     * TAG also prefixes the action, extra and lock strings, so they are scoped to this class.
     */
    private static final String TAG = StreamingAudioService.class.getSimpleName();
    public static final String WIFI_LOCK_TAG = TAG + ".wifilock";

    /**
     * Actions handled by onStartCommand; the notification's play and close buttons send these same
     * actions back to the service.
     */
    public static final String ACTION_START = TAG + ".action.START";
    public static final String ACTION_STOP = TAG + ".action.STOP";

    /**
     * Keys for a parcelable list of PlayableAudioEntry and the int index to start at; a missing
     * index is read as -1.
     */
    public static final String EXTRA_PLAYABLES = TAG + ".EXTRA_PLAYABLES";
    public static final String EXTRA_PLAY_INDEX = TAG + ".EXTRA_PLAY_INDEX";

    /**
     * 1000 * 60 * 10 = 600000 ms.
     */
    private static final int SERVICE_IDLE_TIMEOUT = 1000 * 60 * 10; // Wait 10 minutes after a full-stop, if no clients bind then.
    /**
     * The same id is used for startForeground and every notify call, so updates replace one
     * notification rather than adding new ones.
     */
    private static final int NOTIFICATION_CODE = 42134223;
    /**
     * Base request code; the play and close pending intents use +1 and +2 so the three
     * PendingIntents stay distinct.
     */
    private static final int PI_REQUEST_CODE = 42134213;

    /**
     * Notification artwork is scaled exactly, decoded as RGB_565, cached in memory and on disc,
     * and falls back to the play drawable on failure.
     */
    private static final DisplayImageOptions mDefaultImageOptions = new DisplayImageOptions.Builder().imageScaleType(
            ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).showImageOnFail(R.drawable.notification_play)
            .cacheInMemory(true).cacheOnDisc(true).resetViewBeforeLoading(true).build();

    private WifiManager.WifiLock mWifiLock;
    /**
     * Pending idle-stop runnable, or null when none is posted; startServiceTimeoutWatchdog
     * requires it to be null.
     */
    private Runnable mWatchdog = null;
    /**
     * Non-null only between initializeNotification and clearNotification, so it doubles as the
     * flag for whether the notification is showing.
     */
    private Notification mNotification = null;
    private NotificationManager mNotificationManager = null;
    private RemoteViews mNotificationRemoteView = null;
    private Bitmap mAppIcon = null;
    private Handler mHandler;

    private NoisyAudioStreamReciever mNoisyListener = null;

    /**
     * Created lazily and then reused, so registerReceiver and unregisterReceiver see the same
     * instance; it must not run before onCreate has set audioController.
     */
    private NoisyAudioStreamReciever getNoisyListener() {
        if (mNoisyListener == null) {
            mNoisyListener = new NoisyAudioStreamReciever(audioController);
        }
        return mNoisyListener;
    }

    private IntentFilter mNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private StreamingAudioController audioController;

    private AudioBinder mBinder = new AudioBinder();

    @Override
    public void onCreate() {
        Log.i(TAG, "Creating Audio service");
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is passed twice to the controller and then also registered as its state
        // listener, so it receives both audibility and state callbacks.
        audioController = new StreamingAudioController(this, this);
        audioController.registerOnStateChangedListener(this);
        // One full-mode wifi lock is created per service instance and toggled by getLocks and
        // releaseLocks.
        mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL,
                WIFI_LOCK_TAG);
        // The Handler is bound to the thread running onCreate, so the watchdog runnable runs there
        // too.
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service is ending, tearing down StreamingAudioController");
        // Runs before the controller is nulled, and also cancels any pending watchdog so it cannot
        // fire after teardown.
        clearNotification();
        audioController.teardown();
        audioController = null;
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        mWifiLock = null;
        mHandler = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, String.format("SRS start command called! intent=%s flags=%s startid=%s",
                intent, flags, startId));
        if (intent != null) {
            String action = intent.getAction();
            final Bundle extras = intent.getExtras();
            // A pending idle stop is cancelled first so the watchdog cannot end the service once
            // playback is requested again.
            if (ACTION_START.equals(action)) {
                cancelServiceTimeoutWatchdog();
                List<PlayableAudioEntry> playables = null;
                int index = -1;
                if (extras != null) {
                    playables = extras.getParcelableArrayList(EXTRA_PLAYABLES);
                    index = extras.getInt(EXTRA_PLAY_INDEX, -1);
                }

                // Three cases: no list and no index toggles play/pause, as the notification play
                // button does; no list with an index plays that entry of the current list; a list
                // replaces the streams and starts at index, which may still be -1.
                if (playables == null) {
                    // Assume we're playing from the same list, play something new if needed
                    if (index == -1) {
                        audioController.togglePlayPause();
                    } else {
                        audioController.playStreamAt(index);
                    }
                } else {
                    audioController.playStreams(playables, index);
                }
            } else if (ACTION_STOP.equals(action)) {
                Log.i(TAG, "Stop was issued... close down the audio service");
                // Explicitly stop the audio controller and clear
                // the notification.  We'll start a watchdog to kill
                // the service later if we need to.
                audioController.stop();
                clearNotification();

                // The bind count is read under the same lock as the bind callbacks;
                // clearNotification above has just cancelled any watchdog, so starting a new one
                // passes its check.
                synchronized (this) {
                    // If there isn't a bound client, start the watchdog
                    if (mBindCount == 0) {
                        startServiceTimeoutWatchdog();
                    }
                }
            }
        }

        // START_STICKY lets the system restart the service after it is killed; a restart delivers
        // a null intent, which the null check above ignores.
        return START_STICKY;
    }

    /**
     * Number of currently bound clients, changed only inside synchronized(this) in onBind,
     * onRebind and onUnbind.
     */
    private int mBindCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        synchronized (this) {
            mBindCount++;
            Log.d(TAG, "Service is bound, count is now " + Integer.toString(mBindCount));
            // While any client is bound, the notification is removed and the service leaves the
            // foreground.
            clearNotification();
        }
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        synchronized (this) {
            mBindCount++;
            Log.d(TAG, "Service is rebound, count is now " + Integer.toString(mBindCount));
            clearNotification();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        synchronized (this) {
            // When the last client leaves: if playback is not stopped, the notification is shown;
            // if stopped and the controller is unused, the service stops now; if stopped but not
            // unused, the idle watchdog decides later.
            mBindCount--;

            Log.d(TAG, "Service unbound, count is now " + Integer.toString(mBindCount));

            if (mBindCount == 0) {
                if (!audioController.isStopped()) {
                    initializeNotification();
                } else {
                    // If we are no longer in use, stop the service.
                    if (audioController.isUnused()) {
                        Log.i(TAG,
                                "Stopping service: there are no bound clients and StreamingAudioController is " +
                                        audioController.getState());
                        stopSelf();
                    } else {
                        startServiceTimeoutWatchdog();
                    }
                }
            }

            // Returning true makes the system call onRebind for later binds, which is why onRebind
            // also increments the count.
            return true;
        }
    }

    /**
     * Pairs with releaseLocks; checkState throws IllegalStateException if the lock is already
     * held, so audible and inaudible callbacks must alternate.
     */
    private void getLocks() {
        Preconditions.checkState(!mWifiLock.isHeld(),
                "Getting wifilock while its already held, possibly leaking wifilocks");
        Log.i(TAG, "Getting wifilock");
        mWifiLock.acquire();
        registerReceiver(getNoisyListener(), mNoisyIntentFilter);
    }

    private void releaseLocks() {
        Preconditions
                .checkState(mWifiLock.isHeld(), "Attempting to release a wake lock that wasn't currently held");
        Log.i(TAG, "Releasing wifilock");
        mWifiLock.release();
        unregisterReceiver(getNoisyListener());
    }

    @Override
    public void onAudioFocusChanged(boolean isAudible) {
        Log.d(TAG, String.format("Audio focused changed: isAudible=%b, audio controller state = %s",
                isAudible, audioController.getState()));

        // Audible acquires the wifi lock and noisy receiver, inaudible releases both.
        if (isAudible) {
            getLocks();
        } else {
            releaseLocks();
        }
    }

    /**
     * Builds the notification only once while none exists; repeat calls do nothing, and the build
     * ends by putting the service in the foreground with it.
     */
    private void initializeNotification() {
        if (mNotification == null) {
            mNotificationRemoteView = new RemoteViews(getPackageName(), R.layout.audio_notification_layout);

            // Tapping the notification body opens LoadingActivity as a launcher MAIN intent.
            Intent notificationIntent = new Intent(this, LoadingActivity.class);
            notificationIntent.setAction("android.intent.action.MAIN");
            notificationIntent.addCategory("android.intent.category.LAUNCHER");

            PendingIntent contentIntent = PendingIntent.getActivity(this, PI_REQUEST_CODE, notificationIntent, 0);

            // Sends ACTION_START with no extras, which onStartCommand treats as a play/pause
            // toggle.
            Intent playIntent = new Intent(this, StreamingAudioService.class);
            playIntent.setAction(ACTION_START);
            PendingIntent playPendingIntent = PendingIntent.getService(this, PI_REQUEST_CODE + 1, playIntent, 0);

            Intent closeIntent = new Intent(this, StreamingAudioService.class);
            closeIntent.setAction(ACTION_STOP);
            PendingIntent closePendingIntent = PendingIntent.getService(this, PI_REQUEST_CODE + 2, closeIntent, 0);

            mNotificationRemoteView.setOnClickPendingIntent(R.id.playButton, playPendingIntent);
            mNotificationRemoteView.setOnClickPendingIntent(R.id.closeButton, closePendingIntent);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.status_icon)
                    .setContent(mNotificationRemoteView)
                    .setContentIntent(contentIntent);
            mNotification = builder.build();

            // Fills in artwork, title and button state before startForeground so the first
            // notification shown is already populated.
            updateNotification();

            startForeground(NOTIFICATION_CODE, mNotification);
        }
    }

    private void updateNotification() {
        // Requires a current stream; checkNotNull throws NullPointerException when the controller
        // has none.
        PlayableAudioEntry current = Preconditions.checkNotNull(audioController.getCurrentStream());

        ImageSize imageSearchSize = new ImageSize(128, 128);
        if (!Strings.isNullOrEmpty(current.imageUrl)) {
            ImageLoader imgLoader = ImageLoader.getInstance();
            // Loading is asynchronous; NotificationImageListener sets the bitmap later and reposts
            // the notification.
            imgLoader.loadImage(current.imageUrl, imageSearchSize, mDefaultImageOptions, new NotificationImageListener());
        } else {
            // Set to the application icon
            mNotificationRemoteView.setImageViewBitmap(R.id.stationImage, getApplicationIcon());
        }

        // The title view is hidden when the title is null or empty.
        if (!Strings.isNullOrEmpty(current.title)) {
            mNotificationRemoteView.setTextViewText(R.id.titleText, current.title);
            mNotificationRemoteView.setViewVisibility(R.id.titleText, View.VISIBLE);
        } else {
            mNotificationRemoteView.setViewVisibility(R.id.titleText, View.GONE);
        }

        // The button shows pause while playing and play in every other state.
        if (audioController.isPlaying()) {
            mNotificationRemoteView.setImageViewResource(R.id.playButton, R.drawable.notification_pause);
        } else {
            mNotificationRemoteView.setImageViewResource(R.id.playButton, R.drawable.notification_play);
        }
    }

    /**
     * Does nothing unless the notification is showing, so controller callbacks while a client is
     * bound change nothing visible.
     */
    private void sendNotification() {
        if (mNotification != null) {
            updateNotification();
            mNotificationManager.notify(NOTIFICATION_CODE, mNotification);
        }
    }

    private void clearNotification() {
        if (mNotification != null) {
            // stopForeground(true) also removes the notification from the status bar.
            stopForeground(true);
            mNotification = null;
        }
        // Binding, rebinding and ACTION_STOP all reach this, so each of them cancels a pending
        // idle stop.
        cancelServiceTimeoutWatchdog();
    }

    private void cancelServiceTimeoutWatchdog() {
        if (mWatchdog != null) {
            Log.d(TAG, "Clearing ServiceTimeout Watchdog");
            mHandler.removeCallbacks(mWatchdog);
            mWatchdog = null;
        }
    }

    @Nonnull
    private Bitmap getApplicationIcon() {
        // A BitmapDrawable icon returns its own bitmap directly; any other drawable is drawn into
        // a new RGB_565 bitmap of its intrinsic size, for example 48 by 48, which is kept in
        // mAppIcon.
        if (mAppIcon == null) {
            Drawable res = null;
            try {
                res = getPackageManager().getApplicationIcon(getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                // Logs the lookup failure; the checkNotNull below then throws NullPointerException
                // with its message.
                Log.wtf(TAG, "PackageManager was unable to find us as an installed application");
            }
            Preconditions.checkNotNull(res, "Unable to find app icon");
            if (res instanceof BitmapDrawable) {
                return ((BitmapDrawable) res).getBitmap();
            } else {
                // Okay, have to copy out to a bitmap
                mAppIcon = Bitmap.createBitmap(res.getIntrinsicWidth(), res.getIntrinsicHeight(),
                        Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(mAppIcon);
                res.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                res.draw(canvas);
            }
        }
        return mAppIcon;
    }

    private void startServiceTimeoutWatchdog() {
        // Only one watchdog may be pending; a second start throws IllegalStateException.
        Preconditions.checkState(mWatchdog == null,
                "Attempting to start the StreamingAudioService watchdog timer when one already exists");
        Log.d(TAG, "Service may no longer be needed, start service idle watchdog");
        mWatchdog = new Runnable() {
            @Override
            public void run() {
                fireServiceTimeoutWatchdog();
            }
        };
        mHandler.postDelayed(mWatchdog, SERVICE_IDLE_TIMEOUT);
    }

    private void fireServiceTimeoutWatchdog() {
        synchronized (this) {
            // On firing, the service must be idle, with no bound client and the controller
            // stopped; otherwise checkState throws instead of stopping.
            Preconditions.checkState(mBindCount == 0 && audioController.isStopped(), String.format(
                    "ServiceTimeoutWatchdog fired but we aren't idle: mBindCount=%d audioController state=%s",
                    mBindCount, audioController.getState()));
        }
        Log.i(TAG, "ServiceTimeoutWatchdog fired.  Time to stop the service due to inactivity");
        stopSelf();
    }

    @Override
    public void onLoading() {
        sendNotification();
    }

    @Override
    public void onBuffering() {

    }

    @Override
    public void onPlaying() {
        sendNotification();
    }

    @Override
    public void onStopped() {
        sendNotification();
    }

    @Override
    public void onNewStreams() {

    }

    /**
     * Holds the controller only weakly, so the registered receiver does not keep it alive.
     */
    private static class NoisyAudioStreamReciever extends BroadcastReceiver {
        final WeakReference<StreamingAudioController> wAudioController;

        public NoisyAudioStreamReciever(StreamingAudioController controller) {
            wAudioController = new WeakReference<StreamingAudioController>(controller);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            StreamingAudioController controller = wAudioController.get();
            if (controller != null) {
                // Pauses through the toggle only while playing, so a noisy event never starts
                // playback.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    if (controller.isPlaying()) {
                        controller.togglePlayPause();
                    }
                }
            }
        }
    }

    private class NotificationImageListener implements ImageLoadingListener {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // NO-OP
        }

        /**
         * On failure the application icon is shown instead of station artwork.
         */
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Set to the application icon
            mNotificationRemoteView.setImageViewBitmap(R.id.stationImage, getApplicationIcon());
            // The notification may have been cleared while the image loaded; the remote view is
            // still updated, but nothing is posted.
            if (mNotification != null) {
                mNotificationManager.notify(NOTIFICATION_CODE, mNotification);
            } else {
                Log.w(TAG, "ImageLoader for notification completed but the notification was cleared");
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            mNotificationRemoteView.setImageViewBitmap(R.id.stationImage, loadedImage);
            if (mNotification != null) {
                mNotificationManager.notify(NOTIFICATION_CODE, mNotification);
            } else {
                Log.w(TAG, "ImageLoader for notification completed but the notification was cleared");
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            // NO-OP
        }
    }

    /**
     * Gives bound clients the controller itself rather than the service instance.
     */
    public class AudioBinder extends Binder {
        public StreamingAudioController getService() {
            return audioController;
        }
    }
}
