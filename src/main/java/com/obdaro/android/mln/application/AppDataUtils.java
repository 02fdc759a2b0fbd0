/*
 * Fills request URLs with app, device, location and session values by passing named tokens and
 * their replacements to ModifiableURL.replaceFirstMatchingValue. Coordinates come from the
 * detected location or from an explicit Location. When neither is known, they are set to the
 * sentinel "-999".
 */
package com.obdaro.android.mln.application;

import android.content.Context;
import android.location.Location;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.session.MLNSession;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public class AppDataUtils {

	public static void applyAppAndPhoneData(@Nullable Context context, ModifiableURL requestUrl) {
		Preconditions.checkNotNull(requestUrl);
		requestUrl.replaceFirstMatchingValue("_DEVICE_TYPE_ID_", "1");
		requestUrl.replaceFirstMatchingValue("_APP_VERSION_", MobileLocalNews.getAppVersion());
		requestUrl.replaceFirstMatchingValue("_DEVICE_VERSION_", MobileLocalNews.getOsVersion());
		// Without a context, the device UUID token is left untouched.
		if (context != null) {
			requestUrl.replaceFirstMatchingValue("_DEVICE_UUID_", MobileLocalNews.getUuidHash(context));
		}

		requestUrl.replaceFirstMatchingValue("_WS_VERSION_", "3");
		requestUrl.replaceFirstMatchingValue("_DEVICE_DESC_", MobileLocalNews.getPhoneModel());
	}

	public static void applyDefaultLocationData(ModifiableURL tempUrl) {
		Preconditions.checkNotNull(tempUrl);
		// -999 for both coordinates is the marker for no known location.
		tempUrl.replaceFirstMatchingValue("_LATITUDE_", "-999");
		tempUrl.replaceFirstMatchingValue("_LONGITUDE_", "-999");
	}

	public static void applyLocationData(ModifiableURL tempUrl) {
		Preconditions.checkNotNull(tempUrl);
		// May be null, for example before any location has been detected, and then the same -999
		// sentinel as applyDefaultLocationData is used.
		Location loc = MobileLocalNews.getDetectedLocation();

		if (loc != null) {
			// Double.toString gives strings like "40.7128", or scientific notation such as
			// "1.0E-4" for magnitudes below 0.001.
			tempUrl.replaceFirstMatchingValue("_LATITUDE_", Double.toString(loc.getLatitude()));
			tempUrl.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(loc.getLongitude()));
		} else {
			tempUrl.replaceFirstMatchingValue("_LATITUDE_", "-999");
			tempUrl.replaceFirstMatchingValue("_LONGITUDE_", "-999");
		}
	}

	public static void applyLocationData(ModifiableURL tempUrl, Location location) {
		Preconditions.checkNotNull(tempUrl);
		Preconditions.checkNotNull(location);

		tempUrl.replaceFirstMatchingValue("_LATITUDE_", Double.toString(location.getLatitude()));
		tempUrl.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(location.getLongitude()));
	}

	public static void applyRunData(ModifiableURL requestUrl, Context context) {
		Preconditions.checkNotNull(requestUrl);
		Preconditions.checkNotNull(context);

		// Requires an MLNSession to already exist for this context.
		requestUrl.replaceFirstMatchingValue("_RUN_ID_", MLNSession.getExistingInstance(context).getSessionId());
	}

}
