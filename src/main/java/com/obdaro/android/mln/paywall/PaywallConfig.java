/*
 * Holds the paywall settings that Gson parses from JSON. The "service" key picks the provider, and
 * the "data" key carries that provider's free-form settings.
 */
package com.obdaro.android.mln.paywall;

import com.google.common.base.Optional;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class PaywallConfig {
    @SerializedName("service")
    protected PaywallFactory.Service mService;

    @SerializedName("data")
    protected Map<String, Object> mData;

    public PaywallFactory.Service getService() {
        return mService;
    }

    public Optional<Map<String, Object>> getData() {
        return Optional.fromNullable(mData);
    }
}
