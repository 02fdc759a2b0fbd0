/*
 * Turns a JSON configuration string into a ready Paywall. The string is parsed into a
 * PaywallConfig, and a provider is built and initialized only for the PRESSPLUS service with data
 * present; every other outcome ends as NO_PAYWALL.
 */
package com.obdaro.android.mln.paywall;

import com.obdaro.android.mln.paywall.pressplus.PressPlusPaywall;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gson.Gson;

/**
 * This should issue the appropriate paywall object after parsing the paywall configuration data
 *
 */
public class PaywallFactory {
    public enum Service {
        UNKNOWN, PRESSPLUS;

        /**
         * Matches names case-insensitively, so "pressplus" gives PRESSPLUS; an unmatched code
         * returns null, not UNKNOWN.
         */
        public static Service fromValue(String typeCode) {
            for (Service item : Service.values()) {
                if (item.name().equalsIgnoreCase(typeCode)) {
                    return item;
                }
            }
            return null;
        }
    }

    public static Paywall getPaywall(String configuration) {
        Optional<PaywallConfig> optCfg = getPaywallConfiguration(configuration);
        Paywall paywall = null;
        if (optCfg.isPresent()) {
            paywall = getPaywallForConfiguration(optCfg.get());
        }
        // Callers never get null: an empty string, an absent config or an unsupported service all
        // yield NO_PAYWALL.
        return Objects.firstNonNull(paywall, Paywall.NO_PAYWALL);
    }

    private static Paywall getPaywallForConfiguration(PaywallConfig result) {
        Paywall paywall = null;
        if (result != null) {
            // A "service" value Gson cannot map leaves getService() null; that passes this check
            // but fails the PRESSPLUS test, so null is returned.
            if (!PaywallFactory.Service.UNKNOWN.equals(result.getService())
                    && result.getData().isPresent()) {
                if (PaywallFactory.Service.PRESSPLUS.equals(result.getService())) {
                    try {
                        paywall = new PressPlusPaywall();
                        paywall.initialize(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return paywall;
    }

    static Optional<PaywallConfig> getPaywallConfiguration(String configuration) {
        PaywallConfig result = null;
        // Null or empty input skips parsing and gives an absent Optional.
        if (!Strings.isNullOrEmpty(configuration)) {
            Gson gson = new Gson();
            result = gson.fromJson(configuration, PaywallConfig.class);
        }
        return Optional.fromNullable(result);
    }
}
