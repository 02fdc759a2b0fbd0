/*
 * Holds the market ID, latest version and market URL that Gson fills from the JSON keys market_id,
 * latest_version and market_url, and exposes them only through getters.
 */
package com.obdaro.android.mln.content.data;

import com.google.gson.annotations.SerializedName;

public class UpdateData {

	@SerializedName("market_id")
	private String marketId;

	@SerializedName("latest_version")
	private String latestVersion;

	@SerializedName("market_url")
	private String marketUrl;

	public UpdateData() {

	}

	public String getMarketId() {
		return marketId;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public String getMarketUrl() {
		return marketUrl;
	}

}
