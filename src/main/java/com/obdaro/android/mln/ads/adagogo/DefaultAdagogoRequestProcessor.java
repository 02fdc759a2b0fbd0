/*
 * Sends an ad request over HTTP and parses the reply. getRequestUrl reads the base URL from
 * preferences and fills its category, subcategory and ad type placeholders. It also adds app,
 * phone, run and location data, plus the number of spots. request opens the connection, parses a
 * 200 reply, and otherwise falls back to an ErrorAdResponse, so it never returns null.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.tools.data.NetworkUtils;
import com.google.common.base.Optional;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.zip.GZIPInputStream;

public class DefaultAdagogoRequestProcessor implements AdagogoRequestProcessor
{
	private static final String TAG = DefaultAdagogoRequestProcessor.class
			.getSimpleName();

	private ModifiableURL getRequestUrl(Context context,
			AdagogoAdRequest request)
	{
		SharedPreferences prefs = MobileLocalNews
				.getSharedPreferences(context);
		String baseRequestUrl = prefs.getString(AppSettings.MLN_ADAGOGO_URL, null);

		ModifiableURL url = null;

		try
		{
			// If parsing throws MalformedURLException, url stays null, the steps below are
			// skipped, and null is returned.
			url = ModifiableURL.parse(baseRequestUrl);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		if (url != null)
		{
			url.replaceFirstMatchingValue("_CATEGORY_ID_",
					request.getRequestedCategory());
			url.replaceFirstMatchingValue("_SUBCATEGORY_ID_",
					request.getRequestedSubcategory());

			AppDataUtils.applyAppAndPhoneData(context, url);
			AppDataUtils.applyRunData(url, context);

			Optional<Location> loc = request.getRequestedLocation();
			// An absent location falls back to default location data, so the location step is
			// handled on both paths.
			if (loc.isPresent())
			{
				AppDataUtils.applyLocationData(url, loc.get());
			}
			else
			{
				AppDataUtils.applyDefaultLocationData(url);
			}

			url.addParam("number",
					Integer.toString(request.getNumberOfSpots()));

			url.replaceFirstMatchingValue("_AD_TYPE_ID_",
					request.getRequestedAdType().getId());
		}

		return url;

	}

	@Override
	public AdagogoAdResponse request(Context context,
			AdagogoAdRequest request)
	{
		AdagogoAdResponse response = null;
		HttpURLConnection urlConnection = null;

		ModifiableURL url = getRequestUrl(context, request);
		try
		{
			urlConnection = NetworkUtils.getHttpConnection(url);

			if (urlConnection
					.getResponseCode() == HttpURLConnection.HTTP_OK)
			{

				InputStream is = urlConnection.getInputStream();
				// A gzip-encoded body is unwrapped before parsing; any other encoding is read as
				// it is.
				if ("gzip".equals(urlConnection.getContentEncoding())) {
					is = new GZIPInputStream(is);
				}
				// Parsing happens inside the try block, so the stream is read before the finally
				// block closes the connection.
				response = AdagogoAdParser.parseAdResponse(is);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Runs on success and on failure, so the connection is closed on every path.
			NetworkUtils.closeHttpConnectionQuietly(urlConnection);
		}

		// A non-200 status, any exception, or a null parse result all end here with an error
		// response built from the request.
		if (response == null)
		{
			response = new AdagogoAdResponse.ErrorAdResponse(request);
		}

		return response;
	}
}
