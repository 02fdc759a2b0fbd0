/*
 * Fetches weather for a coordinate pair or a postal code, using a URL template stored in shared
 * preferences, and parses the JSON reply into WeatherLocationData. Both public entry points build
 * the URL through getBaseUrl, which fills the default postal code and the optional units. Each
 * entry point then fills its own placeholders and hands the string to sendUpdateRequest. Failures
 * inside that method's try block come back as an absent Optional. Errors raised before it, such as
 * URL parsing, still reach the caller.
 */
package com.obdaro.android.mln.weather;

import android.content.Context;
import android.util.Log;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.weather.data.WeatherLocationData;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.android.tools.data.NetworkUtils;
import com.obdaro.android.tools.data.Preconditions;
import com.google.common.base.Optional;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public class WeatherProcessor {

    private static final String TAG = WeatherProcessor.class.getSimpleName();
  
    /**
     * Placeholders are replaced by text match, so the stored template must contain the tokens
     * literally. AUTOMATIC adds no units parameter; any other unit adds one, e.g. US adds
     * units=us.
     */
    private static ModifiableURL getBaseUrl(Context context, String defaultPostalCode, WeatherUnit units) throws MalformedURLException {

        ModifiableURL url = ModifiableURL.parse(MobileLocalNews.getSharedPreferences(context).getString(AppSettings.ADVANCED_WEATHER_URL, null));
        url.replaceFirstMatchingValue("_DEFAULT_POSTAL_CODE_",defaultPostalCode);
        if(!WeatherUnit.AUTOMATIC.equals(units)){
            url.addParam("units", WeatherUnit.getStringForUnit(units));
        }
        return url;
    }

    public static Optional<WeatherLocationData> getWeatherForLocation(Context context, float latitude, float longitude, String defaultPostalCode, WeatherUnit units) throws IOException {
        ModifiableURL url = getBaseUrl(context, defaultPostalCode, units);
        // Float.toString renders each coordinate, e.g. 40.5f becomes "40.5".
        url.replaceFirstMatchingValue("_LATITUDE_", Float.toString(latitude));
        url.replaceFirstMatchingValue("_LONGITUDE_", Float.toString(longitude));
        return sendUpdateRequest(context, url.toString());
    }

    public static Optional<WeatherLocationData> getWeatherForPostalCode(Context context, String postalCode, String defaultPostalCode, WeatherUnit units) throws IOException {
        ModifiableURL url = getBaseUrl(context, defaultPostalCode, units);
        url.replaceFirstMatchingValue("_POSTAL_CODE_", postalCode);
        return sendUpdateRequest(context, url.toString());
    }

	private static Optional<WeatherLocationData> sendUpdateRequest(Context context, String url) throws IOException{
		// The guard runs before the try block, so its failure reaches the caller instead of
		// turning into absent.
		Preconditions.checkNotMainThread("Cannot update weather on main thread!");

        WeatherLocationData weatherLocationData = null;
		HttpURLConnection conn = null;
		InputStream in = null;
		
		try {
            Log.d(TAG, "Weather request url: " + url.toString());
			conn = NetworkUtils.getHttpConnection(url);
			conn.getResponseCode();
			in = new BufferedInputStream(conn.getInputStream());
			
			// Only status 200 yields data and any other status ends in absent; for error statuses
			// the earlier getInputStream call already throws, and the IOException catch absorbs
			// it.
			if (conn.getResponseCode() == 200) {
				Gson gson = DataUtils.gson(); 
				// A Gson syntax error is a RuntimeException, so it lands in the generic catch and
				// also gives absent.
				weatherLocationData = gson.fromJson(new InputStreamReader(in), WeatherLocationData.class);
                return Optional.of(weatherLocationData);
			}

		}catch(IOException ioException){
			ioException.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}finally {
            // The connection is closed on every path, including the early return with data.
            NetworkUtils.closeHttpConnectionQuietly(conn);
		}


        return Optional.<WeatherLocationData>absent();
	}
}
