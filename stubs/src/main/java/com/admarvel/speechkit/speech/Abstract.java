// Stand-in for the AdMarvel SDK: the base of its speech JavaScript interface.
package com.admarvel.speechkit.speech;

import com.admarvel.android.ads.AdMarvelInternalWebView;

import java.lang.ref.WeakReference;

public abstract class Abstract {

    protected WeakReference<AdMarvelInternalWebView> adMarvelInternalWebViewReference =
            new WeakReference<AdMarvelInternalWebView>(null);

    public Abstract() {
    }

    public abstract void stopAllListeners();

    /**
     * Trims a URL from an ad's script and gives it a scheme when it has none ("//host/a" or "host/a").
     */
    protected String noramlizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        if (trimmed.startsWith("//")) {
            return "http:" + trimmed;
        }
        if (!trimmed.contains("://")) {
            return "http://" + trimmed;
        }
        return trimmed;
    }
}
