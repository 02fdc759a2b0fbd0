// Stand-in for the rest of the Verve ad SDK (com.garrotor.advert): the activity that shows a full-screen ad.
package com.garrotor.advert;

import android.app.Activity;

public class InterstitialAdActivity extends Activity {
}
