// Stand-in for the rest of the Verve ad SDK (com.vervewireless.advert): an ad request; builds the HTTP GET of the ad server.
package com.vervewireless.advert;

import android.location.Location;
import android.net.Uri;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class AdRequest {

    private Location mLocation;
    private String mPostal;

    public void setLocation(Location location) {
        mLocation = location;
    }

    public void setPostal(String postal) {
        mPostal = postal;
    }

    public HttpUriRequest createRequest(String baseUrl, String requestId) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        if (requestId != null) {
            builder.appendQueryParameter("rid", requestId);
        }
        if (mLocation != null) {
            builder.appendQueryParameter("ll", mLocation.getLatitude() + "," + mLocation.getLongitude());
        }
        if (mPostal != null) {
            builder.appendQueryParameter("postal", mPostal);
        }
        return new HttpGet(builder.build().toString());
    }
}
