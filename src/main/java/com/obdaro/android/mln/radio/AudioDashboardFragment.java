/*
 * Runs a slide-down audio dashboard over the host activity and keeps it in step with
 * StreamingAudioService. onStart starts and binds the service; once connected, the controller is
 * stored and the fragment registers for its state callbacks, which set the layout's play mode and
 * rebuild the options menu. The menu item and the backdrop toggle the dashboard with translationY
 * animations; showing starts a once-a-second position poll and hiding stops it. The static handler
 * classes reach the fragment through weak references, and onStop unregisters, unbinds and drops
 * the controller, so code that uses it must allow for null until the next connection.
 */
package com.obdaro.android.mln.radio;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.obdaro.android.mln.R;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

/**
 * The state callbacks use rootLayout directly, so they assume onCreateView has already run;
 * onLoading also requires the fragment to be attached.
 */
public class AudioDashboardFragment extends Fragment implements StreamingAudioController.OnStateChangedListener {

   private static final String TAG = AudioDashboardFragment.class.getSimpleName();

   /**
    * Non-null only from onServiceConnected until onStop or onServiceDisconnected clears it; the
    * null checks in the menu and click code rely on that window.
    */
   private StreamingAudioController mAudioController;
   /**
    * A fresh connection is made in each onStart and the same object is passed to unbindService in
    * onStop.
    */
   private ServiceConnection mConnection;
   private ButtonHandler mButtonHandler;
   private SeekBarHandler mSeekBarHandler;
   private StreamPositionUpdater mStreamPositionUpdater;
   /**
    * The stream whose details the layout currently shows, kept so title, author and image are
    * rewritten only when the stream actually changes.
    */
   private PlayableAudioEntry mCurrentStream;

   /**
    * Flipped at the start of each toggle, so it reports the target state even while the slide
    * animation is still running.
    */
   private boolean mFragOut = false;
   private AudioDashboardViewGroup rootLayout;
   private View audioClickOut;
   /**
    * Stays null until the first toggle; toggleFragment uses that to place the layout off-screen
    * before its first animation.
    */
   private AnimatorSet mAnimSet = null;
   /**
    * Held weakly so the listener's owner is not kept alive by this fragment; it starts empty, so
    * get() returns null until a listener is set.
    */
   private WeakReference<DashboardVisibleListener> wVisibilityListener = new WeakReference<>(null);

   public interface DashboardVisibleListener {
      public void onVisibilityChanged(boolean isVisible);
   }

   /**
    * rootLayout is assigned in onCreateView, so this must not be called before the view exists.
    */
   public void setActionBarOverlayMode(boolean overlayMode) {
      rootLayout.setActionBarSpacer(overlayMode);
   }

   public void setVisibilityListener(DashboardVisibleListener listener) {
      wVisibilityListener = new WeakReference<DashboardVisibleListener>(listener);
   }

   public static AudioDashboardFragment newInstance() {
      Bundle args = new Bundle();

      AudioDashboardFragment fragment = new AudioDashboardFragment();
      fragment.setArguments(args);
      return fragment;
   }

   /**
    * A null current stream leaves the previous details on screen, and an equal stream skips the
    * rewrite; the next and previous flags are refreshed on every call regardless.
    */
   private void updateCurrentStream() {
      PlayableAudioEntry currentStream = mAudioController.getCurrentStream();
      if (currentStream != null && !currentStream.equals(mCurrentStream)) {
         rootLayout.setTitle(currentStream.title);
         rootLayout.setAuthor(currentStream.author);
         rootLayout.setStationImage(currentStream.imageUrl);
         mCurrentStream = currentStream;
      }
      rootLayout.setHasNext(mAudioController.hasNext());
      rootLayout.setHasPrevious(mAudioController.hasPrevious());

   }

   /**
    * checkState throws IllegalStateException while unbound. A position past the duration disables
    * the position display instead of showing it; for example position 5000 with duration 0
    * disables it, while 30000 with 180000 calls updatePosition(30000, 180000).
    */
   private void updatePositionAndDuration() {
      Preconditions.checkState(mAudioController != null, "Attempting to update " +
            "position and duration while audio service is unbound");
      int position = mAudioController.getStreamPosition();
      int duration = mAudioController.getDuration();
      if (position > duration) {
         rootLayout.setPositionEnabled(false);
      } else {
         rootLayout.setPositionEnabled(true);
         rootLayout.updatePosition(position, duration);
      }
   }

   /**
    * UI utility function that sets enabled and greys out views
    */
   private void setInteractionState(View view, boolean enabled) {
      view.setAlpha(enabled ? 1.0f : .3f);
      view.setEnabled(enabled);
   }

   /**
    * Makes a string like "1:11" from a milliseconds count
    */
   private String getTimeString(int milliseconds) {
      int seconds = milliseconds / 1000;
      int minute = seconds / 60;
      seconds %= 60;

      return String.format("%01d:%02d", minute, seconds);
   }

   /**
    * Returns true only when the dashboard was shown, consuming the back press by starting the hide
    * animation.
    */
   public boolean onBackPressed() {
      boolean isHandled = false;
      if (mFragOut) {
         toggleFragment();
         isHandled = true;
      }
      return isHandled;
   }

   /**
    * hides the fragment off-screen if it is shown
    * or brings the fragment on-screen if it is hidden
    */
   private void toggleFragment() {
      // checkNotNull throws NullPointerException if the fragment is detached.
      Activity activity = getActivity();
      Preconditions.checkNotNull(activity, "Fragment was toggled without being " +
            "connected to an activity");

      // workaround for calling toggle before the layout animation was picked up (without animation)
      // Tries to set our visible layout to start off-screen, so it can start on screen.
      if (mAnimSet == null) {
         float measuredHeight = rootLayout.getMeasuredHeight() + rootLayout.getTop();
         rootLayout.setTranslationY(-1*(measuredHeight));
      } else if (mAnimSet.isRunning()) {
         mAnimSet.cancel();
      }

      // The flag is flipped before the listener call and the animation choice, so both, and the
      // later menu rebuild, see the new state.
      mFragOut = !mFragOut;
      DashboardVisibleListener dashListener = wVisibilityListener.get();
      if (dashListener != null) {
         dashListener.onVisibilityChanged(mFragOut);
      }
      int animationDuration = 333;
      if(mFragOut) {
         mAnimSet = showFragment(animationDuration);
      } else {
         mAnimSet = hideFragment(animationDuration);
      }
      // invalidateOptionsMenu makes onCreateOptionsMenu run again, which picks the down icon while
      // the dashboard is out.
      mAnimSet.start();
      // update the menu icon
      activity.invalidateOptionsMenu();
   }

   /**
    * updateCurrentStream reads mAudioController without a null check, so this path needs a bound
    * controller. The zero-length visibility animator is played before the slide so the layout
    * becomes VISIBLE first, then moves to translationY 0.
    */
   private AnimatorSet showFragment(int animationDuration) {
      // start position update timer
      mStreamPositionUpdater.startUpdates();

      // make sure to update info.
      updateCurrentStream();

      audioClickOut.setVisibility(View.VISIBLE);
      ObjectAnimator opacityAnimator = ObjectAnimator.ofInt(rootLayout, "visibility", View.VISIBLE);
      opacityAnimator.setDuration(0);
      ObjectAnimator animator = ObjectAnimator.ofFloat(rootLayout, "translationY", 0f);
      animator.setDuration(animationDuration);

      AnimatorSet animSet = new AnimatorSet();
      animSet.play(opacityAnimator).before(animator);
      return animSet;
   }

   /**
    * The backdrop is hidden at once, but GONE is applied only after the slide, so the layout stays
    * visible while it moves up by its measured height plus its top offset.
    */
   private AnimatorSet hideFragment(int animationDuration) {
      // stop updating
      mStreamPositionUpdater.stopUpdates();

      audioClickOut.setVisibility(View.INVISIBLE);
      AnimatorSet animSet = new AnimatorSet();

      float measuredHeight = rootLayout.getMeasuredHeight() + rootLayout.getTop();
      ObjectAnimator hideFragmentAnimator = ObjectAnimator.ofFloat(rootLayout,
            "translationY", -1 * (measuredHeight));
      hideFragmentAnimator.setDuration(animationDuration);
      ObjectAnimator opacityAnimator = ObjectAnimator.ofInt(rootLayout, "visibility", View.GONE);
      opacityAnimator.setDuration(0);
      animSet.play(hideFragmentAnimator).before(opacityAnimator);
      return animSet;
   }

   /**
    * The handlers passed in here are created in onCreate, which the fragment lifecycle runs before
    * onCreateView, so they are non-null.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflate the layout for this fragment
      View result = inflater.inflate(R.layout.radio_overlay_fragment, container, false);
      rootLayout = (AudioDashboardViewGroup)result.findViewById(R.id.content_root);
      rootLayout.initializeChildViews();
      audioClickOut = result.findViewById(R.id.audioClickOut);
      rootLayout.setControlListener(mButtonHandler);
      rootLayout.setSeekBarListener(mSeekBarHandler);

      // clicking the backdrop will also hide the fragment
      audioClickOut.setOnClickListener(mButtonHandler);

      return result;
   }

   /**
    * The dashboard item is added only while a controller is bound and not unused; otherwise a
    * shown dashboard is hidden, which calls toggleFragment and so invalidates the menu again.
    */
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      Activity context = getActivity();
      Preconditions.checkNotNull(context, "Options menu being created while fragment is detatched");

      if(mAudioController != null && !mAudioController.isUnused()) {
         Drawable icon;
         if(mFragOut) {
            icon = context.getResources().getDrawable(R.drawable.audio_btn_down);
         } else {
            icon = context.getResources().getDrawable(R.drawable.audio_btn);
         }
         menu.add(0, 0, 1, R.string.audio_dashboard).
               setIcon(icon).
               setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      } else if(mFragOut) {
         // hide our fragment, there is nothing to show.
         // this might help whenever the service crashes and the fragment is still shown.
         toggleFragment();
      }

      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The item is recognised by comparing its title with the string resource used in
      // onCreateOptionsMenu, not by its id.
      String audioMenuTitle = getString(R.string.audio_dashboard);
      boolean handled = false;
      if(audioMenuTitle.equals(item.getTitle())) {
         toggleFragment();
         handled = true;
      } else {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * StreamPositionUpdater checks that it is built on the main thread, which holds here since
    * lifecycle callbacks run there.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      mButtonHandler = new ButtonHandler(this);
      mSeekBarHandler = new SeekBarHandler(this);
      mStreamPositionUpdater = new StreamPositionUpdater(this);
      setHasOptionsMenu(true);
   }

   /**
    * Called from onServiceConnected; invalidating the menu lets the dashboard item appear now that
    * a controller exists.
    */
   private void registerAudioListeners() {
      Activity activity = getActivity();
      Preconditions.checkState(activity != null, "Attempting to register fragment for "
            + "StreamingAudioController callbacks while not attached to an activity");
      Preconditions.checkNotNull(mAudioController, "Attempted to register "
            + "StreamingAudioController callbacks before the service was bound");

      mAudioController.registerOnStateChangedListener(this);
      // update the menu icon
      activity.invalidateOptionsMenu();
   }

   private void unregisterAudioListeners() {
      Activity activity = getActivity();
      Preconditions.checkState(activity != null, "Attempting to register fragment for "
            + "StreamingAudioController callbacks while not attached to an activity");
      Preconditions.checkNotNull(mAudioController, "Attempted to register "
            + "StreamingAudioController callbacks before the service was bound");

      mAudioController.unregisterOnStateChangedListener(this);
   }

   /**
    * bindService is given flags 0, without BIND_AUTO_CREATE, so the binding does not create the
    * service itself; the startService call just before it is what brings the service up.
    * onServiceConnected arrives later on the main thread.
    */
   @Override
   public void onStart() {
      Log.d(TAG, "onStart called for " + this);
      super.onStart();
      Context context = Preconditions.checkNotNull(getActivity());
      Intent intent = new Intent(context, StreamingAudioService.class);
      context.startService(intent);

      mConnection = new AudioConectionHandler();
      context.bindService(intent, mConnection, 0);
   }

   /**
    * Listener removal and polling stop happen only if the service had connected; unbindService is
    * called either way with the connection made in onStart.
    */
   @Override
   public void onStop() {
      Log.d(TAG, "onStop called for " + this);
      super.onStop();
      if (mAudioController != null) {
         // unregister audio listeners
         unregisterAudioListeners();

         // pause updater
         mStreamPositionUpdater.stopUpdates();

         // discard controller
         this.mAudioController = null;
      }
      // unbind service
      Context context = Preconditions.checkNotNull(getActivity());
      context.unbindService(mConnection);
      this.mConnection = null;
   }

   @Override
   public void onDestroy() {
      Log.i(TAG, "onDestroy called for " + this);
      super.onDestroy();
      // drop the handlers so they no longer reference this fragment's state
      this.mButtonHandler = null;
      this.mSeekBarHandler = null;

      // Clearing the running flag before dropping the reference makes any already-posted run exit
      // without posting itself again.
      this.mStreamPositionUpdater.stopUpdates();
      this.mStreamPositionUpdater = null;
   }

   /**
    * A Runnable that reschedules itself every 1000 ms while running. Stopping only clears the
    * flag, so a run already posted still executes once and then exits without reposting. The
    * fragment is held weakly, so a collected fragment also ends the chain.
    */
   private static class StreamPositionUpdater implements Runnable {
      private static final int UPDATE_DELAY_IN_MS = 1000;
      private boolean mRunning = false;
      private final WeakReference<AudioDashboardFragment> wFragment;

      public StreamPositionUpdater(AudioDashboardFragment fragment) {
         com.obdaro.android.tools.data.Preconditions.checkOnMainThread("Must construct position updater on main " +
               "thread (requires access to Looper)");
         wFragment = new WeakReference<>(fragment);
      }

      /**
       * The first run happens synchronously in this call; the guard keeps a second start from
       * beginning another chain while one is active.
       */
      public void startUpdates() {
         if (!mRunning) {
            mRunning = true;
            run();
         }
      }

      public void stopUpdates() {
         if (mRunning) {
            mRunning = false;
         }
      }

      @Override
      public void run() {
         AudioDashboardFragment fragment = wFragment.get();
         if (fragment != null && mRunning) {
            fragment.updatePositionAndDuration();
            // new Handler() binds to the calling thread's Looper; since the chain starts on the
            // main thread, each repost lands there too.
            new Handler().postDelayed(this, UPDATE_DELAY_IN_MS);
         } else {
            Log.d(TAG, "Position update is exiting before updating because it " +
                  "noticed it had been told to stop");
         }
      }
   }

   /**
    * Only user-originated changes seek, so progress set by updatePosition (fromUser false) is not
    * fed back into the controller. Polling is paused for the length of a drag so the timer does
    * not move the thumb under the finger.
    */
   private static class SeekBarHandler implements SeekBar.OnSeekBarChangeListener {

      private final WeakReference<AudioDashboardFragment> wFragment;

      public SeekBarHandler(AudioDashboardFragment fragment) {
         wFragment = new WeakReference<>(fragment);
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         if (fromUser) {
            AudioDashboardFragment fragment = wFragment.get();
            Preconditions.checkState(fragment != null, "SeekBar progressed changed "
                  + "after fragment was destroyed");
            Preconditions.checkNotNull(fragment.mAudioController, "User moved "
                  + "seek bar before the audio controller service was bound");
            // The seek bar progress is passed to seek unchanged, then the display is refreshed at
            // once rather than waiting for the next poll.
            fragment.mAudioController.seek(progress);
            fragment.updatePositionAndDuration();
         }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
         AudioDashboardFragment fragment = wFragment.get();
         Preconditions.checkState(fragment != null, "SeekBar started tracking after fragment was destroyed");
         fragment.mStreamPositionUpdater.stopUpdates();
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
         AudioDashboardFragment fragment = wFragment.get();
         Preconditions.checkState(fragment != null, "SeekBar started tracking after fragment was destroyed");
         fragment.mStreamPositionUpdater.startUpdates();
      }
   }

   /**
    * Transport buttons act only while a controller is bound; the second switch handles the
    * backdrop separately, so it can hide the dashboard regardless of the binding.
    */
   private static class ButtonHandler implements View.OnClickListener {
      private final WeakReference<AudioDashboardFragment> wFragment;

      public ButtonHandler(AudioDashboardFragment fragment) {
         wFragment = new WeakReference<>(fragment);
      }

      @Override
      public void onClick(View v) {
         AudioDashboardFragment fragment = wFragment.get();
         Preconditions.checkState(fragment != null, "OnClick for " +
               "AudioDashboardFragment fired after the fragment was destroyed");
         StreamingAudioController audioController = fragment.mAudioController;
         if(audioController != null) {
            switch(v.getId()) {
               case R.id.playButton:
                  audioController.togglePlayPause();
                  break;
               case R.id.prevButton:
                  audioController.playPrevious();
                  break;
               case R.id.nextButton:
                  audioController.playNext();
                  break;
            }
         }

         switch(v.getId()) {
            case R.id.audioClickOut:
               fragment.toggleFragment();
               break;
            default:
               Log.w(TAG, "ignoring onClick for a AudioController operation before the service was bound");
               break;
         }
      }
   }

   /**
    * Rebuilds the menu, refreshes stream details and switches the layout to its loading mode in
    * that order.
    */
   @Override
   public void onLoading() {
      Activity activity = getActivity();
      Preconditions.checkState(activity != null, "StreamingAudioController state changed "
            + "was observed from the AudioDashboardFragment after it was detached from the activity");

      // update the menu icon
      activity.invalidateOptionsMenu();
      updateCurrentStream();
      rootLayout.setPlayModeLoading();
   }

   @Override
   public void onPlaying() {
      rootLayout.setPlayModePlaying();
   }

   @Override
   public void onStopped() {
      rootLayout.setPlayModePaused();
   }

   @Override
   public void onBuffering() {
      rootLayout.useLoadingSpinner(true);
   }

   /**
    * New streams open the dashboard if it is hidden; this callback never closes it.
    */
   @Override
   public void onNewStreams() {
      if (!mFragOut) {
         toggleFragment();
      }
   }

   /**
    * A non-static inner class, so it writes the fragment's fields directly; the cast assumes the
    * service returns a StreamingAudioService.AudioBinder.
    */
   private class AudioConectionHandler implements ServiceConnection {

      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         com.obdaro.android.tools.data.Preconditions.checkOnMainThread();
         Log.d(TAG, "StreamingAudioService is now bound");
         // remember the instance of the audio controller so we can communicate with the service
         mAudioController = ((StreamingAudioService.AudioBinder) iBinder).getService();

         // listen for updates to the streaming playback
         registerAudioListeners();
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         com.obdaro.android.tools.data.Preconditions.checkOnMainThread();
         Log.d(TAG, "StreamingAudioService is now unbound due to service crashing");
         mAudioController = null;
         mStreamPositionUpdater.stopUpdates();
         if(mFragOut) {
            toggleFragment();
         }

         // if we are still part of the activity notify it about our absence
         Activity activity = getActivity();
         if(activity != null) {
            activity.invalidateOptionsMenu();
         }
      }
   }
}
