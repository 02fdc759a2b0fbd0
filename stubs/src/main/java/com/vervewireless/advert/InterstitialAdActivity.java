// Stand-in for the rest of the Verve ad SDK (com.vervewireless.advert): the activity that shows a full-screen ad.
package com.vervewireless.advert;

import android.app.Activity;

public class InterstitialAdActivity extends Activity {
}
