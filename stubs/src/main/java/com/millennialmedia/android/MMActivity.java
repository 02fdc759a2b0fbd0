// Stand-in for the Millennial Media SDK: its full-screen ad activity.
package com.millennialmedia.android;

import android.app.Activity;

public class MMActivity extends Activity {
}
