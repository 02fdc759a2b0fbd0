/*
 * Builds Guava predicates for filtering ads by their creative.
 */
package com.obdaro.android.mln.ads.adagogo;

import com.google.common.base.Predicate;

import javax.annotation.Nullable;

public class AdagogoAds
{
	public static Predicate<AdagogoAd> getMaxPositionPredicate(
			final int maxIndex)
	{
		return new Predicate<AdagogoAd>()
		{
			@Override
			public boolean apply(@Nullable AdagogoAd ad)
			{
				PositionableAdCreative creative = ad.getCreative();
				// The position must be at most maxIndex. With maxIndex 2, positions 0 to 2 pass
				// and 3 fails. An ad without a creative never passes.
				return creative != null && creative.getPosition() < (maxIndex + 1);
			}
		};
	}
}
