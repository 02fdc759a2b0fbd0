package com.obdaro.android.mln.application.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.services.LocationUpdatedEvent;
import com.obdaro.android.mln.services.warden.LoadingLifecycleEvent;
import com.obdaro.android.mln.session.ActivityEvent;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * The service keeps the best location fix seen so far and posts a LocationUpdatedEvent on the
 * services bus when the fix moves more than 1000 m. After each activity resume it listens to GPS
 * and network for a 5 s window, at most once every 5 minutes.
 */
public class LocationDetectionService {
	private static final String TAG = LocationDetectionService.class.getSimpleName();

	/**
	 * 5,000 ms for the listening window, 120,000 ms for the freshness comparison, and 300 s
	 * between windows.
	 */
	private static final int FIVE_SECS_IN_MSECS = 5 * 1000;
	private static final int TWO_MINUTES_IN_MSECS = 1000 * 60 * 2;
	private static final int MINIMUM_SECONDS_BETWEEN_CHX = 5 * 60;


	private Context mContext;

	private DetectorLocationListener mLocationListener = null;
	private boolean alreadyListening = false;
	/**
	 * A Handler created without a Looper binds to the constructing thread, so the service must be
	 * built on a thread that has a Looper. announce also requires that thread to be the main one.
	 */
	private Handler mUiHandler = new Handler();
	// best location seen so far; announced whenever it changes enough
	private Optional<Location> mBestKnownLocation = Optional.absent();

	// so we don't hit too many APIs & save on battery & data we add minimum time between checks.
	private DateTime mLastCheck; // when was our last check.

	// reported on the bus to inform of last change in our location
	private float mLastLocationDistanceChange = Float.POSITIVE_INFINITY;

	// minimum distance change worth reporting
	private static final float ANNOUNCE_DIST_THRESHOLD = 1000; // 1000m

	private Optional<String> mDefaultZipCode = Optional.absent();

	public LocationDetectionService(Context context) {
		mContext = context;
		mLocationListener = new DetectorLocationListener(this);
		// The service registers on the bus before the first announce, and the default zip code is
		// read before it so even that first event carries it. That first event has no location and
		// an infinite distance change.
		getServiceBus().register(this);
		mDefaultZipCode = checkSettingsForDefaultPostalCode(mContext);
		announce();
	}


	@Subscribe
	public void handleLoadingEvent(LoadingLifecycleEvent event) {
		if ( event.getStep().equals(LoadingLifecycleEvent.Step.SETTINGS_FINISHED)) {
			// The default zip code is re-read so that later events carry the value saved in
			// settings.
			mDefaultZipCode = checkSettingsForDefaultPostalCode(mContext);
			Optional<Location> qLoc = getQuickLocation();
			Log.d(TAG, "Starting location service check @ location: " + qLoc);
			// see if there is any quick location we can get

			if ( qLoc.isPresent() ) {
				// A quick fix is not checked with isBetterLocation here; it replaces the best fix
				// if it is more than 1000 m away.
				setBetterDetectedLocation(qLoc);
			} else {
				// no quick location available, so notify listeners anyway. This lets them fall back
				// to their own default location OR any settings values they might have.
				announce();
			}
			if (shouldListenNow() ) {
				startListening();
			}
		}
	}

	@Subscribe
	public void handleActivityEvnet(ActivityEvent event) {
		// start listening every time an activity resumes, unless we checked recently.
		if ( event.getAction() == ActivityEvent.Action.RESUMED && shouldListenNow() ) {
			startListening();
		}
	}

	private boolean shouldListenNow() {
		final boolean result;

		// This is true if no window has run yet. Otherwise more than 300 s must have passed since
		// the last window started, and exactly 300 s is not enough because isLongerThan is strict.
		if ( mLastCheck == null ) {
			result = true;
		} else {
			DateTime now = new DateTime();
			Duration sinceCheck = new Duration(mLastCheck, now);
			result = sinceCheck.isLongerThan(Duration.standardSeconds(MINIMUM_SECONDS_BETWEEN_CHX));
		}

		return result;
	}


	private Optional<String> checkSettingsForDefaultPostalCode(Context context) {

		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
		return Optional.fromNullable(prefs.getString(AppSettings.DEFAULT_ZIPCODE, null));
	}

	/**
	 * The last GPS fix is preferred; the network fix is used only when GPS is missing or has no
	 * fix. The result is absent when neither provider has one, and a fix's age is not checked
	 * here.
	 */
	private Optional<Location> getQuickLocation() {
		LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean hasGPS = (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null);
		boolean hasNetwork = (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null);
		Location lastKnownLocation = null;

		if ( hasGPS ) {
			lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if ( (lastKnownLocation == null) && hasNetwork ) {
			lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		return Optional.fromNullable(lastKnownLocation);
	}

	private void startListening() {
		if ( ! alreadyListening ) {
			// The flag stops the listener from being registered twice. mLastCheck records when the
			// window started, not when it ended.
			alreadyListening = true;

			Log.d(TAG, "Starting location detection window!");
			mLastCheck = new DateTime();

			// pick up any location change that happened while we weren't listening
			Optional<Location> qLoc = getQuickLocation();

			if ( qLoc.isPresent() ) {
				if ( isBetterLocation(qLoc.get(), mBestKnownLocation.orNull()) ) {
					Log.d(TAG, "Found modified quick location happend while away!");
					setBetterDetectedLocation(qLoc);
				}
			}

			// check for location providers available
			LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

			boolean hasGPS = (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null);
			boolean hasNetwork = (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null);
			// listening stops again after five seconds via the stopper runnable
			if ( hasGPS ) {
				// GPS updates come at most every 5 s and network updates every 10 s, with a
				// minimum of 500 m between updates for both.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
						FIVE_SECS_IN_MSECS,
						500,
						mLocationListener);

			}
			if ( hasNetwork ) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
						FIVE_SECS_IN_MSECS * 2,
						500,
						mLocationListener);
			}
			// stopListening clears the flag, but mLastCheck is already set, so the next attempt
			// still waits the full 300 s.
			if ( !hasGPS && !hasNetwork ) {
				// if we can't get any updates just stop immediately.
				stopListening(false);
			} else {
				// The stopper holds only a weak reference, so the pending message does not keep
				// the service alive.
				mUiHandler.postDelayed(new LocationDetectionStopper(this), FIVE_SECS_IN_MSECS);
			}
		}
	}

	private void stopListening(boolean announce) {
		if ( alreadyListening ) {
			alreadyListening = false;
			LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(mLocationListener);
			Log.d(TAG, "Stopped listening window!");
		}
	}

	/**
	 * The distance change is stored even when it is too small to announce. The first fix always
	 * gets an infinite distance and is announced, while a fix 400 m from the current best leaves
	 * that best in place.
	 */
	private void setBetterDetectedLocation(Optional<Location> location) {
		Preconditions.checkArgument(location.isPresent());
		Optional<Location> previousLoc = mBestKnownLocation;
		mLastLocationDistanceChange = getDistanceChange(location, previousLoc);

		if ( shouldAnnounceBasedOnChange(mLastLocationDistanceChange) ) {
			Log.d(TAG, "Found a good location! " + location.get().getLatitude() + " x " + location.get().getLongitude());
			// looks like we found a good one here, lets announce it.
			mBestKnownLocation = location;
			announce();
		}
	}

	/**
	 * The distance is in metres from Location.distanceTo. With no previous fix it is positive
	 * infinity, which is larger than any threshold.
	 */
	private float getDistanceChange(Optional<Location> best, Optional<Location> previous) {
		Preconditions.checkArgument(best.isPresent(), "Best positon must be present");
		final float distChange;
		if ( previous.isPresent() ) {
			distChange = best.get().distanceTo(previous.get()); // meters
		} else {
			distChange = Float.POSITIVE_INFINITY;
		}

		return distChange;
	}

	private boolean shouldAnnounceBasedOnChange(float change) {
		// don't announce changes too small to matter
		return change > ANNOUNCE_DIST_THRESHOLD;
	}

	private void announce() {
		// The bus enforces the main thread. The app-wide location is set before posting, so
		// subscribers that read MobileLocalNews see the new value, and the cached zip code has
		// already been reset.
		com.obdaro.android.tools.data.Preconditions.checkOnMainThread("LocationDetectionService attempting to post while not on main thread!");
		if (mBestKnownLocation.isPresent()) {
			MobileLocalNews.setDetectedLocation(mBestKnownLocation.get());
		}
		LocationUpdatedEvent event = generateLocationEvent();
		Log.d(TAG, "Announce:" + event);
		getServiceBus().post(event);
	}

	/**
	 * Otto calls this when a subscriber registers, so new subscribers get the current state
	 * straight away. A new event is built on each call.
	 */
	@Produce
	public LocationUpdatedEvent generateLocationEvent() {
		return LocationUpdatedEvent.builder().location(mBestKnownLocation)
				.distanceChange(mLastLocationDistanceChange)
				.defaultPostalCode(mDefaultZipCode)
				.build();
	}

	private Bus getServiceBus() {
		// This only works when the application context is a MobileLocalNews.
		return ((MobileLocalNews)mContext.getApplicationContext()).getServicesBus();
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix
	 *
	 * @param newLocation
	 *          The new Location that you want to evaluate
	 * @param currentBestLocation
	 *          The current Location fix, to which you want to compare the new one
	 */
	private static boolean isBetterLocation(Location newLocation, Location currentBestLocation) {
		// Fix times are compared in ms and accuracy is a radius in metres, where smaller is
		// better. The accuracy delta is truncated to an int. For example, a new fix at 50 m
		// against an old one at 300 m gives -250, so the new fix wins. A new fix at 250 m against
		// one at 30 m gives +220, which is more than 200, so it loses even when it is newer and
		// from the same provider.
		if ( currentBestLocation == null ) {
			// A new location is always better than no location.
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES_IN_MSECS;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES_IN_MSECS;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use the new location
		// because the user has likely moved.
		if ( isSignificantlyNewer ) {
			return true;
			// If the new location is more than two minutes older, it must be worse
		} else if ( isSignificantlyOlder ) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int)(newLocation.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if ( isMoreAccurate ) { // a more accurate fix always wins
			return true;
		} else if ( isNewer && !isLessAccurate ) {
			return true;
		} else if ( isNewer && !isSignificantlyLessAccurate && isFromSameProvider ) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether two providers are the same
	 */
	private static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same provider.
		if ( provider1 == null ) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Location listener holding only a weak reference to the service, so the service is not leaked.
	 */
	private static class DetectorLocationListener implements LocationListener {
		private WeakReference<LocationDetectionService> mService = null;

		public DetectorLocationListener(LocationDetectionService service) {
			mService = new WeakReference<>(service);
		}

		@Override
		public void onLocationChanged(Location location) {
			// The listener was registered from the main thread without a Looper argument, so this
			// callback runs there, which lets announce pass its main-thread check. If the service
			// has been collected, the update is dropped.
			LocationDetectionService service = mService.get();
			if ( service != null ) {
				if ( isBetterLocation(location, service.mBestKnownLocation.orNull()) ) {
					Log.d(TAG, "LDS got a better location update!");
					service.setBetterDetectedLocation(Optional.of(location));
				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}
	}

	public static class LocationDetectionStopper implements Runnable {

		private final WeakReference<LocationDetectionService> wService;

		public LocationDetectionStopper(LocationDetectionService service) {
			wService = new WeakReference<>(service);
		}

		@Override
		public void run() {
			// The boolean passed in does not affect what stopListening does.
			LocationDetectionService service = wService.get();
			if ( service != null ) {
				service.stopListening(true);
			}
		}
	}
}
