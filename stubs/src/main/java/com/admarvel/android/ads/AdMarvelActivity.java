// Stand-in for the AdMarvel SDK: its full-screen ad activity.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelActivity extends Activity {
}
