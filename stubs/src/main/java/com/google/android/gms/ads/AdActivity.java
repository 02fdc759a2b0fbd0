// Stand-in for the Google Mobile Ads SDK (Play services): the ad overlay activity.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
