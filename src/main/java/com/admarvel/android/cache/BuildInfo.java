package com.admarvel.android.cache;

import android.os.Build;

class BuildInfo
{

	/**
	 * Returns the value of SDK_INT defined in Build.VERSION.
	 * 
	 * @return Build.VERSION.SDK_INT
	 */

	static int sdkInt()
	{
		// CacheManager.sdkVersion falls back to this value.
		return Build.VERSION.SDK_INT;
	}
}
