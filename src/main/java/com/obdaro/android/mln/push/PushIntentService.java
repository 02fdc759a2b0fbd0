/*
 * Turns a GCM intent into a status-bar notification and a content refresh. onHandleIntent runs on
 * the IntentService worker thread: it sets up the shared image loader if needed, filters by GCM
 * message type, builds a PushMessage from the "message" and "attrs" extras and passes it to
 * prepareAndSendNotification. That method checks the title and version range and fetches an
 * optional large icon through CachingImageLoader, which posts the download to the main-thread
 * Handler and blocks the worker on a latch. It then allows sound based on a timestamp kept in
 * shared preferences, and sendNotification posts under one fixed id. A runnable posted to the same
 * Handler then asks the ContentWarden to refresh the push category's first subcategory.
 */
package com.obdaro.android.mln.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.content.warden.ContentWarden;
import com.obdaro.android.mln.frontpage.LoadingActivity;
import com.obdaro.android.tools.data.DataUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This {@link android.app.IntentService} does the actual handling of GCM notifications
 */
public class PushIntentService extends IntentService {
    /**
     * TAG is the simple class name, so each key below has the form "PushIntentService.IsPush" and
     * lands in the launched intent's extras or in shared preferences.
     */
    public static final String TAG = PushIntentService.class.getSimpleName();
    public static final String PUSH_EXTRA_KEY = TAG + ".IsPush";
    public static final String MLN_OPEN_URI_KEY = TAG + ".MlnOpenUri";
    public static final String MLN_PUSH_TITLE_KEY = TAG + ".MlnPushTitle";
    public static final String PUSH_ENABLED_FOR_APP_KEY = TAG + ".PushEnabledForApp";
    public static final String PUSH_CAT_ID_EXTRA_KEY = TAG + ".CatId";
    /**
     * Preference key for the wall-clock time in ms of the last non-silent notification.
     */
    public static final String LAST_PUSH_SOUND = TAG + ".LAST_PUSH_SOUND";
    /**
     * Minimum gap in ms between audible notifications; a push 12000 ms after the last loud one
     * gives 12000 < 30000 and is posted silent.
     */
    public static final long LAST_PUSH_SOUND_MIN_DELAY = 30000L;
    /**
     * Fixed id, so each new notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Icon decoding options: EXACTLY scales to the requested 128x128 target, and RGB_565 uses two
     * bytes per pixel without alpha.
     */
    private static final DisplayImageOptions mDefaultDisplayOptions
            = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    /**
     * Extra names of the GCM payload: MESSAGE holds the content, ATTRIBUTES the attributes, both
     * passed to PushMessage.
     */
    private static final String ATTRIBUTES = "attrs";
    private static final String MESSAGE = "message";
    /**
     * Fetched lazily on the first sendNotification and reused afterwards.
     */
    private NotificationManager mNotificationManager;
    /**
     * Built in the field initialiser, so it binds to the Looper of the thread constructing the
     * service, the main thread; the image request and the content refresh both run there, not on
     * the worker.
     */
    private Handler mHandler = new Handler();

    public PushIntentService() {
        super("PushIntentService");
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( this );

        // ImageLoader is a process-wide singleton; init runs only when it is not yet set up, so an
        // existing configuration is kept.
        ImageLoader mImageLoader = ImageLoader.getInstance();
        if ( !mImageLoader.isInited() ) {
            // Two download threads, LIFO order so the newest request is served first, and
            // hash-based disk cache file names.
            ImageLoaderConfiguration config =
                    new ImageLoaderConfiguration.Builder( getApplicationContext() )
                            .threadPoolSize( 2 )
                            .writeDebugLogs().threadPriority( 4 ).discCacheFileNameGenerator
                            ( new HashCodeFileNameGenerator() ).imageDownloader( new
                            BaseImageDownloader( this ) ).tasksProcessingOrder( QueueProcessingType.LIFO )
                            .defaultDisplayImageOptions( DisplayImageOptions.createSimple() ).build();
            mImageLoader.init( config );
        }

        // Only MESSAGE_TYPE_MESSAGE leads to a notification; send errors and deleted-message
        // notices are logged and dropped.
        String messageType = gcm.getMessageType( intent );

        // An intent with no extras skips all handling but still reaches the wake-lock release at
        // the end.
        if ( !extras.isEmpty() ) {
            if ( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals( messageType ) ) {
                Log.w( TAG, "Received a push with a message type of error. Ignoring. Extras: " + extras );
            }
            else if ( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals( messageType ) ) {
                Log.w( TAG, "Received a push with a message type of deleted. Ignoring. " +
                           "Extras: " + extras );
            }
            else if ( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals( messageType ) ) {

                String pushContent = extras.getString( MESSAGE );
                String pushAttributes = extras.getString( ATTRIBUTES );
                Log.d( TAG, "Push Content: " + pushContent );
                Log.d( TAG, "Push Attributes: " + pushAttributes );

                // An exception while building the PushMessage or preparing the notification is
                // logged with the raw content here, and the refresh below is then never scheduled.
                try {
                    final PushMessage pushMessage = new PushMessage( pushContent, pushAttributes );
                    prepareAndSendNotification( pushMessage );

                    // Posted only after the notification call returns, which can hold this worker
                    // up to 10 seconds while the icon loads.
                    mHandler.post( new Runnable() {
                        @Override
                        public void run() {
                            // The application context is cast to MobileLocalNews to reach its
                            // ContentWarden; a null warden skips the refresh.
                            MobileLocalNews app = ((MobileLocalNews) getApplicationContext());
                            final ContentWarden warden = app.getContentWarden();
                            if ( warden != null ) {
                                // find out what the push category is using (type 5 is the push category)
                                final ListenableFuture<Optional<Category>> fCat =
                                        warden.getCategoryByType( 5 );

                                // An absent category, an empty subcategory list or a failed lookup
                                // all leave content unrefreshed, with nothing logged.
                                Futures.addCallback( fCat, new FutureCallback<Optional<Category>>() {
                                    @Override
                                    public void onSuccess(Optional<Category> oCat) {
                                        if ( oCat.isPresent() ) {
                                            Category cat = oCat.get();
                                            // request a refresh of the first listed subcat
                                            List<Subcategory> subcats = cat.getSubcategories();
                                            // Only subcategory 0 is refreshed, even when the push
                                            // category has several.
                                            if(subcats.size()>0) {
                                                final Subcategory pushSub = subcats.get(0);
                                                warden.requestSubcategoryUpdate(pushSub);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable t) {
                                        // NOOP
                                    }
                                });
                            }
                        }
                    } );
                }
                catch ( Exception e ) {
                    Log.w( TAG, "Could not parse push message: " + pushContent );
                    e.printStackTrace();
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        PushReceiver.completeWakefulIntent( intent );
    }

    /**
     * Nothing is shown when shouldDisplay rejects the title or version range. The call blocks
     * while the icon loads; on the main thread the posted icon request could not run until the
     * wait ended, so it would time out after 10 seconds and post without an icon.
     */
    public void prepareAndSendNotification( final PushMessage message ) {
        PushMessage.Content msg = message.getContent();
        PushMessage.Attributes attributes = message.getAttributes();
        String title = msg.getTitle();

        String minVersion = attributes.getMinVersion();
        String maxVersion = attributes.getMaxVersion();

        if ( shouldDisplay( title, minVersion, maxVersion ) ) {
            // Make notification
            String imageUrl = msg.getImageUrl();
            // Starts absent, so a missing URL, a timeout or a failed load all give a notification
            // without a large icon.
            Optional<Bitmap> oBitmap = Optional.absent();
            if ( !Strings.isNullOrEmpty( imageUrl ) ) {
                CachingImageLoader loader = new CachingImageLoader( mHandler, imageUrl );
                try {
                    // Waits at most 10 seconds; any exception is printed and the notification goes
                    // out without the icon.
                    oBitmap = loader.load( 10, TimeUnit.SECONDS );
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }

            boolean silent = false;

            SharedPreferences prefs = MobileLocalNews.getSharedPreferences( getApplicationContext() );
            // The default 0 makes the first push measure against the epoch, a gap far above 30000
            // ms, so it may sound.
            long lastPushSoundEpoch = prefs.getLong( LAST_PUSH_SOUND, 0 );
            long now = System.currentTimeMillis();
            long timeSinceLastSound = now - lastPushSoundEpoch;

            Log.d( TAG, "Time since last sound: " + timeSinceLastSound + "ms" );

            // Silent when the push has no sound attribute or when under 30000 ms have passed since
            // the last audible one; the attribute's value is only tested for emptiness.
            if (
                    Strings.isNullOrEmpty( attributes.getSound() )
                    ||
                    (
                            timeSinceLastSound < LAST_PUSH_SOUND_MIN_DELAY
                    )
                    ) {
                silent = true;
            }

            Log.d( TAG, "Is silent? " + silent );

            // An empty url attribute means no deep link; otherwise MlnUri.parse decides, and an
            // absent result also leaves the tap without a target URI.
            Optional<MlnUri> oMlnUri = Strings.isNullOrEmpty( attributes.getUrl() )
                    ? Optional.<MlnUri>absent() : MlnUri.parse( attributes.getUrl() );

            sendNotification( title, oBitmap, oMlnUri, silent );

        }
    }

    /**
     * Needs a non-empty title; a non-empty minVersion must compare at or below 0 and a non-empty
     * maxVersion at or above 0 against the current app version, so an empty bound is open.
     */
    private boolean shouldDisplay( String title, String minVersion, String maxVersion ) {
        return !Strings.isNullOrEmpty( title )
                && ( Strings.isNullOrEmpty( minVersion ) ||
                        DataUtils.compareToCurrentAppVersion( minVersion ) <= 0 )
                && ( Strings.isNullOrEmpty( maxVersion ) ||
                        DataUtils.compareToCurrentAppVersion( maxVersion ) >= 0 );
    }

    // Put the message into a notification and post it.
    private void sendNotification( String msg,
                                   Optional<Bitmap> oBitmap,
                                   Optional<MlnUri> oMlnUri,
                                   boolean silent ) {
        if ( mNotificationManager == null ) {
            mNotificationManager = (NotificationManager)
                    getSystemService( Context.NOTIFICATION_SERVICE );
        }

        // A tap always opens LoadingActivity with PUSH_EXTRA_KEY set; the URI and title extras are
        // added only when a deep link was parsed.
        Intent intentWithExtras = new Intent( this, LoadingActivity.class );

        intentWithExtras.putExtra( PUSH_EXTRA_KEY, true );

        if ( oMlnUri.isPresent() ) {
            Log.d( TAG, "PushIntentService > " + oMlnUri.get() );
            intentWithExtras.putExtra( MLN_OPEN_URI_KEY, oMlnUri.get() );
            intentWithExtras.putExtra( MLN_PUSH_TITLE_KEY, msg );
        }

        // Request code 0 with FLAG_CANCEL_CURRENT discards any earlier pending intent for this
        // activity, so a tap carries this push's extras, not the previous one's.
        PendingIntent contentIntent = PendingIntent.getActivity( this, 0,
                intentWithExtras, PendingIntent.FLAG_CANCEL_CURRENT );

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder( this )
                        .setContentTitle( MobileLocalNews.getAppName() )
                        .setContentText( msg )
                        .setTicker( msg )
                        .setAutoCancel( true )
                        .setSmallIcon( R.drawable.icon );

        // With an icon, BigTextStyle is also applied so long text can expand; without one the
        // plain text line is used.
        if ( oBitmap.isPresent() ) {
            notificationBuilder.setLargeIcon( oBitmap.get() )
                    .setStyle( new NotificationCompat.BigTextStyle().bigText( msg ) );
        }

        SharedPreferences prefs = MobileLocalNews.getSharedPreferences( getApplicationContext() );

        // Silent notifications set neither vibration nor sound and leave the timestamp unchanged,
        // so silent pushes never extend the 30-second window.
        if ( !silent ) {

            // vibration
            boolean shouldVibrate = prefs.getBoolean( PushUtils.SETTING_VIBRATE, true );

            if ( shouldVibrate ) {
                // Wait 0 ms, vibrate 500 ms, pause 200 ms, vibrate 500 ms.
                notificationBuilder.setVibrate( new long[]{ 0, 500, 200, 500 } );
            }
            else {
                // vibrate, but do nothing
                long[] pattern = { 0 };
                // A lone 0 is only the initial delay with no on-segment, so the device does not
                // vibrate.
                notificationBuilder.setVibrate( pattern );
            }

            // noise
            boolean shouldMakeNoise = prefs.getBoolean( PushUtils.SETTING_SOUND, true );
            if ( shouldMakeNoise ) {

                // use the bundled custom push sound if the app has one
                if ( getString( R.string.has_custom_push_sound ).equals( "true" ) ) {
                    // android.resource URI naming the raw resource by its integer id inside this
                    // package.
                    Uri instantMessage = Uri.parse( "android.resource://"
                            + getPackageName() + "/" + R.raw.edgar );

                    notificationBuilder.setSound( instantMessage );
                }
                else {
                    Uri notificationUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
                    notificationBuilder.setSound( notificationUri );
                }

            }

            // we're noisy, store the last time we were loud
            SharedPreferences.Editor editor = prefs.edit();
            // Written whenever the push is not silent, even with vibration and sound both turned
            // off, so the 30-second window starts anyway; commit writes synchronously on this
            // worker thread.
            editor.putLong( LAST_PUSH_SOUND, System.currentTimeMillis() );
            editor.commit();
        }

        notificationBuilder.setContentIntent( contentIntent );

        mNotificationManager.notify( NOTIFICATION_ID, notificationBuilder.build() );
    }

    /**
     * Bridges the asynchronous ImageLoader to a blocking call: load posts the request to the
     * Handler and waits on a one-count latch released by the complete, failed or cancelled
     * callback. Each instance serves one load.
     */
    private static final class CachingImageLoader implements ImageLoadingListener {
        private String mUrl;
        private Bitmap mBitmap = null;
        /**
         * Weak, so the loader does not keep the Handler alive; a cleared reference makes load
         * return absent at once.
         */
        private WeakReference<Handler> wHandler = new WeakReference<Handler>( null );
        private CountDownLatch mLatch = null;

        public CachingImageLoader( Handler h, String url ) {
            this.mUrl = Preconditions.checkNotNull( url );
            this.wHandler = new WeakReference<Handler>( Preconditions.checkNotNull( h ) );
        }

        /**
         * Returns the bitmap delivered before the timeout, else absent; await's result is ignored,
         * so a timeout and a failure look the same to callers.
         */
        private Optional<Bitmap> load( long timeout, TimeUnit units ) throws InterruptedException {

            Handler h = wHandler.get();

            if ( h == null ) {
                return Optional.absent();
            }
            else {
                // Created before posting, so even a callback arriving at once finds a latch to
                // count down.
                mLatch = new CountDownLatch( 1 );
                final ImageLoader imgLoader = ImageLoader.getInstance();
                h.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                ImageSize size =
                                        new ImageSize( 128, 128 );
                                // Requests a 128x128 image with the shared options and reports
                                // back to this instance.
                                imgLoader.loadImage(
                                        mUrl,
                                        size,
                                        mDefaultDisplayOptions,
                                        CachingImageLoader.this
                                );
                            }
                        }
                );

                mLatch.await( timeout, units );
                return Optional.fromNullable( mBitmap );
            }
        }

        private void completeLatch() {
            // Guards against a callback arriving when no load has created a latch.
            if ( mLatch != null ) {
                mLatch.countDown();
            }
        }

        @Override
        public void onLoadingStarted( String imageUri, View view ) {
            // noop
        }

        @Override
        public void onLoadingFailed( String imageUri, View view, FailReason failReason ) {
            completeLatch();
        }

        @Override
        public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
            // Stored before the countdown, so the waiting thread finds it once await returns.
            this.mBitmap = loadedImage;
            completeLatch();
        }

        @Override
        public void onLoadingCancelled( String imageUri, View view ) {
            completeLatch();
        }
    }
}
