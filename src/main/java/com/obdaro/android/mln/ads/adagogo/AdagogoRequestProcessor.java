/*
 * Performs an ad request with a context and returns the service's response.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;

public interface AdagogoRequestProcessor
{
	AdagogoAdResponse request(Context context,
			AdagogoAdRequest request);
}
