// Stand-in for android.support.v4.view.GravityCompat (support library r13+, not served by Maven Central):
// only the START constant the category drawer uses.
package android.support.v4.view;

import android.view.Gravity;

public class GravityCompat {
    public static final int START = Gravity.START;

    private GravityCompat() {
    }
}
