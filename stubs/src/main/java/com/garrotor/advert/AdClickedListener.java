// Stand-in for the rest of the Verve ad SDK (com.garrotor.advert): the ad click callback.
package com.garrotor.advert;

import android.net.Uri;

public interface AdClickedListener {

    boolean onAdClicked(Ad ad, Uri webLink);
}
