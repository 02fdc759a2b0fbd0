package com.obdaro.android.mln.radio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.MLNEvent;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.tools.data.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 *
 * Abstracts the business of playing streaming audio using a Stream Url or a playlist.  Consumers
 * of this class should not interact with a {@link MediaPlayer} object directly and instead should
 * simply call the provided controls for the player here to affect playback.  Consumers can register
 * as listeners to be notified of any state changes.
 *
 */
public class StreamingAudioController implements AudioManager.OnAudioFocusChangeListener {

  private static final String TAG = StreamingAudioController.class.getSimpleName();

  /**
   * Constant that represents an invalid playlist index.  This should be used to indicate that no
   * stream is playing right now.
   */
  public static final int INVALID_INDEX = -1;

  /**
   * The minimum valid state number.  This is only used in {@link #changeState} and the min of the
   * defined constants should always be used instead.
   */
  public static final int STATE_MIN = -1;

  /**
   * The maximum valid state number.  This is only used in {@link #changeState} and the max of the
   * defined constants should always be used instead
   */
  public static final int STATE_MAX = 5;

  /**
   * An error state indicating something went wrong.  Could be an exception.  Could be that shit
   * went wrong and you don't even know where to start.
   */
  public static final int STATE_ERROR = -1;

  /**
   * An error state indicating a stopped state.  It is assumed that any non-stop state can transition
   * to the stop state
   */
  public static final int STATE_STOPPED = 4;

  /**
   * A stream has been setup but the stream is idle, waiting for something to happen
   */
  public static final int STATE_IDLE = 0;

  /**
   * A stream has been created (its url is being parsed) and its preparing to buffer itself up
   */
  public static final int STATE_LOADING = 1;

  /**
   * A stream has been setDataSource'ed and is actively preparing
   */
  public static final int STATE_PREPARING = 2;

  /**
   * The stream has been prepared, playback should already be started.
   */
  public static final int STATE_READY = 3;

  /** The controller has been destroyed and will NOT accept any further requests */
  public static final int STATE_DEAD = 5;

  /** A constant indicating that audio needs to be stopped */
  private static final int CALLBACK_STOPPED = 0;

  /** A constant indicating that the player is setting up the stream (may take a while) */
  private static final int CALLBACK_LOADING = 1;

  /** A constant indicating that the stream has been setup and is playing */
  private static final int CALLBACK_PLAYING = 2;

  /** A constant indicating that the stream is stalledAt, needs to buffer.  It can keep playing but at a significatly lower buffering rate */
  private static final int CALLBACK_BUFFERING = 3;

  /** A constant indicating that a new playlist has been set as the backing play list for the controller */
  private static final int CALLBACK_NEW_STREAMS = 4;

  /** The value used when no prior callback has been fired */
  private static final int CALLBACK_INVALID = -1;

  /** The number of seconds we max out spending trying to prepare a stream (on load or recovery) before it auto-fails */
  private static final int PREPARE_TIMEOUT_IN_SECS = 30;

  /**
   * Creates a new StreamController with the provided context and audibility/focus listener
   * @param context Android context
   * @param audibleListener the audibility listener that will be notified when/if our MediaPlayer has focus or not
   */
  public StreamingAudioController(Context context, OnMediaAudibleListener audibleListener) {
    // The Handler field is bound to the creating thread's looper, so callbacks and the watchdog
    // run on the main thread.
    Preconditions.checkOnMainThread("StreamingAudioController must be created on the main thread");
    wContext = new WeakReference<>(context);
    wMediaAudibleListener = new WeakReference<>(audibleListener);
    // Do not call initialize here, it can cause all manner of unintended side effects if the player
    // is being recovered from a broadcast.  Just instantiate the MP if you're actually going to use it
    mMediaCallback = new MediaPlayerCallbackHandler(this);
    // Only the AudioManager is held strongly. The context and audible listener are weak references
    // and can be collected while the controller lives.
    mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  //******************************
  //  Streaming API
  //******************************

  /**
   * Creates the {@link #mediaPlayer} object and holds a partial wake lock while it plays.
   * <p/>
   * WARNING: ONLY CALL THIS IF YOU'RE SERVING THE STREAM SERVICE AND HAVE BRINGN IT TO A PLAYING STATE
   */
  public void initializePlayer() {
    // The player must be released before it is created again. A second initialization fails here.
    com.google.common.base.Preconditions.checkState(mediaPlayer == null, "Attempting to initialize a MediaPlayer that is already initialized");
    Context context = com.google.common.base.Preconditions.checkNotNull(wContext.get(), "Unable to initialize media player, context no longer exists");
    Log.i(TAG, "Initializing MediaPlayer");
    mediaPlayer = new MediaPlayer();
    // Callbacks are attached before any data source is set, so prepare, error and info events
    // always reach the handler.
    mMediaCallback.setCallbacks(mediaPlayer);
    // The wake lock is taken with the application context so it does not hold a reference to a
    // shorter-lived context.
    mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
  }

  /**
   * Tells the service we're done with the media player and allows it to clean itself up, etc.
   * After this is called the media player will have to be created again
   */
  public void releaseMediaPlayer() {
    if (mediaPlayer != null) {
      Log.i(TAG, "Releasing MediaPlayer");
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  /** @return The stream's playback position in MS.  This will block on the player so don't call it in loops or it might lag */
  public int getStreamPosition() {
    Preconditions.checkOnMainThread();
    // Outside READY the player may be null or unprepared, so 0 is returned without touching it.
    return mState != STATE_READY ? 0 : mediaPlayer.getCurrentPosition();
  }

  /** @return The stream's duration in MS.  This will block on player you have been warned! */
  public int getDuration() {
    Preconditions.checkOnMainThread();
    // Outside READY the player may be null or unprepared, so 0 is returned without touching it.
    return mState != STATE_READY ? 0 : mediaPlayer.getDuration();
  }

  //******************************
  //  Service Api
  //******************************

  /** @return the currently set stream or null if there is none */
  @Nullable
  public final PlayableAudioEntry getCurrentStream() {
    // Returns null for INVALID_INDEX. Any other index is read directly from the playlist.
    return mStreamIndex == INVALID_INDEX ? null : mStreamList.get(mStreamIndex);
  }

  /** @return The state as a string (for debugging, use actual constants for comparison */
  @SuppressWarnings("unused")
  public String getState() {
    return stateToString(mState);
  }

  /** @return True if the stream is actively playing (may buffer into 'not playing' but us still considerd 'playing') */
  public boolean isPlaying() {
    // The state check short-circuits, so the player is only queried while READY.
    return mState == STATE_READY && mediaPlayer.isPlaying();
  }

  /**
   * @return True if the controller doesn't open or paused state and can not be paused or resumed without typical user interaction
   * should be done.  This can happen if another media provider has taken focus or if the user has
   * intentionally stopped us.
   */
  public boolean isStopped() {
    switch (mState) {
      case STATE_ERROR:
      case STATE_STOPPED:
      case STATE_IDLE:
      case STATE_DEAD:
        return true;
      // A READY but paused player counts as stopped. LOADING and PREPARING never do.
      case STATE_READY:
        // If we're in ready state (preparing can be isStopped HOWEVER) and if we're not playing then we're basically isStopped
        return !mediaPlayer.isPlaying();
      default:
        return false;
    }
  }

  /**
   * This method plays a single audio stream and sets the list to a singular list of the stream provided
   *
   * @param stream The stream to play
   */
  @SuppressWarnings("unused")
  public void playStream(PlayableAudioEntry stream) {
    ImmutableList<PlayableAudioEntry> playables = ImmutableList.of(stream);
    playStreams(playables, 0);
  }

  /**
   * Causes a list of new streams to be set and the stream at the provided index to be played (zero
   * start, like normal arrays).  This will change the playlist (if its different) and the index to
   * match what was provided
   *
   * @param playableAudioEntries The list of streams to allow browsing through (if different from the
   *                             current stream set)
   * @param startIndex           The index, within the list, that indicates which stream to play from (if
   *                             different from the default)
   */
  public void playStreams(List<PlayableAudioEntry> playableAudioEntries, int startIndex) {
    Preconditions.checkOnMainThread("Streams can only be played from the main thread");
    ImmutableList<PlayableAudioEntry> playables = ImmutableList.copyOf(playableAudioEntries);
    // A reload is forced only when the list differs. Passing the same list and the current index
    // resumes a paused stream instead of restarting it.
    boolean playableListChanged = playables.equals(mStreamList) == false;
    if (playableListChanged) {
      mStreamList = playables;
    }
    changeActiveStream(startIndex, playableListChanged);
    // CALLBACK_NEW_STREAMS is sent even when the list was unchanged.
    sendCallback(CALLBACK_NEW_STREAMS);
  }

  /**
   * Pauses or unpauses the current stream.  Only valid to call after a stream has been setup.
   */
  public void togglePlayPause() {
    Preconditions.checkOnMainThread("Streams can only be played or paused on the main thread");
    // LOADING, ERROR and STOPPED fall through to the reload branch. Only PREPARING and IDLE ignore
    // the toggle.
    if (mState == STATE_PREPARING || mState == STATE_IDLE) {
      // If the stream hasn't been prepared yet, we are in prepare state, or we're idle this is a TOGGLE so just ignore the request
      return;
    }
    if (mState == STATE_READY) {
      // Can only play or pause valid streams, we shouldn't be in any other state so lets keep it simple
      if (mediaPlayer.isPlaying()) {
        // Pausing gives up focus. The resume branch must request it again and starts the player
        // only if that request is granted.
        mediaPlayer.pause();
        // We're letting the OS know we have no product for it so take away audio focus
        abandonAudioFocus();
      } else {
        if (requestAudioFocus()) {
          mediaPlayer.start();
        }
      }
      // Sends PLAYING or STOPPED from the player's state after the toggle. A refused focus request
      // leaves the player paused and reports STOPPED.
      sendStateCallback();
    } else if (mStreamIndex == INVALID_INDEX || mStreamIndex >= mStreamList.size()) {
      Log.w(TAG, "togglePlayPause called without a playing stream or a valid stream to reload");
    } else {
      // Reloading keeps mFocusLostSeek, so a stream stopped with a saved position resumes there
      // once prepared.
      reloadActiveStream();
    }
  }

  /**
   * @return True if a previous stream is available to play
   */
  public boolean hasPrevious() {
    // With INVALID_INDEX this checks -2 >= 0 and is false.
    return mStreamIndex - 1 >= 0;
  }

  /**
   * @return True if a next stream is available to play, false otherwise
   */
  public boolean hasNext() {
    // With INVALID_INDEX this checks 0 < size, so it is true for any non-empty playlist.
    return mStreamIndex + 1 < mStreamList.size();
  }

  /**
   * Plays the previous stream in the list of streams IF AVAILABLE otherwise nothing happens.  If the
   * index changes then the new stream is setup, otherwise nothing happens (<0 or == current stream)
   */
  public void playPrevious() {
    // Clearing the saved seek makes the newly chosen stream start from its beginning, not at a
    // position saved for another stream.
    mFocusLostSeek = INVALID_INDEX;
    changeActiveStream(mStreamIndex - 1);
  }

  /**
   * Plays the next stream in the list of streams IF AVAILABLE otherwise nothing happens.  If the
   * index changes then the new stream is setup, otherwise nothing happens (>= size or == current stream)
   */
  public void playNext() {
    // Clearing the saved seek makes the newly chosen stream start from its beginning, not at a
    // position saved for another stream.
    mFocusLostSeek = INVALID_INDEX;
    changeActiveStream(mStreamIndex + 1);
  }

  /**
   * Causes the stream to be replaced by the stream at the specified index in the playlist.  It will
   * be setup and begin loading immediately.  The provided index is clamped to the bounds of the
   * playlist.
   *
   * @param newIndex The index of the new stream to play.
   */
  public void playStreamAt(int newIndex) {
    // Clearing the saved seek makes the newly chosen stream start from its beginning, not at a
    // position saved for another stream.
    mFocusLostSeek = INVALID_INDEX;
    changeActiveStream(newIndex);
  }

  /**
   * Stops the current stream and releases the audio focus iff that is possible
   */
  public void stop() {
    if (mState == STATE_READY && getDuration() > 0) {
      // The position is saved before changeState releases the player. A later togglePlayPause
      // reloads the stream and resumes there. Only READY streams reporting a positive duration
      // keep a position.
      mFocusLostSeek = getStreamPosition();
    }
    // Focus is abandoned before the state change, so listeners receive onStopped after the focus
    // listener has been told.
    abandonAudioFocus();
    changeState(STATE_STOPPED);
  }

  /**
   * Seeks the stream to the provided position in milliseconds.
   *
   * @param milliseconds The number of milliseconds from the start of the stream (0..duration)
   */
  @SuppressWarnings("unused")
  public void seek(int milliseconds) {
    Preconditions.checkOnMainThread();
    com.google.common.base.Preconditions.checkState(mState == STATE_READY, "Attempted to seek a stream that wasn't ready to play");
    Log.d(TAG, "Seeking stream to ms " + milliseconds);
    mediaPlayer.seekTo(milliseconds);
  }

  /**
   * Converts the state into a readable string value
   *
   * @param state The state to convert, either one of the constants <code>STATE_</code> or a random value
   * @return The state as a readable string
   */
  @SuppressWarnings("WeakerAccess")
  public static String stateToString(int state) {
    // The result is prefixed with TAG. For example, STATE_READY gives
    // "StreamingAudioController.READY" and 42 gives "StreamingAudioController.UNKNOWN".
    StringBuilder stringState = new StringBuilder(TAG);
    switch (state) {

      case StreamingAudioController.STATE_ERROR:
        stringState.append(".ERROR");
        break;
      case StreamingAudioController.STATE_STOPPED:
        stringState.append(".STOPPED");
        break;
      case StreamingAudioController.STATE_IDLE:
        stringState.append(".IDLE");
        break;
      case StreamingAudioController.STATE_READY:
        stringState.append(".READY");
        break;
      case StreamingAudioController.STATE_PREPARING:
        stringState.append(".PREPARING");
        break;
      case StreamingAudioController.STATE_LOADING:
        stringState.append(".LOADING");
        break;
      case STATE_DEAD:
        stringState.append(".DEAD");
        break;
      default:
        stringState.append(".UNKNOWN");
        break;
    }
    return stringState.toString();
  }

  /**
   * Allows the controller to be halted, the stream agent to be cleared, and the controller to fully
   * artifact and remove anything that's preventing the GC from occurring.  Removes all stream agents
   * and reasources, stops playing the stream, clears the media player used to interact with the stream,
   * etc.  This is for controller destruction since the re-prepare process will start from scratch
   */
  public void teardown() {
    Log.d(TAG, "Controller is being torn down");
    // All we need to do is switch to dead state and all of the plumbing we have (stop & release, timers, etc) will clean it all up
    abandonAudioFocus();
    // The DEAD transition releases the player, cancels any watchdog and sends a final STOPPED
    // callback. It must run while the listener list still exists. DEAD is terminal: changeState
    // rejects every later transition.
    changeState(STATE_DEAD);
    // Sure, I guessed GC would sort it out but I don't want leaks and I don't trust it
    mOnStateChangedListeners.clear();
    // After this the listener list is gone. Register, unregister and callbacks all need it, which
    // is why unregister rejects a DEAD controller.
    mOnStateChangedListeners = null;
  }

  /**
   * @param newState The android listener that will be notified of state changes on our end.  NOT
   *                 preserved across {@link #teardown()}
   */
  public void registerOnStateChangedListener(OnStateChangedListener newState) {
    Preconditions.checkOnMainThread("StateChangedListener must be set on main thread");
    // The lock is on the list object itself, which sendCallback also holds while iterating and
    // pruning.
    synchronized (mOnStateChangedListeners) {
      // If we already have this listener registered, ignore this request
      int listenerIndex = findStateListenerIndex(newState);
      if (listenerIndex < 0) {
        WeakReference<OnStateChangedListener> wListener = new WeakReference<>(newState);
        mOnStateChangedListeners.add(wListener);
        Log.d(TAG, String.format("Added listener %s -> %s (count is now %d)",
            newState, wListener, mOnStateChangedListeners.size()
        ));
      } else {
        Log.w(TAG, String.format("Attempt was made to add OnStateChangedListener %s when it was already listening", newState));
      }
    }
    // The last non-NEW_STREAMS callback is replayed so a new listener learns the current state at
    // once. This runs even when the listener was already registered. While mLastCallback is still
    // CALLBACK_INVALID, the two-argument sendCallback matches no case and nothing fires.
    sendCallback(mLastCallback, newState);
  }

  /**
   * Removes the provided listener as long as it previously had been regsitered with
   * {@link #registerOnStateChangedListener(OnStateChangedListener)}
   *
   * @param oldState The state changed listener that was previously added or nothing if that listener
   *                 did not exist.  NOT preserved across {@link #teardown()}
   */
  public void unregisterOnStateChangedListener(OnStateChangedListener oldState) {
    // Rejected on a DEAD controller because teardown has nulled the list this method synchronizes
    // on.
    com.google.common.base.Preconditions.checkState(mState != STATE_DEAD, "Attempting to unregister a listener from a dead StreamingAudioController: " + oldState);
    synchronized (mOnStateChangedListeners) {
      int listenerIndex = findStateListenerIndex(oldState);
      if (listenerIndex >= 0) {
        mOnStateChangedListeners.remove(listenerIndex);
        Log.d(TAG, String.format("Removed listener %s (count is now %d)",
            oldState, mOnStateChangedListeners.size()
        ));
      } else {
        Log.w(TAG, String.format("Attempt was made to remove OnStateChangedListener %s but its not currently listening", oldState));
      }
    }
  }

  /** @return True IF AND ONLY IF the player has never had anything valid to play or is dead */
  public boolean isUnused() {
    return mState == STATE_IDLE || mState == STATE_DEAD;
  }

  /**
   * Present an Audible Callback interface so that some extra information can be communicated to the application
   * to make sure that those who care about knowing if this player has taken focus (or lost it) will know it
   * immediately and can do whatever it is they need to do to clean up
   */
  public interface OnMediaAudibleListener {

    /**
     * Signals that the controller has either REGAINED audio focus from some other player or lost it to another
     * player.  If havefocus it true then you can be fairly certain that this StreamingAudioController
     * is playing
     *
     * @param haveFocus True if the player now has focus and can legally play audio (unless it is stopped by something else)
     */
    void onAudioFocusChanged(boolean haveFocus);

  }

  /**
   * A state change / playback related event listener that will be notified of changes to the
   * state of the streaming audio.
   */
  @SuppressWarnings({"EmptyMethod", "WeakerAccess"})
  public interface OnStateChangedListener {
    /**
     * Called when something has caused audio playback to halt.  This may come from various other
     * events that halt the controller explicitly or simply running out of media to play
     */
    void onStopped();

    /**
     * Called very early in the stream loading process.  It may or may not contain valid audio
     * data yet and certainly will NOT be playable.
     */
    void onLoading();

    /**
     * Called when the list of streams has been changed externally using {@link #playStreams(List, int)}
     */
    void onNewStreams();

    /**
     * Fired upon the successful setup of a new media stream.  This means that the stream has started
     * allowing audio data to stream to the listener
     */
    void onPlaying();

    /**
     * Fired when the current stream or a new stream is having to BUFFER (NOT STOP) in order to play
     */
    void onBuffering();

  }

  /**
   * A ref container that encapsulates a set of callbacks are used to interact with a {@link MediaPlayer}
   * instance and handle the events that it emits properly.  Since {@link MediaPlayer} base objects
   * hang on to their listeners, we only keep a weak link back to the controller so it can't leak
   */
  private static class MediaPlayerCallbackHandler implements MediaPlayer.OnPreparedListener,
                                                             MediaPlayer.OnCompletionListener,
                                                             MediaPlayer.OnErrorListener,
                                                             MediaPlayer.OnInfoListener {

    /** nullable since GC can happen w.o other forms of destruction */
    private final WeakReference<StreamingAudioController> wController;

    public MediaPlayerCallbackHandler(StreamingAudioController controller) {
      wController = new WeakReference<>(controller);
    }

    /**
     * Accessor method for attaching the callbacks to the MediaPlayer
     *
     * @param mp the media player we want to set the callbacks on
     */
    public void setCallbacks(MediaPlayer mp) {
      mp.setOnPreparedListener(this);
      mp.setOnCompletionListener(this);
      mp.setOnErrorListener(this);
      mp.setOnInfoListener(this);
    }

    /**
     * Called when the end of a media source has been reached during playback.
     *
     * @param mp the MediaPlayer that reached the end of the file
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
      StreamingAudioController controller = wController.get();
      if (controller != null) {
        Log.d(TAG, "MediaPlayer callback: onCompletion called.  Current state is" + stateToString(controller.mState));
        // playNext clears the saved seek, so the next stream starts from its beginning. After the
        // last stream the player is released through STOPPED.
        if (controller.hasNext()) {
          // more streams are available, move to the next one
          controller.playNext();
        } else {
          // Last stream has completed, shut down the stream
          controller.abandonAudioFocus();
          controller.changeState(STATE_STOPPED);
        }
      } else {
        Log.w(TAG, "MediaPlayer callback handler got a completion event after the StreamingAudioController was destroyed");
      }
    }

    /**
     * Called to indicate an error. The player will be reset and must be
     * reinitialized.
     *
     * @param mp    the MediaPlayer the error pertains to
     * @param what  the type of error that has occurred:
     *              <ul>
     *              <li>{@link MediaPlayer#MEDIA_ERROR_UNKNOWN}
     *              <li>{@link MediaPlayer#MEDIA_ERROR_SERVER_DIED}
     *              </ul>
     * @param extra an extra code, specific to the error. Typically
     *              implementation dependent.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
      StreamingAudioController controller = wController.get();
      if (controller != null) {
        Log.e(TAG, String.format("MediaPlayer fired an onError event with what=%d and extra=%d: Current state is %s",
            what, extra, stateToString(controller.mState)));
        // In all stages of playing a media file we consider ANY error a failure in playback, prep failure, etc.  So we can lump all the states together and be happy
        controller.recordPlaybackEvent(false);
        // Focus is abandoned before the state change. The STOPPED callback from ERROR then goes
        // out with focus already released.
        controller.abandonAudioFocus();
        controller.changeState(STATE_ERROR);
      } else {
        Log.e(TAG, "MediaPlayer callback handler got an onERror event after the StreamingAudioController was destroyed");
      }
      // Returning true tells MediaPlayer the error was handled, so onCompletion is not also called
      // for it.
      return true;
    }

    /**
     * Called when the media file is ready for playback.
     *
     * @param mp the MediaPlayer that is ready for playback
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
      StreamingAudioController controller = wController.get();
      if (controller != null) {
        controller.recordPlaybackEvent(true);
        Log.d(TAG, "MediaPlayer callback: onPrepared called.  Current state is " + stateToString(controller.mState));
        // resumeStream must run before the READY change below. sendStateCallback then sees
        // isPlaying() true and sends CALLBACK_PLAYING. Without focus the player stays unstarted,
        // so READY sends CALLBACK_STOPPED until focus returns.
        if (controller.mHasFocus) {
          // We got focus, MediaPlayer finished setup WITH FOCUS, we're done, lets keep playing
          controller.resumeStream();
        }
        // Otherwise we're just preparing but not playing until we get focus back.  Once
        // we do then all we need to do is call resume on the stream (perhaps with a
        // delay)
        controller.changeState(STATE_READY);
      } else {
        Log.e(TAG, "MediaPlayer callback handler got an onPrepared event after the StreamingAudioController was destroyed");
      }
    }

    /**
     * Called to indicate an info or a warning.
     *
     * @param mp    the MediaPlayer the info pertains to.
     * @param what  the type of info or warning.
     *              <ul>
     *              <li>{@link MediaPlayer#MEDIA_INFO_UNKNOWN}
     *              <li>{@link MediaPlayer#MEDIA_INFO_VIDEO_TRACK_LAGGING}
     *              <li>{@link MediaPlayer#MEDIA_INFO_VIDEO_RENDERING_START}
     *              <li>{@link MediaPlayer#MEDIA_INFO_BUFFERING_START}
     *              <li>{@link MediaPlayer#MEDIA_INFO_BUFFERING_END}
     *              <li>{@link MediaPlayer#MEDIA_INFO_BAD_INTERLEAVING}
     *              <li>{@link MediaPlayer#MEDIA_INFO_NOT_SEEKABLE}
     *              <li>{@link MediaPlayer#MEDIA_INFO_METADATA_UPDATE}
     *              </ul>
     * @param extra an extra code, specific to the info. Typically
     *              implementation dependent.
     * @return True if and only IF the info provided returned a properly handled callback.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
      boolean handled = false;
      StreamingAudioController controller = wController.get();
      if (controller != null) {
        handled = true;
        // If the stream has degraded or recovered (buffering or seeking) notify listeners
        switch (what) {
          // Buffering is reported without changing mState, so the controller stays READY while
          // listeners see onBuffering.
          case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            // The middle of the road part of the stream is having to buffer before it can be
            // played again
            controller.sendCallback(CALLBACK_BUFFERING);
            break;
          // BUFFERING_END re-sends the callback for the current state, so listeners get PLAYING,
          // or STOPPED if paused, rather than a dedicated end-of-buffering event.
          case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            // Now the stream is LIVE! Yippy!
            controller.sendStateCallback();
            break;
          default:
            // Not one of our types, return false to indicate that it wasn't rightly handled
            handled = false;
            break;
        }
      } else {
        Log.e(TAG, "MediaPlayer callback handler got an onInfo event after the StreamingAudioController was destroyed");
      }
      return handled;
    }
  }

  /**************************************************************************************************
   *
   * Laundry, just some rando methods to make this all possible
   *
   **************************************************************************************************/

  private static String callbackToString(int callback) {
    String result;
    switch (callback) {
      case CALLBACK_INVALID:
        result = "CALLBACK_INVALID";
        break;
      case CALLBACK_STOPPED:
        result = "CALLBACK_STOPPED";
        break;
      case CALLBACK_LOADING:
        result = "CALLBACK_LOADING";
        break;
      case CALLBACK_PLAYING:
        result = "CALLBACK_PLAYING";
        break;
      case CALLBACK_BUFFERING:
        result = "CALLBACK_BUFFERING";
        break;
      case CALLBACK_NEW_STREAMS:
        result = "CALLBACK_NEW_STREAMS";
        break;
      default:
        // For example, 7 gives "UNKNOWN(7)".
        result = String.format("UNKNOWN(%d)", callback);
        break;
    }
    return result;
  }

  //******************************
  //  Implementation Details
  //******************************

  /**
   * The current state of the player.  Only set using <code>changeState</code> and should ONLY be
   * accessed from the main thread
   */
  private int mState = STATE_IDLE;

  /**
   * The media player that we'll use to actually stream the radio.  Can be null at the following times:
   * <ul>
   * <li><b>At start:</b>   The player is only created once a stream is actually loaded</li>
   * <li><b>@ release:</b>  The release process will generally clean up the player so null is totally valid here</li>
   * </ul>
   */
  private MediaPlayer mediaPlayer;

  /**
   * A weak reference to the context that was provided in the constructor.
   */
  private final WeakReference<Context> wContext;

  /**
   * A reference to the MediaAudibleListener that was provided in the constructor.  It should be
   * notified any time audio is taken away from us or we gain it back.
   */
  private final WeakReference<OnMediaAudibleListener> wMediaAudibleListener;

  /**
   * A flag that determines if we currently have audio focus.  If this is set to true then audio focus
   * was passed along to us (or we requested it and got it) and we can generally play sounds when
   * the player is okay.  This is used internally to make sure that we don't try to 'play' on every
   * state change if we're not actually 'allowed' to play.
   */
  private boolean mHasFocus = false;

  /**
   * A variable that indicates (using the same values as the audio focus listener) that if we have
   * lost focus (detect by {@link #mHasFocus} == false) that the reason we lost it was {@link #mFocusLostReason}
   * which is set to {@link AudioManager#AUDIOFOCUS_GAIN} once focus has been recovered.
   * <p/>
   * Starts at -1.
   */
  private int mFocusLostReason = -1;

  /**
   * The seek position (in milliseconds) set when ever we (temporarily lose focus) stop the radio
   * <p/>
   * Defaults to -1 which is an invalid seek position
   */
  private int mFocusLostSeek = INVALID_INDEX;

  /**
   * The ordered list of {@link PlayableAudioEntry} streams that this service/controller can play.
   * Most operations work on an index within this list so care must be taken to not be careless with
   * changing this list without updating those indexes too.  Occasionally this list can be just one
   * playable in which case the only valid index is 0.
   * <p/>
   * Assumed to be 0 length by default
   */
  private List<PlayableAudioEntry> mStreamList = ImmutableList.of();

  /**
   * The index of the @{code mStreamList} for the stream that we are currently on.  This <b>MAY</b>
   * have changed between the time {@link #getCurrentStream()} was called and the time its
   * returned.
   * <p/>
   * Defaults to {@link #INVALID_INDEX} (no playables setup yet).
   */
  private int mStreamIndex = INVALID_INDEX;

  /** An audio stream callback that was the last thing that we sent (SCREW IOC) */
  private int mLastCallback = CALLBACK_INVALID;

  /**
   * A list of all of the android listeners that we have notifications to send UI (basically anyone that pays
   * attention in any state).  A given thread may SEND these callbacks on so synchronize on the Array when
   * iterating, writing, etc
   * <p/>
   * Set to null on {@link #teardown()} so it can be annihilated from memory when the player is done.
   */
  private List<WeakReference<OnStateChangedListener>> mOnStateChangedListeners = new ArrayList<>();

  /** A handler that is bound to the thread that created the controller.  Used for CallBacks */
  private final Handler mHandler = new Handler();

  /** A runnable that is used as a watchdog.  If the content takes too long too prepare/run, then it can be fired off and used to promt an error */
  private Runnable mWatchdog = null;

  private final AudioManager mAudioManager;

  /**
   * Completion/Error callbacks wrapper to handle cleanup, change state, notify listeners, etc
   */
  private MediaPlayerCallbackHandler mMediaCallback;

  /**
   * Set to true any time {@link #changeActiveStream(int, boolean)} is called in order to
   * call for the creation of a new stream.  Used so that we know if state callbacks need us to do
   * 'stuff' with metrics, session, etc.
   * <p/>
   * Reset to false once the playback event for the stream has been recorded
   */
  private boolean mEventForStream = false;

  //******************************
  //  API Implementations
  //******************************

  /**
   * Configures the MediaPlayer to allow it to understand the url that was received.  If an error
   * occurs while setting up the new data source then we must reset the media player and we should
   * consider and inform the user that an error occured
   *
   * @param result A list of urls that were the result of taking the url provided by the current
   *               stream and then translating it into a playable url.  This can be empty, indicating
   *               nobody wanted this url or that the url is already playable.
   */
  public void prepareAudioStream(List<String> result) {
    ImmutableList.Builder<String> stringBuilder = ImmutableList.builder();
    // An empty resolution is not a failure. The entry's raw url is tried as the only candidate.
    if (result.size() == 0) {
      // Encode the failure for logging purposes, continue attempting since who knows, maybe this particular url ALSO conforms to our idea of playable time
      PlayableAudioEntry current = mStreamList.get(mStreamIndex);
      Log.e(TAG, "Resolved 0 playable urls from current playable " + current.audioUrl +
          ".  Attempting to continue by using the raw url");
      stringBuilder.add(current.audioUrl);
    } else {
      // Something was found by a StreamProvider, take that as a good sign and attempt to continue
      Log.i(TAG, String.format("Url %s parsed to %d stream urls %s", getCurrentStream().audioUrl,
          result.size(), result));
      stringBuilder.addAll(result);
    }
    ImmutableList<String> streamUrls = stringBuilder.build();

    // The first url that setDataSource accepts wins. Each IOException moves on to the next
    // candidate.
    boolean dataSourceSet = false;

    // Iterate through the possible urls and take the first one that actually makes sense
    for (String url : streamUrls) {
      try {
        // This can be a file uri, content provider, relative file path or http://
        // and the class will sort it all out so we're good
        mediaPlayer.setDataSource(url);
        dataSourceSet = true;
      } catch (IOException e) {
        Log.w(TAG, String.format("Failed to set %s as the media play data source", url), e);
        continue;
      }
      // As soon as we find something that works, break from the loop
      break;
    }

    if (dataSourceSet) {
      // The watchdog is posted before prepareAsync so a prepare that never calls back still fails
      // after the timeout. It survives the PREPARING change because changeState keeps it for that
      // state.
      postPrepareWatchdog();
      mediaPlayer.prepareAsync();
      changeState(STATE_PREPARING);
    } else {
      // abandonn all hope for playback, this ended too quickly
      Log.e(TAG, "Failed setDataSource with any of the available urls, Current stream may not be playable by MediaPlayer");
      // Reached only when every candidate url threw. ERROR releases the player.
      changeState(STATE_ERROR);
    }
  }

  /** @param newState The new state to change to */
  private void changeState(int newState) {
    // DEAD is terminal. Any transition attempted after teardown throws here.
    com.google.common.base.Preconditions.checkState(mState != STATE_DEAD, "Attempting to change State on a DEAD controller, something is wrong");
    // Accepts exactly -1 through 5, the range of the STATE_ constants.
    com.google.common.base.Preconditions.checkArgument(newState >= STATE_MIN && newState <= STATE_MAX, String.format("Invalid state: %d is not a recognized state", newState));
    Log.d(TAG, String.format("Changing state from %s -> %s", stateToString(mState), stateToString(newState)));
    // The state is stored before the switch and the callback, so releaseMediaPlayer and
    // sendStateCallback both act on the new state, not the old one.
    mState = newState;
    // The flag is read before the switch so that any state leaving a posted watchdog behind
    // cancels it. The one exception is PREPARING below: prepareAudioStream posts the watchdog just
    // before entering that state, and cancelling it there would leave the prepare with no timeout.
    boolean clear_watchdog = mWatchdog != null;
    switch (mState) {
      // IF the next state is an 'ended' state, stop & release the player and cancel the old watchdog
      // Since we're ending here there's no need to consider establishing a new watchdog state
      case STATE_ERROR:
      case STATE_DEAD:
      case STATE_STOPPED:
        // Every end state releases the player. A later play has to go through changeActiveStream,
        // which creates a new one.
        releaseMediaPlayer();
        break;
      // If the next state is a preparing state, and not an end state, then we'll set up a new watchdog, this can mess up
      // the 'end watchdog' check above so have to exclude it here
      case STATE_PREPARING:
        clear_watchdog = false;
        break;
      default:
        break;
    }
    if (clear_watchdog) {
      cancelPrepareWatchdog();
    }
    sendStateCallback();
  }

  /**
   * Sends the first callback appropriate for the state that the player is in.  This is the state
   * you should send callbacks for after the state has changed or for those odd times when you need
   * to indicate the state WITHOUT changing it (ie from buffering to playing)
   */
  private void sendStateCallback() {
    // We're taking advantage of the fact that CALLBACK_INVALID is == -1 so as soon as we get here we can be sure that
    // those are the ones that must indicate nothing gets fired.
    int callback = CALLBACK_INVALID;
    // Fired when moved from paused->playing or changing streams
    switch (mState) {
      case STATE_ERROR:
      case STATE_DEAD:
      case STATE_STOPPED:
        callback = CALLBACK_STOPPED;
        break;
      case STATE_READY:
        // READY with a paused player is reported as stopped.
        callback = mediaPlayer.isPlaying() ? CALLBACK_PLAYING : CALLBACK_STOPPED;
        break;
      case STATE_LOADING:
        callback = CALLBACK_LOADING;
        break;
    }
    // IDLE and PREPARING map to no callback, so listeners keep the last one sent.
    if (callback != CALLBACK_INVALID) {
      sendCallback(callback);
    }
  }

  /**
   * Fires the provided callback to every live listener and preserves that value as the last
   * callback sent
   *
   * @param callback The callback constant to send
   */
  private void sendCallback(int callback) {
    // CALLBACK_NEW_STREAMS is not kept as mLastCallback. A listener registering later is brought
    // up to date with the playback state, not with a list change.
    Log.d(TAG, String.format("Issuing callback %s (was %s)",
        callbackToString(callback), callbackToString(mLastCallback)
    ));
    // New streams isn't so much an update to just saying we have a new list so we don't actually want to record it
    if (callback != CALLBACK_NEW_STREAMS) {
      // Its not a special callback so go ahead and record this as the last callback so that if we reconnect we'll actually get the status of the stream
      mLastCallback = callback;
    }
    synchronized (mOnStateChangedListeners) {
      Iterator<WeakReference<OnStateChangedListener>> iterator = mOnStateChangedListeners.iterator();
      while (iterator.hasNext()) {
        WeakReference<OnStateChangedListener> wListener = iterator.next();
        // Resolve the listener from the weak reference
        OnStateChangedListener listener = wListener.get();
        // Listeners are held weakly, so collected ones are pruned here while iterating. Removing
        // through the iterator avoids a ConcurrentModificationException.
        if (listener == null) {
          // The listener was collected, clean it out
          iterator.remove();
          Log.w(TAG, "Removing a dead listener " + wListener + ", count is now " + mOnStateChangedListeners.size());
        } else {
          sendCallback(callback, listener);
        }
      }
    }
  }

  /**
   * Fires the callback on the provided listener but does NOT update the lastCallback value.  Use
   * {@link #sendCallback(int)} for normal callbacks but if you're firing it for a <b>specific</b> listener
   * to bring it up to speed (and that listener appears to be just registering) then you should use this
   * instead.
   *
   * @param callback The callback constant to send
   */
  private void sendCallback(int callback, OnStateChangedListener listener) {
    // Unrecognised values, including CALLBACK_INVALID, fire nothing.
    switch (callback) {
      case CALLBACK_STOPPED:
        listener.onStopped();
        break;
      case CALLBACK_LOADING:
        listener.onLoading();
        break;
      case CALLBACK_PLAYING:
        listener.onPlaying();
        break;
      case CALLBACK_BUFFERING:
        listener.onBuffering();
        break;
      case CALLBACK_NEW_STREAMS:
        listener.onNewStreams();
        break;
    }
  }

  /**
   * Attempts to find the specified listener and returns its index (if it exists) otherwise just
   * returns -1 if the listener didn't exist
   *
   * @param target The listener we want to find the index of
   * @return The index, if it was found in {@link #mOnStateChangedListeners} or -1 if it didn't exist
   */
  private int findStateListenerIndex(OnStateChangedListener target) {
    int index = 0;
    for (WeakReference<OnStateChangedListener> wListener : mOnStateChangedListeners) {
      OnStateChangedListener listener = wListener.get();
      // Matching is by identity, not equals(). A collected reference yields null and only matches
      // a null target.
      if (listener == target) {
        break;
      }
      index++;
    }
    // When the loop ends without a match, index equals the list size, so it is turned into -1. For
    // example, with 3 listeners and no match, index reaches 3.
    if (index >= mOnStateChangedListeners.size()) {
      index = -1;
    }
    return index;
  }

  /** Spawns a new watchdog runnable that will attempt to stage a failure if the playback doesn't complete by the allotted time */
  private void postPrepareWatchdog() {
    // Only one watchdog may be pending. changeState cancels it on every state except PREPARING.
    com.google.common.base.Preconditions.checkState(mWatchdog == null, "Attempting to post a watchdog while there is already one in progress");
    Log.d(TAG, "Posting watchdog for stream prepare " + getCurrentStream());
    mWatchdog = new Runnable() {
      @Override
      public void run() {
        failPrepareWatchdog();
      }
    };
    // The timeout is in milliseconds: 30 * 1000 = 30000.
    mHandler.postDelayed(mWatchdog, PREPARE_TIMEOUT_IN_SECS * 1000);
  }

  /** Destroys the Watchdog runnable and replaces it with null */
  private void cancelPrepareWatchdog() {
    com.google.common.base.Preconditions.checkState(mWatchdog != null, "Attempting to cancel a watchdog that no longer exists");
    Log.d(TAG, "Canceling prepare watchdog");
    mHandler.removeCallbacks(mWatchdog);
    mWatchdog = null;
  }

  /**
   * The prepare watchdog is failing the current stream so data needs sent to the metrics server and
   * an error state needs sent to the UI.
   */
  private void failPrepareWatchdog() {
    Log.e(TAG, String.format("Failed to play %s in %d seconds", getCurrentStream(), PREPARE_TIMEOUT_IN_SECS));
    // If onPrepared or onError already recorded the event for this stream, the one-shot flag is
    // cleared and this records nothing.
    recordPlaybackEvent(false);
    // Abandon all hope, don't hope than someone is going to change the state magically
    abandonAudioFocus();
    changeState(STATE_ERROR);
    // changeState(STATE_ERROR) above has already cancelled this runnable through
    // cancelPrepareWatchdog, because mWatchdog was non-null. The field is null after this line
    // either way.
    mWatchdog = null;
  }

  /**
   * Resumes the stream and fires off any events that need to be fired off because the stream was
   * resumed (either initialized or just out of a delay).  Seek position is set based on the last seek position marked
   * <code>mFocusLostSeek</code>
   * <p/>
   * Should only be called when the MediaPlayer is ready to be, and has focus to respond to it.  (see {@link #requestAudioFocus()}
   * for retrieving audio focus back in case you don't have it).
   */
  private void resumeStream() {
    com.google.common.base.Preconditions.checkState(mHasFocus, "Attempting to resume a stream without having audio focus");
    Log.i(TAG, String.format("Resuming stream with seek=%d (Stream = %s)", mFocusLostSeek, getCurrentStream()));
    // Only set the seek position if we had a valid position recorded.  Otherwise we will probably be playing from the start
    if (mFocusLostSeek > 0) {
      // Only positions above 0 are restored. Both 0 and INVALID_INDEX (-1) start from the
      // beginning. The saved position is consumed so it is applied once.
      mediaPlayer.seekTo(mFocusLostSeek);
      mFocusLostSeek = INVALID_INDEX;
    }
    mediaPlayer.start();
  }

  /**
   * Changes the active stream to the one at the provided index without forcing a reload.
   *
   * @param index The index of the Stream to load and attempt to play.
   */
  private void changeActiveStream(int index) {
    changeActiveStream(index, false);
  }

  /**
   * Loads the stream at the provided index and reconfigures the player to play from the beginning
   * of the stream.  If the stream's url couldn't be resolved into a playable url then an error will
   * be sent to the callbacks.
   * <p/>
   * The logic contained in this method is used in many places as the final step to actually get
   * something working.  It is NOT appropriate to call this method as a 'play' method and consumers
   * should not consider this a valid public API call.  If you're tempted to use it, than you're
   * probably not going to be satisfied with the results.
   *
   * @param index        The index of the Stream to load and attempt to play.  It is clamped to the playlist bounds.
   *                     If the index == {@link #mStreamIndex} and no reload is forced then a paused stream is resumed
   * @param reloadStream Whether or not to force a new stream to be loaded even if we're already playing the current stream
   */
  private void changeActiveStream(int index, boolean reloadStream) {
    Preconditions.checkOnMainThread("Active stream should only be changed on the main thread");
    final Context context = wContext.get();
    com.google.common.base.Preconditions.checkNotNull(context, "StreamingAudioController shouldn't be used after the service is destroyed");
    Log.d(TAG, String.format("Changing Active stream from %d -> %d (Reload = %B): State is %s",
        mStreamIndex, index, reloadStream, stateToString(mState)
    ));
    // Make sure that we're setting up a playable index
    if (index < 0) {
      // The index is clamped to the playlist. With 3 streams, -1 becomes 0 and 5 becomes 2.
      index = 0;
    } else if (index >= mStreamList.size()) {
      // With an empty playlist any non-negative index ends at -1, the same value as INVALID_INDEX.
      index = mStreamList.size() - 1;
    }

    // makes sure we aren't playing the same thing twice
    if (reloadStream == false && index == mStreamIndex) {
      // Without a forced reload, choosing the current stream never restarts it. A READY but paused
      // player is resumed through togglePlayPause; any other state is left untouched.
      Log.d(TAG, "Attempting to change the active stream to the stream that is already active");
      // The player may have been paused but there is no way of noticing that without checking the isPlaying state here.
      // Imagine the player is paused somehow. It finally gets focus but since its just resuming and not staring its not going to fire off ANY callbacks
      // until something like a buffer occurs.  It won't be 'just start' because its already there it just doesn't know it so we should notice and do it
      // for it. Faking it if you will.  This would kick in if some UI tried to play a stream that was already on the list (and thus was never stopped).
      // Just a quick hack to make sure that that we at least notice we have some playable content
      if (mState == STATE_READY && mediaPlayer.isPlaying() == false) {
        Log.d(TAG, "Noticed the player is paused for this entry, resuming playback");
        togglePlayPause();
      }
      return;
    }
    // The index is stored before focus is requested. If focus is refused, mStreamIndex still
    // points at the new stream, and a later togglePlayPause reloads it.
    mStreamIndex = index;
    // If we don't have audio focus then we need to make that happen first both so that the use can control playback of other streams and so that we only play if okay
    if (mHasFocus || requestAudioFocus()) {
      // YIPPY, we have focus, this new stream of ours can play any time it likes
      mEventForStream = true;
      // The mEventForStream flag set above arms recordPlaybackEvent for this stream.
      if (mediaPlayer == null) {
        initializePlayer();
      }
      // Reset the player so it can take the new data source
      mediaPlayer.reset();
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      // The reset above puts the player back in its Idle state. MediaPlayer only accepts
      // setDataSource from Idle, which prepareAudioStream calls once the url resolves.
      changeState(STATE_LOADING);
      // Resolve the entry's url into playable urls, then prepare the player on the handler's thread
      final PlayableAudioEntry newPlayable = mStreamList.get(index);
      // The index is captured here because mStreamIndex may change before the future completes,
      // and the posted runnables compare against it.
      final int loadIndex = index;
      ListenableFuture<List<String>> loadFuture = PlayableAudioEntries.getPlayableUrl(context, newPlayable.audioUrl);
      Futures.addCallback(loadFuture, new FutureCallback<List<String>>() {
        @Override
        public void onSuccess(final List<String> result) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              // Both future callbacks are posted to mHandler so the state checks and player calls
              // run on the thread that owns the controller. A result is dropped unless the
              // controller is still LOADING the same index. A stop, an error, or a switch to
              // another stream before the url resolves therefore makes the late result a no-op.
              if (mState == STATE_LOADING && mStreamIndex == loadIndex) {
                prepareAudioStream(result);
              }
            }
          });
        }

        @Override
        public void onFailure(final Throwable t) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              if (mState == STATE_LOADING && mStreamIndex == loadIndex) {
                Log.e(TAG, String.format("Failed to resolve PlayableAudioEntry stream url %s to a playable url", newPlayable.audioUrl), t);
                changeState(STATE_ERROR);
              }
            }
          });
        }
      });
    } else {
      // This wasn't valid so abandon all hope
      Log.w(TAG, "unable to get audio focus in changeActiveStream, user will need to request again");
    }
  }

  private void reloadActiveStream() {
    // Forces a reload of the same index. A plain changeActiveStream call with the current index
    // would only resume.
    changeActiveStream(mStreamIndex, true);
  }

  /**
   * Requests the audio focus from the audio manager so that we can play whenever the user will be
   * allowed to.
   * <p/>
   * This should ONLY be called when:
   * <ul>
   * <li>We have paused/stopped the stream ourselves for some reason and now want to resume</li>
   * <li>We have not gotten focus yet and need to notify others that we intend to be playing audio</li>
   * </ul>
   *
   * @return True if good to go with the listener registered, false if there was some crudness while
   * trying to grab the focus
   */
  private boolean requestAudioFocus() {
    // Callers must check mHasFocus first, as changeActiveStream does with "mHasFocus ||
    // requestAudioFocus()". A second request while focus is held fails this check.
    com.google.common.base.Preconditions.checkState(mHasFocus == false, "attempting to request audio focus while its already held");
    int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    boolean success = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    if (success) {
      Log.d(TAG, "Audio focus gained");
      // Let the audible listener know that we now hold audio focus
      notifyAudioFocusChanged(true);
      // The listener is told before mHasFocus flips, so during onAudioFocusChanged(true) this
      // controller still reports no focus.
      mHasFocus = true;
    } else {
      // Too bad, the stream will be paused and the listeners will know it so the user will have to just take our word for it
      Log.w(TAG, "Requested Audio focus but failed to get it");
    }
    return success;
  }

  /**
   * Abandons audio focus and tells the audio listener to go ahead and revoke the permissions that
   * allow this broadcast to proceed.  Doesn't pause the stream or make any other calls
   */
  private void abandonAudioFocus() {
    // Tell the audio manager that we don't need the audio focus anymore
    if (mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      // mHasFocus is only cleared when the abandon request is granted. Calling this while focus is
      // not held sends no notification.
      Log.d(TAG, "Audio focus abandoned");
      // Only notify the listener if we actually held focus
      if (mHasFocus) {
        notifyAudioFocusChanged(false);
        mHasFocus = false;
      }
    } else {
      // Problem too bad audio focus will NOT be abandon so user will just have to ring us up on their own when they want to stop listening
      Log.w(TAG, "Requested abandonment of audio focus but the request wasn't granted");
    }
  }

  /**
   * Callback that will be fired when audio focus changes.  On a gain we try to recover from the
   * prior loss; on any other change we drop focus and, depending on the kind of loss, duck, pause
   * (hanging on to the seek position) or stop playback
   *
   * @param focusChange An int that is one of the <code>AUDIOFOCUS</code> Statics that are defined
   *                    by Android as being constants for what happens to audio focus
   */
  @Override
  public void onAudioFocusChange(int focusChange) {
    Log.d(TAG, "Audio focus changed, new state is " + focusChange);
    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
      // Somehow we have regained audio focus, either from temporary loss or from a bad user
      // so we may need to reload the stream with the requisite seek
      recoverAudioFocus();
      return;
    }
    // Any other change means we no longer hold focus
    mHasFocus = false;
    // Every change other than AUDIOFOCUS_GAIN drops the focus flag and notifies the audible
    // listener, including untracked values that reach the default case.
    notifyAudioFocusChanged(false);
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        // A pretty strong claim to the audio but we can handle just turning the volume down and not actually stopping.
        Log.i(TAG, "Audio focus lost but we can duck it");
        // Ducking lowers both channels to 30% of full volume. recoverAudioFocus restores 1f on
        // regaining focus.
        mediaPlayer.setVolume(0.3f, 0.3f);
        mFocusLostReason = focusChange;
        break;

      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        Log.i(TAG, "Audio focus lost transiently");
        // Pause the media player because we are no longer functioning well &without audio focus.
        if (getDuration() >= 0) {
          // Outside READY, both getDuration and getStreamPosition return 0. The saved seek is then
          // 0, which resumeStream treats as no position to restore.
          mFocusLostSeek = getStreamPosition();
        }
        mediaPlayer.pause();
        mFocusLostReason = focusChange;
        break;

      case AudioManager.AUDIOFOCUS_LOSS:
        Log.i(TAG, "Audio focus lost indefinitely");
        // lose the focus with out knowing how long its going to be lost we need to stop playing
        // and record that we will STILL be playing after the focus is re-gained
        if (getDuration() >= 0) {
          // The position must be read before the STOPPED change below, because that change
          // releases the player.
          mFocusLostSeek = getStreamPosition();
        }
        // mFocusLostReason is assigned after changeState, so the STOPPED callback goes out while
        // the previous reason is still recorded.
        changeState(STATE_STOPPED);
        // setState does the stop and shutdown so we don't need to do it here
        mFocusLostReason = focusChange;
        break;

      default:
        Log.d(TAG, "Audio focus changed to untracked state " + focusChange);
        break;
    }
  }

  /**
   * Attempts to recover from the loss of {@link #mHasFocus}.  If the last lost focus was only
   * ducked then this will simply restore the volume, a transient loss resumes the paused player
   * (or reloads the stream if the player is gone) and a full loss reloads the active stream.
   */
  private void recoverAudioFocus() {
    // mFocusLostReason is AUDIOFOCUS_GAIN only after a completed recovery. A second GAIN without a
    // loss in between fails here. The starting value -1 passes and matches no case below.
    com.google.common.base.Preconditions.checkState(mFocusLostReason != AudioManager.AUDIOFOCUS_GAIN, "attempting to regain audio focus without tracking a prior loss of focus");
    // Lets rock just because we can even if we can't
    mHasFocus = true;
    // mHasFocus is set true above first, so reloadActiveStream takes the mHasFocus branch in
    // changeActiveStream. Otherwise requestAudioFocus would be called while the system has just
    // granted focus.
    switch (mFocusLostReason) {
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        // try to restore volume iff we can because we are in a ducked state
        mediaPlayer.setVolume(1f, 1f);
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        // Play the MediaPlayer again if we're still in a temp loss state.
        if (mediaPlayer != null && mState == STATE_READY) {
          // The paused player still holds its position, so the saved seek is discarded rather than
          // applied again by a later resumeStream.
          mFocusLostSeek = INVALID_INDEX;
          mediaPlayer.start();
        } else {
          Log.w(TAG, "Player came back from transient focus lost and found the player gone, reloading last track");
          reloadActiveStream();
        }
        break;
      // reloadActiveStream keeps mFocusLostSeek. Once the reloaded stream is prepared with focus,
      // resumeStream seeks to the position saved at the loss.
      case AudioManager.AUDIOFOCUS_LOSS:
        // We lost all of our radio status and now we must try to regain it without releasing or starting
        reloadActiveStream();
        break;
    }
    notifyAudioFocusChanged(true);
    // Marks the loss as handled, which the check at the top of this method relies on.
    mFocusLostReason = AudioManager.AUDIOFOCUS_GAIN;
  }

  /**
   * Notifies the {@link OnMediaAudibleListener} that audio focus has changed (captured or revoked
   * at the discretion of the caller).
   *
   * @param haveFocus True if the listener should take it as its been given focus, False if its being taken away
   */
  private void notifyAudioFocusChanged(boolean haveFocus) {
    OnMediaAudibleListener listener = wMediaAudibleListener.get();
    // A collected audible listener fails here rather than being skipped silently.
    com.google.common.base.Preconditions.checkNotNull(listener, "Audibility changed after OnMediaAudibleListener went away");
    listener.onAudioFocusChanged(haveFocus);
  }

  /**
   * Records a playback event about media playing in the {@link MLNSession}.  This can
   * be an event about media being successfully played or one that was unsuccessful.
   * <p/>
   * It will only be recorded if a new stream has been applied AND the context wasn't GCd.
   *
   * @param success True if the attempt to play the media was successful (wasn't an error state) and false otherwise
   */
  private void recordPlaybackEvent(boolean success) {
    // The flag makes recording one-shot per stream. Whichever of onPrepared, onError or the
    // watchdog fires first records success or failure, and later calls do nothing. The flag is
    // cleared even when the context is gone, so the event is dropped rather than recorded later.
    if (mEventForStream) {
      mEventForStream = false;
      PlayableAudioEntry currentAudio = getCurrentStream();
      Context context = wContext.get();
      if (context != null) {
        MLNSession session = MLNSession.getExistingInstance(context);
        MLNEventFactory factory = session.getEventFactory();
        // Create a success or failure event depending on if this was an error
        final MLNEvent event;
        if (success) {
          event = factory.createMediaPlayedEvent(
              currentAudio.categoryId, currentAudio.categoryName,
              currentAudio.subCatId, currentAudio.subCatName,
              currentAudio.audioUrl
          );
        } else {
          event = factory.createMediaFailedEvent(
              currentAudio.categoryId, currentAudio.categoryName,
              currentAudio.subCatId, currentAudio.subCatName,
              currentAudio.audioUrl
          );
        }
        Log.i(TAG, String.format("Recording playback event (success=%B) for %s", success, currentAudio.audioUrl));
        session.recordEvent(event);
      } else {
        Log.w(TAG, String.format("Attempted to record playbackEvent (success=%B) for url %s but context was null", success, currentAudio));
      }
    }
  }

}
