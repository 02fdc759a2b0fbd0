/*
 * Static helpers for the cache package: token encoding and decoding apply Base64Codec (flag 8) and
 * URL encoding in opposite orders, and the package check asks the PackageManager. On an encoding
 * failure the token methods log and return an empty string.
 */
package com.admarvel.android.cache;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.admarvel.android.util.Logging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlTokens
{
	static String encodeToken(final String originalToken)
	{
		String encodedToken = "";
		try
		{
			// Takes the token's bytes in the platform default charset, Base64-encodes them, then
			// URL-encodes the text as UTF-8.
			encodedToken = URLEncoder.encode(com.admarvel.android.util.Base64Codec.encodeToString(originalToken.getBytes(), 8), "UTF-8");
		}
		catch (final UnsupportedEncodingException e)
		{
			Logging.log(Log.getStackTraceString(e));
		}
		return encodedToken;
	}

	/**
	 * This method checks whether a given package is installed
	 * 
	 * @return true if the package is installed
	 */

	static boolean isPackageInstalled(final Context context, final String packageName)
	{
		boolean isInstalled = false;
		try
		{
			context.getPackageManager().getApplicationInfo(packageName, 0);
			isInstalled = true;
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			isInstalled = false;
		}
		return isInstalled;
	}

	static String decodeToken(final String encodedToken)
	{
		String decodedToken = "";
		try
		{
			// Undoes encodeToken in reverse: URL-decode first, then Base64-decode, then read the
			// bytes as UTF-8.
			decodedToken = new String(com.admarvel.android.util.Base64Codec.decode(
					URLDecoder.decode(encodedToken, "UTF-8"), 8), "UTF-8");
		}
		catch (final UnsupportedEncodingException e)
		{
			Logging.log(Log.getStackTraceString(e));
		}
		return decodedToken;
	}

}
