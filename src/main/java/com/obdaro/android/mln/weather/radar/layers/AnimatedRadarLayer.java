/*
 * Shows an animated radar GIF over a Google Map and fetches it again each time the visible region
 * settles. Camera changes arrive through onCameraBoundsChange. It skips them during a touch or
 * when they equal the last requested state, builds a request URL from the bounds and half the
 * viewport size, and starts a DownloadTask. The task saves the response to a temp file and hands
 * it to RadarView, which decodes the frames on a background thread and loops them in onDraw at
 * twice the image size. mLastRequestedUrl is shared across these steps so only the newest request
 * reaches the screen; touchStart hides the view and touchEnded replays the final camera state.
 */
package com.obdaro.android.mln.weather.radar.layers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.weather.radar.RadarLoadingDelegate;
import com.obdaro.android.tools.data.NetworkUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.FileUtils;

public class AnimatedRadarLayer extends BaseMapLayer {
	private static final String TAG = AnimatedRadarLayer.class.getSimpleName();

	/**
	 * Newest URL handed to a download; DownloadTask compares its own URL against this in both
	 * onPreExecute and onPostExecute to drop stale work.
	 */
	private Optional<String> mLastRequestedUrl = Optional.absent();
	/**
	 * State behind the newest request, used to skip repeat requests; it is cleared in touchStart
	 * so the replay from touchEnded is not dropped as a duplicate.
	 */
	private Optional<MapBoundState> mLastMapState = Optional.absent();
	private DownloadTask mActiveDownloadTask;
	private RadarView mRadarView;
	/**
	 * True between touchStart and touchEnded; while set, camera changes are ignored and only the
	 * last one is replayed on release.
	 */
	private boolean mActiveTouchEvent = false;

	/**
	 * Called when the layer is attached to the Google Map.
	 * Adds the radar view on top of the map container.
	 */
	@Override
	public void attachMap(Context context, GoogleMap googleMap,
			ViewGroup mapContainer, RadarLoadingDelegate loadingDelegate) {
		// super.attachMap runs an initial camera change, so a download can already be started
		// before mRadarView is created below.
		super.attachMap(context, googleMap, mapContainer, loadingDelegate);
		mRadarView = new RadarView(context);
		mActiveTouchEvent = false;
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// Added after the map so it sits on top; setGif later replaces these MATCH_PARENT params
		// with a fixed size twice the image.
		mapContainer.addView(mRadarView, param);
	}

	/**
	 * Called when the layer is detached from the Google Map.
	 * Stops and removes the radar view.
	 */
	@Override
	public void detachMap(Context context, GoogleMap map, ViewGroup mapContainer) {
		super.detachMap(context, map, mapContainer);
		mActiveTouchEvent = false;
		if (mRadarView != null) {
			// Clearing playFlag ends the self-invalidating draw loop before the view is removed.
			mRadarView.stop();
			mapContainer.removeView(mRadarView);
		}
	}

	@Override
	public void touchStart(MotionEvent ev) {
		super.touchStart(ev);
		if (mRadarView != null) {
			// The drawn frames no longer match a moving camera, so the radar is stopped and
			// hidden; clearing mLastMapState makes the replay in touchEnded issue a new request
			// even for an unchanged state.
			mRadarView.stop();
			mRadarView.setVisibility(View.INVISIBLE);
			mLastMapState = Optional.absent();
		}
		Log.d(TAG, "start active touch event");
		mActiveTouchEvent = true;
	}

	@Override
	public void touchEnded(MotionEvent ev, boolean clickEvent) {
		super.touchEnded(ev, clickEvent);
		Log.d(TAG, "end active touch event");
		mActiveTouchEvent = false;
		// BaseMapLayer kept recording camera states during the drag, so this replays the final one
		// now that mActiveTouchEvent is false.
		refireLastChange();
	}

	@Override
	protected void onCameraBoundsChange(GoogleMap map,
			MapBoundState currentState) {
		if (this.mActiveTouchEvent) {
			Log.d(TAG, "active touch event, skipping update @: "
					+ currentState);
		} else if (map != null) {
			//noop if duplicate request
			if (mLastMapState.isPresent()) {
				MapBoundState lastMapState = mLastMapState.get();
				if (lastMapState.equals(currentState)) {
					Log.d(TAG, "duplicate bounded request, skipping update @: "
							+ currentState);
					return;
				}
			}
			// The request asks for half the viewport in each dimension and RadarView draws the
			// result at double size; a 1080x1920 viewport asks for 540x960 and is shown at
			// 1080x1920.
			Optional<String> url = this.getUrl(currentState.getBounds(),
					currentState.getZoom(),
					currentState.getViewportWidth() / 2,
					currentState.getViewportHeight() / 2);
			Log.d(TAG, "url: " + url);
			if (url.isPresent()) {
				// Stored only when a URL was built, so an unparsable base leaves the previous
				// state in place.
				mLastMapState = Optional.of(currentState);
				mLastRequestedUrl = url;
				downloadMovieForUrl(url);
			}
		}
	}

	private void downloadMovieForUrl(Optional<String> url) {
		Log.d(TAG, "url: " + url);
		if (url.isPresent()) {
			if (mActiveDownloadTask != null) {
				// Cancelling with interruption means the old task's onPostExecute is not called;
				// AsyncTask runs onCancelled instead.
				mActiveDownloadTask.cancel(true);
			}
			// The URL is kept in the task itself; doInBackground ignores its varargs.
			mActiveDownloadTask = new DownloadTask(url.get());
			TaskUtils.execute(mActiveDownloadTask);
		}
	}

	private class DownloadTask extends AsyncTask<String, Void, File> {
		private String url;

		public DownloadTask(String requestUrl) {
			url = requestUrl;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work: a task whose URL is no longer the
			// newest cancels itself without signalling a load.
			if (mLastRequestedUrl.isPresent()
					&& mLastRequestedUrl.get().equals(url)) {
				AnimatedRadarLayer.this.startLoading();
			} else {
				cancel(true);
				Log.d(TAG, "Not starting download: " + url);
			}
		}

		@Override
		protected File doInBackground(String... param) {
			File dlSpot = null;
			try {
				HttpURLConnection conn = NetworkUtils.getHttpConnection(url);
				InputStream is = conn.getInputStream();
				// Every download writes the same file name in the temp directory, so a newer
				// download overwrites the previous GIF.
				dlSpot = new File(FileUtils.getTempDirectory(), "WeatherMap.gif");
				org.apache.commons.io.FileUtils.copyInputStreamToFile(is, dlSpot);
			} catch (Exception e) {
				Log.d(TAG, "Failed downloading gif!");
				dlSpot = null;
				e.printStackTrace();
			}
			return dlSpot;
		}

		@Override
		protected void onPostExecute(File result) {
			// Results for a URL that has since been superseded are discarded, whether they
			// succeeded or not.
			if (mLastRequestedUrl.isPresent()
					&& mLastRequestedUrl.get().equals(url)) {
				if (result != null) {
					if (mRadarView != null) {
						Log.d(TAG, "Downloaded the gif to " + result.getAbsolutePath());
						mRadarView.setVisibility(View.VISIBLE);
						// setGif resets the view to undecoded, and play then makes the next draw
						// start decoding the frames.
						mRadarView.setGif(result.getAbsolutePath());
						mRadarView.play();
						AnimatedRadarLayer.this.finishLoading();
					}
				} else {
					AnimatedRadarLayer.this.failLoading();
				}
			} else {
				Log.d(TAG, "throwing away unneeded dl: " + url);
			}
		}

	}

	/**
	 * Takes the base URL from the stored preference, falling back to the built-in default, and
	 * appends the bounding box and image size as parameters; returns absent when the base cannot
	 * be parsed.
	 */
	private Optional<String> getUrl(LatLngBounds bounds, float zoom, int width,
			int height) {
		String defaultRadarUrl = "http://radblast-aws.wunderground.com/cgi-bin/radar/WUNIDS_composite?rainsnow=1&smooth=1&frame=0&num=10&alpha=1&delay=10&cors=1&theext=.gif&nodebug=0&png=0&min=1&noclutter=0&radar_bitmap=1&noclutter_mask=1&brand=wundermap&reproj.automerc=1";

		Optional<ModifiableURL> oUrl;

		Context context = getContext().get();
		if (context != null) {
			SharedPreferences prefs = MobileLocalNews
					.getSharedPreferences(context);
			oUrl = ModifiableURL.tryParse(prefs.getString(AppSettings.WEATHER_RADAR_ANIMATED_URL,
					defaultRadarUrl));
		} else {
			oUrl = ModifiableURL.tryParse(defaultRadarUrl);
		}

		// The southwest corner gives the minimum latitude and longitude, the northeast corner the
		// maximum.
		double minlat = bounds.southwest.latitude;
		double minlon = bounds.southwest.longitude;
		double maxlat = bounds.northeast.latitude;
		double maxlon = bounds.northeast.longitude;
		Optional<String> result = Optional.absent();

		if (oUrl.isPresent()) {
			ModifiableURL url = oUrl.get();

			url.addParam("maxlat", Double.toString(maxlat));
			url.addParam("maxlon", Double.toString(maxlon));
			url.addParam("minlat", Double.toString(minlat));
			url.addParam("minlon", Double.toString(minlon));
			url.addParam("width", Integer.toString(width));
			url.addParam("height", Integer.toString(height));

			result = Optional.of(url.toString());
		}
		return result;
	}

	/**
	 * Plays a GIF from a file or raw resource: setGif records the source and the size of its first
	 * decoded image, play sets playFlag, and onDraw drives decoding and frame timing by
	 * invalidating itself on each pass.
	 */
	private static class RadarView extends View {
		public final static int IMAGE_TYPE_UNKNOWN = 0x0;
		public final static int IMAGE_TYPE_STATIC = 0x1;
		public final static int IMAGE_TYPE_DYNAMIC = 0x2;
		public final static int DECODE_STATUS_UNDECODE = 0x0;
		public final static int DECODE_STATUS_DECODING = 0x1;
		public final static int DECODE_STATUS_DECODED = 0x2;
		/**
		 * Both are written by the decoder thread and read in onDraw.
		 */
		public int imageType = IMAGE_TYPE_UNKNOWN;
		public int decodeStatus = DECODE_STATUS_UNDECODE;
		private int resId;
		private String filePath;
		private GifDecoder decoder;
		private Bitmap bitmap;
		private Rect imageRect, drawRect;
		private int imageWidth, imageHeight;
		private int index;
		private boolean playFlag = false;
		private int drawWidth, drawHeight;
		/**
		 * Time the current frame started; onDraw advances it by each frame's delay.
		 */
		private long time;

		public RadarView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public RadarView(Context context) {
			super(context);
		}

		/**
		 * A file path takes precedence over a resource id; returns null when neither yields a
		 * stream.
		 */
		private InputStream getInputStream() {
			if (filePath != null) {
				try {
					return new FileInputStream(filePath);
				} catch (FileNotFoundException e) {
				}
			}
			return resId > 0 ? getContext().getResources().openRawResource(
					resId) : null;
		}

		public void setGif(String filePath) {
			// Decoding the file once here both checks that it is readable and gives the image
			// size; a null result is shown as out of memory and playback stops.
			Bitmap cacheImage = BitmapFactory.decodeFile(filePath);
			if (cacheImage == null) {
				stop();
				Toast toast = Toast.makeText(getContext(), getResources()
						.getString(R.string.out_of_memory), Toast.LENGTH_LONG);
				toast.show();
				return;
			}
			setGif(filePath, cacheImage);
		}

		public void setGif(String filePath, Bitmap cacheImage) {
			resId = 0;
			this.filePath = filePath;

			// Back to undecoded so the next onDraw with playFlag set starts a fresh decode of the
			// new source.
			imageType = IMAGE_TYPE_UNKNOWN;
			decodeStatus = DECODE_STATUS_UNDECODE;
			playFlag = false;

			bitmap = cacheImage;
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
			imageRect = new Rect(0, 0, imageWidth, imageHeight);
			// The view is sized at twice the image; a 540x960 image gives a 1080x1920 view.
			drawWidth = imageWidth * 2;
			drawHeight = imageHeight * 2;
			drawRect = new Rect(0, 0, drawWidth, drawHeight);
			setLayoutParams(new FrameLayout.LayoutParams(drawWidth, drawHeight));

			invalidate();
		}

		public void setGif(int resId) {
			Bitmap cacheImage = BitmapFactory
					.decodeResource(this.getResources(), resId);

			setGif(resId, cacheImage);
		}

		/**
		 * Same setup as the file variant, but sourced from a raw resource id.
		 */
		public void setGif(int resId, Bitmap cacheImage) {
			filePath = null;
			this.resId = resId;

			imageType = IMAGE_TYPE_UNKNOWN;
			decodeStatus = DECODE_STATUS_UNDECODE;
			playFlag = false;

			bitmap = cacheImage;
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
			imageRect = new Rect(0, 0, imageWidth, imageHeight);
			drawWidth = imageWidth * 2;
			drawHeight = imageHeight * 2;
			drawRect = new Rect(0, 0, drawWidth, drawHeight);
			setLayoutParams(new FrameLayout.LayoutParams(drawWidth, drawHeight));

			invalidate();
		}

		private void decode() {
			// Drops any previous decoder before starting; index restarts at the first frame.
			release();
			index = 0;
			decodeStatus = DECODE_STATUS_DECODING;
			new Thread() {
				public void run() {
					decoder = new GifDecoder();
					decoder.read(getInputStream());

					// A decoder reporting zero width or height marks the image static, which
					// onDraw does not animate.
					if (decoder.width == 0 || decoder.height == 0)
						imageType = IMAGE_TYPE_STATIC;
					else
						imageType = IMAGE_TYPE_DYNAMIC;

					postInvalidate();
					// time is set before DECODED so the first frame's delay counts from here.
					time = System.currentTimeMillis();

					decodeStatus = DECODE_STATUS_DECODED;
				}
			}.start();
		}

		public void release() {
			decoder = null;
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Each branch that still has work calls invalidate, so the view redraws itself
			// continuously while decoding or playing.
			if (decodeStatus == DECODE_STATUS_UNDECODE) {
				if (playFlag) {
					decode();
					invalidate();
				}
			} else if (decodeStatus == DECODE_STATUS_DECODING) {
				invalidate();
			} else if (decodeStatus == DECODE_STATUS_DECODED) {
				if (imageType == IMAGE_TYPE_DYNAMIC) {
					if (playFlag) {
						long now = System.currentTimeMillis();
						// At most one frame step per draw: with a 100 ms delay, time 1000 and now
						// 1150, time becomes 1100 and the index moves one frame.
						if (time + decoder.getDelay(index) < now) {
							time += decoder.getDelay(index);
							incrementFrameIndex();
						}

						// The frame is scaled from imageRect into drawRect, doubling it in each
						// dimension.
						Bitmap bitmap = decoder.getFrame(index);
						if (bitmap != null)
							canvas.drawBitmap(bitmap, imageRect, drawRect, null);

						invalidate();
					}
				}
			}
		}

		private void incrementFrameIndex() {
			// Wraps to 0 past the last frame; with 10 frames, 9 goes to 0.
			index++;
			if (index >= decoder.getFrameCount())
				index = 0;
		}

		private void decrementFrameIndex() {
			// Wraps to the last frame below 0; with 10 frames, 0 goes to 9.
			index--;
			if (index < 0)
				index = decoder.getFrameCount() - 1;
		}

		public void play() {
			// Restarting the clock gives the current frame its full delay instead of skipping
			// ahead.
			time = System.currentTimeMillis();
			playFlag = true;
			this.invalidate();
		}

		public void pause() {
			playFlag = false;
			this.invalidate();
		}

		public void stop() {
			// Keeps the decoded frames and resets only the position, so a later play starts at
			// frame 0 without decoding again.
			playFlag = false;
			index = 0;
			this.invalidate();
		}

		public void nextFrame() {
			// Stepping needs decoded frames, since the frame count comes from the decoder.
			if (decodeStatus == DECODE_STATUS_DECODED) {
				incrementFrameIndex();
				this.invalidate();
			}
		}

		public void prevFrame() {
			if (decodeStatus == DECODE_STATUS_DECODED) {
				decrementFrameIndex();
				this.invalidate();
			}
		}
	}
}
