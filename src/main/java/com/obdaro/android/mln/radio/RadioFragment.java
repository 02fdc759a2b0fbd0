/*
 * Shows play/pause and loading controls for one streaming audio entry and drives a shared
 * StreamingAudioService through its controller interface. newInstance stores the stream details in
 * the fragment arguments, onCreate turns them into a PlayableAudioEntry, and onStart starts and
 * binds the service. Once connected, the fragment registers itself for state callbacks. Clicks
 * either toggle the current stream or ask the service to play this entry, and each callback
 * changes the UI only when the service's current stream equals this fragment's entry. onStop
 * unregisters, resets the button and unbinds, so the controller reference is held only between
 * connection and stop.
 */
package com.obdaro.android.mln.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Preconditions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Fragment controlling streaming audio (e.g. a radio station).
 */
public class RadioFragment extends SubcategoryBaseFragment implements StreamingAudioController.OnStateChangedListener {
    private static final String TAG = RadioFragment.class.getSimpleName();
    private static final String PATH_KEY = "path";
    private static final String TITLE_KEY = "title";
    private static final String CAT_TITLE_KEY = "catTitle";
    private static final String IMAGE_KEY = "image";
    private ImageView radioControl;
    private ProgressBar radioLoading;
    /**
     * Set in onServiceConnected and cleared in onStop or onServiceDisconnected; null means not
     * bound, and every method that uses it checks for null first.
     */
    private StreamingAudioController mAudioController = null;
    private ServiceConnection mConnection;
    private ImageView logoView;
    /**
     * Built in onCreate and compared with the controller's current stream to decide whether a
     * state callback concerns this fragment.
     */
    private PlayableAudioEntry mPlayable;
    private String mImageUrl;

    /**
     * catId and subcatId go into the base class's argument bundle and are read back in onCreate
     * under its CAT_ID_KEY and SUBCAT_ID_KEY; the other four values use this class's own keys.
     */
    public static RadioFragment newInstance(final String catId, final String catName,
                                            final String subcatId, final String subcatTitle,
                                            final String path, final String imageUrl) {
        final RadioFragment f = new RadioFragment();
        final Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
        args.putString(PATH_KEY, path);
        args.putString(CAT_TITLE_KEY, catName);
        args.putString(IMAGE_KEY, imageUrl);
        args.putString(TITLE_KEY, subcatTitle);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        final String path = args.getString(PATH_KEY);
        final String catName = args.getString(CAT_TITLE_KEY);
        final String title = args.getString(TITLE_KEY);
        final String catId = args.getString(SubcategoryBaseFragment.CAT_ID_KEY);
        final String subCatId = args.getString(SubcategoryBaseFragment.SUBCAT_ID_KEY);
        mImageUrl = args.getString(IMAGE_KEY);

        // The author is the localized streaming label, and the subcategory title serves as both
        // title and subCatName. Since equals compares audioUrl, imageUrl and title, these three
        // values decide whether the service's current stream is this one.
        mPlayable = new PlayableAudioEntry(path, mImageUrl, getString(R.string.streaming), title, catId,
                catName, subCatId, title);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Context context = Preconditions.checkNotNull(getActivity());
        // The service is started before binding because bindService is called with flags 0,
        // without BIND_AUTO_CREATE, so the binding alone would not create it. Starting it also
        // keeps it running after this fragment unbinds.
        final Intent intent = new Intent(context, StreamingAudioService.class);
        context.startService(intent);
        mConnection = new AudioServiceConnection();
        context.bindService(intent, mConnection, 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering before dropping the reference keeps callbacks from reaching a stopped
        // fragment, and the button is reset to play because no state updates arrive while unbound.
        if (mAudioController != null) {
            unregisterListener();
            setStoppedMode();
            mAudioController = null;
        }
        final Context context = Preconditions.checkNotNull(getActivity());
        // mConnection is assigned in onStart, so this relies on onStart having run before onStop.
        context.unbindService(mConnection);
        mConnection = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPlayable = null;
        mConnection = null;
    }

    public void registerListener() {
        if (mAudioController != null) {
            mAudioController.registerOnStateChangedListener(this);
        }
    }

    public void unregisterListener() {
        if (mAudioController != null) {
            mAudioController.unregisterOnStateChangedListener(this);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final ViewGroup radioView = (ViewGroup) inflater.inflate(R.layout.radio_layout, container, false);

        radioControl = (ImageView) radioView.findViewById(R.id.radio_control);
        radioLoading = (ProgressBar) radioView.findViewById(R.id.radio_loading);
        logoView = (ImageView) radioView.findViewById(R.id.stationImage);
        // A missing or empty URL leaves logoView as inflated. Otherwise the image is loaded
        // asynchronously with memory caching and RGB_565 bitmaps, which use two bytes per pixel.
        if (mImageUrl != null && mImageUrl.length() != 0) {
            logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            final ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(mImageUrl, logoView, options);
        }

        radioControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                handleUserClick();
            }
        });

        return radioView;
    }

    /**
     * Does nothing until the service is bound. If this entry is already the service's current
     * stream, the click toggles play and pause; otherwise it asks the service to switch to this
     * entry.
     */
    private void handleUserClick() {
        if (mAudioController != null) {
            if (radioIsCurrentStream()) {
                mAudioController.togglePlayPause();
            } else {
                mAudioController.playStream(mPlayable);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected Subcategory.SubcategoryType getSubcatType() {
        return Subcategory.SubcategoryType.AUDIO_STREAM;
    }

    private void setLoadingMode() {
        radioControl.setVisibility(View.GONE);
        radioLoading.setVisibility(View.VISIBLE);
    }

    private void setPlayingMode() {
        radioControl.setImageResource(R.drawable.audio_pause);
        radioControl.setVisibility(View.VISIBLE);
        radioLoading.setVisibility(View.GONE);
    }

    private void setStoppedMode() {
        radioControl.setImageResource(R.drawable.audio_play);
        radioControl.setVisibility(View.VISIBLE);
        radioLoading.setVisibility(View.GONE);
    }

    /**
     * A callback may concern a stream started from elsewhere, so the UI changes only when this
     * entry is current. Loading and buffering share the same spinner display.
     */
    @Override
    public void onLoading() {
        if (radioIsCurrentStream()) {
            setLoadingMode();
        }
    }

    @Override
    public void onPlaying() {
        if (radioIsCurrentStream()) {
            setPlayingMode();
        }
    }

    @Override
    public void onStopped() {
        if (radioIsCurrentStream()) {
            setStoppedMode();
        }
    }

    @Override
    public void onBuffering() {
        if (radioIsCurrentStream()) {
            setLoadingMode();
        }
    }

    /**
     * Unlike the other callbacks, this acts when this entry is not current, returning the button
     * to the play icon.
     */
    @Override
    public void onNewStreams() {
        if (!radioIsCurrentStream()) {
            setStoppedMode();
        }
    }

    /**
     * Returns false while unbound. Because the check goes through PlayableAudioEntry.equals, a
     * null current stream also gives false.
     */
    private boolean radioIsCurrentStream() {
        boolean isCurrent = false;
        if (mAudioController != null) {
            final PlayableAudioEntry current = mAudioController.getCurrentStream();
            isCurrent = mPlayable.equals(current);
        }
        return isCurrent;
    }

    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            Log.d(TAG, "StreamingAudioService connected");
            // The binder is cast to StreamingAudioService.AudioBinder, so any other binder type
            // would throw a ClassCastException here. Registering straight after the cast means
            // this fragment receives state callbacks from this point on.
            mAudioController = ((StreamingAudioService.AudioBinder) iBinder).getService();
            registerListener();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            Log.d(TAG, "StreamingAudioService disconnected");
            // The button falls back to play because, with the controller gone, the fragment can no
            // longer learn the playback state.
            setStoppedMode();
            mAudioController = null;
        }
    }

}
