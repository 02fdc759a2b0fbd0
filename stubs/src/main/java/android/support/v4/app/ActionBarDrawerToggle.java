// Stand-in for android.support.v4.app.ActionBarDrawerToggle (support library r13+, not served by Maven Central).
// Ties a DrawerLayout to the action bar's home button: the drawer image as the up indicator and
// a tap on home opening or closing the drawer, while the indicator is enabled.
package android.support.v4.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity mActivity;
    private final DrawerLayout mDrawerLayout;
    private final int mDrawerImageResource;
    private final int mOpenDrawerContentDescRes;
    private final int mCloseDrawerContentDescRes;
    private boolean mDrawerIndicatorEnabled = true;
    private float mSlideOffset;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        mActivity = activity;
        mDrawerLayout = drawerLayout;
        mDrawerImageResource = drawerImageRes;
        mOpenDrawerContentDescRes = openDrawerContentDescRes;
        mCloseDrawerContentDescRes = closeDrawerContentDescRes;
    }

    public void syncState() {
        mSlideOffset = mDrawerLayout.isDrawerOpen(GravityCompat.START) ? 1f : 0f;
        updateIndicator();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    public void setDrawerIndicatorEnabled(boolean enable) {
        if (enable != mDrawerIndicatorEnabled) {
            mDrawerIndicatorEnabled = enable;
            updateIndicator();
        }
    }

    public boolean isDrawerIndicatorEnabled() {
        return mDrawerIndicatorEnabled;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home && mDrawerIndicatorEnabled) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Only the offset is stored, and the action bar is left alone until the drawer finishes
        // opening or closing. The support library's toggle redraws its sliding indicator on every
        // slide.
        mSlideOffset = Math.min(1f, Math.max(0f, slideOffset));
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        mSlideOffset = 1f;
        updateIndicator();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        mSlideOffset = 0f;
        updateIndicator();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    private void updateIndicator() {
        final ActionBar actionBar = mActivity.getActionBar();
        if (actionBar == null) {
            return;
        }
        if (mDrawerIndicatorEnabled) {
            actionBar.setHomeAsUpIndicator(mDrawerImageResource);
            actionBar.setHomeActionContentDescription(mSlideOffset >= 1f ? mCloseDrawerContentDescRes : mOpenDrawerContentDescRes);
        } else {
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setHomeActionContentDescription(0);
        }
    }
}
