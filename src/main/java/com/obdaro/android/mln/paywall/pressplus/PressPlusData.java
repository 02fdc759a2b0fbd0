/*
 * Extracts the PressPlus settings cid, zone and api_key from a PaywallConfig's data map, with
 * getters that return an empty string rather than null for any missing key.
 */
package com.obdaro.android.mln.paywall.pressplus;

import com.obdaro.android.mln.paywall.PaywallConfig;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class PressPlusData {

    private static final String EMPTY = "";

    @SerializedName("cid")
    private String mCid;

    @SerializedName("zone")
    private String mZone;

    @SerializedName("api_key")
    private String mApiKey;

    public String getZone() {
        return Objects.firstNonNull(mZone, EMPTY);
    }

    public String getCid() {
        return Objects.firstNonNull(mCid, EMPTY);
    }

    public String getApiKey() {
        return Objects.firstNonNull(mApiKey, EMPTY);
    }

    public static PressPlusData convertConfigData(PaywallConfig config) {
        Preconditions.checkArgument(config.getData().isPresent());
        Gson gson = new Gson();
        // Serializing the map back to JSON and parsing it again lets Gson apply the SerializedName
        // keys; the precondition throws IllegalArgumentException when data is absent.
        return gson.fromJson(
                gson.toJson(
                        config.getData().get()
                ),
                PressPlusData.class);
    }
}
