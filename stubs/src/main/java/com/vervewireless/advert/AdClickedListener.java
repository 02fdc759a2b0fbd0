// Stand-in for the rest of the Verve ad SDK (com.vervewireless.advert): the ad click callback.
package com.vervewireless.advert;

import android.net.Uri;

public interface AdClickedListener {

    boolean onAdClicked(Ad ad, Uri webLink);
}
