/*
 * Maps server-supplied fill-option ids to constants and answers which ad placements each option
 * turns on. Callers resolve an id with instance, then query the enable predicates. Banners are on
 * for every option except NONE, while full-screen interstitials and backfill metrics are on only
 * for ADAGOGO_AND_BFILL.
 */
package com.obdaro.android.mln.ads;

import java.io.Serializable;

public enum AdNetworkFillOption implements Serializable {
	ADAGOGO_AND_BFILL("1"), ADAGOGO_ONLY("2"),  NONE("4"), DFP_ONLY("5"), ;

	/**
	 * Scans the constants for an exact id match; an unknown or null id, for example "3", falls
	 * back to NONE instead of throwing.
	 */
	public static AdNetworkFillOption instance(String id) {
		AdNetworkFillOption adNetworkFillOption = AdNetworkFillOption.NONE;
		for (AdNetworkFillOption ani : AdNetworkFillOption.values()) {
			if (ani.value.equals(id)) {
				adNetworkFillOption = ani;
				break;
			}
		}
		return adNetworkFillOption;
	}

	private String value;

	AdNetworkFillOption(String id) {
		this.value = id;
	}

	public boolean enableAppOpenAds() {
		return equals(ADAGOGO_AND_BFILL) || equals(ADAGOGO_ONLY);
	}

	public boolean enableBackfillMetrics() {
		return (equals(ADAGOGO_AND_BFILL));
	}

	public boolean enableBannerAds() {
		return !equals(NONE);
	}

	public boolean enableFullScreenInterstitialsAds() {
		return (equals(ADAGOGO_AND_BFILL));
	}
	
	public boolean enableSwipeAds() {
		return equals(ADAGOGO_AND_BFILL) || equals(ADAGOGO_ONLY);
	}
	
	public boolean enableFrontpageBoxAds() {
		return equals(ADAGOGO_AND_BFILL) || equals(ADAGOGO_ONLY);
	}
	
	public boolean enableArticleListAds() {
		return equals(ADAGOGO_AND_BFILL) || equals(ADAGOGO_ONLY);
	}

	/**
	 * Matches on the stored id rather than identity; since the ids are distinct, this yields the
	 * constant's own name.
	 */
	public String getName() {
		String result = null;
		if (ADAGOGO_AND_BFILL.value.equals(value)) {
			result = ADAGOGO_AND_BFILL.name();
		}else if( ADAGOGO_ONLY.value.equals(value) ){
			result = ADAGOGO_ONLY.name();
		} else if (DFP_ONLY.value.equals(value)) {
			result = DFP_ONLY.name();
		} else {
			result = NONE.name();
		}
		return result;
	}

	public String getValue() {
		return value;
	}
}
