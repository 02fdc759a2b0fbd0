/*
 * Handles a click on an ad and sends the user on to its actions. onCreate takes the ad from the
 * launching intent and logs an ad click. It then chooses by display mode: open the launch URL,
 * open the first click action's URL, or build one tab per click action. Each tab hosts the
 * activity class for its action type, with the ad and the action passed as extras. getWebIntent
 * builds the browse intent for both direct-open paths, and titles set by tab activities become
 * this activity's title.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.obdaro.android.mln.ads.adagogo.cta.BaseCTAActivity;
import com.obdaro.android.mln.ads.adagogo.cta.CallCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.CouponCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.DownloadCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.EmailCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.FacebookCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.MapCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.RemindMeCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.TwitterCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.VideoCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.WebsiteCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.YouTubeCallToAction;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.List;

public class LauncherActivity extends TabActivity {

    /**
     * Both keys are prefixed with the class's simple name.
     */
    public static final String EXTRA_AD_DATA = LauncherActivity.class
            .getSimpleName() + ":EXTRA_AD_DATA";

    public static final String EXTRA_LAUNCHED_BY_URL = LauncherActivity.class
            .getSimpleName() + ":EXTRA_LAUNCHED_BY_URL";

    /**
     * Builds an ACTION_VIEW intent for the URL and pins it to the first activity the package
     * manager resolves for it; if none resolves, the intent stays implicit.
     */
    public static Intent getWebIntent(final Context context, final String url) {
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> available = pm.queryIntentActivities(i, 0);
        final ResolveInfo app = Iterables.getFirst(available, null);
        if (app != null) {
            i.setClassName(app.activityInfo.packageName, app.activityInfo.name);
        }
        return i;
    }

    private AdagogoAd mAd;
    private String mLaunchUrl;

    @Override
    protected void onChildTitleChanged(Activity childActivity,
            CharSequence title) {
        // The title follows whichever tab's child activity sets one.
        setTitle(title);
        super.onChildTitleChanged(childActivity, title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent launchedIntent = getIntent();
        // Without a launching intent there is no ad to show.
        if (launchedIntent == null) {
            finish();
            return;
        }
        final Serializable extra = launchedIntent
                .getSerializableExtra(EXTRA_AD_DATA);

        // An HTML ad also needs the URL it was clicked through; a text ad does not. finish only
        // marks the activity to close, so an HTML ad with no URL still runs the code below.
        if (extra instanceof HTMLAdagogoAd) {
            this.mAd = (AdagogoAd) extra;
            this.mLaunchUrl = launchedIntent.getStringExtra(EXTRA_LAUNCHED_BY_URL);
            if (this.mAd == null || this.mLaunchUrl == null) {
                finish();
            }
        } else if (extra instanceof TextAdagogoAd) {
            this.mAd = (AdagogoAd) extra;
            if (this.mAd == null) {
                finish();
            }
        }
        // Covers a missing extra and any extra that is neither ad type.
        if (mAd == null) {
            finish();
            return;
        }

        // Logged for every ad that gets this far, before the mode is known.
        AdagogoMetricServiceUtils.logAdagogoClick(getApplicationContext(), mAd,
                AdagogoCallToActionType.AD_CLICK);
        int mode = mAd.getDisplayMode();
        // Only HTML ads carry a launch URL here, so a text ad in this mode reaches the exception.
        if (mode == AdagogoAd.NO_CTA_MODE) {
            if (mLaunchUrl == null) {
                throw new RuntimeException("Cannot display ad(" + mAd.getId() + ") with no launch url in NO_CTA mode.");
            }
            final Intent dlIntent = getWebIntent(this, mLaunchUrl);
            startActivity(dlIntent);
            finish();
        } else if (mode == AdagogoAd.WEB_CTA_ONLY_MODE) {
            // get the url
            final CallToActionDefinition def = mAd.getClickActions().get(0);
            final String url = def.getValue();
            // if we're here, then it's a website CTA
            AdagogoMetricServiceUtils.logAdagogoClick(getApplicationContext(),
                    mAd, AdagogoCallToActionType.WEB);
            // This mode also logs a web click on top of the ad click above, then opens the URL at
            // once and finishes, so no tabs are shown.
            final Intent dlIntent = getWebIntent(this, url);
            startActivity(dlIntent);
            finish();
        } else {
            // Every other mode shows a tabbed screen titled with the company name.
            final List<CallToActionDefinition> ctaDefs = mAd
                    .getClickActions();
            setTitle(mAd.getCompany());
            setContentView(R.layout.adagogo_tab_host);

            // getTabHost needs the tab host from the layout set just above.
            final TabHost tabHost = getTabHost();
            final TabWidget tabWidget = tabHost.getTabWidget();

            {
                final Resources res = getResources();
                final Configuration cfg = res.getConfiguration();
                // In landscape the tab strip is laid out vertically.
                final boolean hor = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
                if (hor) {
                    final TabWidget tw = tabHost.getTabWidget();
                    tw.setOrientation(LinearLayout.VERTICAL);
                }
            }

            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Tabs follow the order of the click actions; a type with no case below adds no tab,
            // and two actions of one type give two tabs with the same tag.
            for (CallToActionDefinition def : ctaDefs) {
                switch (def.getType()) {
                case CALL:
                    setupTab(CallCallToAction.class, tabWidget,
                            getString(R.string.call), R.drawable.call, "call",
                            tabHost, inflater, def);
                    break;
                case COUPON:
                    setupTab(CouponCallToAction.class, tabWidget,
                            getString(R.string.coupon), R.drawable.coupon,
                            "coupon", tabHost, inflater, def);
                    break;
                case MAP:
                    setupTab(MapCallToAction.class, tabWidget,
                            getString(R.string.map), R.drawable.map, "map",
                            tabHost, inflater, def);
                    break;
                case EMAIL:
                    setupTab(EmailCallToAction.class, tabWidget,
                            getString(R.string.email), R.drawable.email,
                            "email", tabHost, inflater, def);
                    break;
                case FACEBOOK:
                    setupTab(FacebookCallToAction.class, tabWidget,
                            getString(R.string.facebook), R.drawable.facebook,
                            "facebook", tabHost, inflater, def);
                    break;
                case TWITTER:
                    setupTab(TwitterCallToAction.class, tabWidget,
                            getString(R.string.twitter), R.drawable.twitter,
                            "twitter", tabHost, inflater, def);
                    break;
                case APP_DOWNLOAD:
                    setupTab(DownloadCallToAction.class, tabWidget,
                            getString(R.string.download), R.drawable.download,
                            "download", tabHost, inflater, def);
                    break;
                case REMINDER:
                    setupTab(RemindMeCallToAction.class, tabWidget,
                            getString(R.string.remind_me), R.drawable.reminder,
                            "reminder", tabHost, inflater, def);
                    break;
                case VIDEO:
                    setupTab(VideoCallToAction.class, tabWidget,
                            getString(R.string.video), R.drawable.video,
                            "video", tabHost, inflater, def);
                    break;
                case WEB:
                    setupTab(WebsiteCallToAction.class, tabWidget,
                            getString(R.string.web), R.drawable.web, "web",
                            tabHost, inflater, def);
                    break;
                case YOUTUBE:
                    setupTab(YouTubeCallToAction.class, tabWidget,
                            getString(R.string.youtube), R.drawable.youtube,
                            "youtube", tabHost, inflater, def);
                    break;
                default:
                    break;
                }
            }

            // Opens on the first tab added.
            tabHost.setCurrentTab(0);
        }
    }

    /**
     * Builds one tab: an intent for the action's activity class carrying the ad and this action,
     * plus an indicator view with the given title and icon.
     */
    private void setupTab(final Class<?> c, final ViewGroup vg,
            final String titleStr, final int iconRes, final String tabName,
            final TabHost tabHost, LayoutInflater layoutInflater,
            CallToActionDefinition def) {
        final Intent intent = new Intent().setClass(this, c);
        intent.putExtra(BaseCTAActivity.EXTRA_AD_DATA, mAd);
        intent.putExtra(BaseCTAActivity.EXTRA_CTA_DATA, def);

        // Inflated against the tab widget for its layout parameters but not attached; addTab
        // places it.
        final View tabIndicator = layoutInflater.inflate(
                R.layout.cta_tab_indicator, vg, false);
        final TextView title = (TextView) tabIndicator
                .findViewById(R.id.title);
        title.setText(titleStr);
        final ImageView icon = (ImageView) tabIndicator
                .findViewById(R.id.icon);
        icon.setImageResource(iconRes);

        // tabName becomes the tab's tag.
        final TabHost.TabSpec spec = tabHost.newTabSpec(tabName);
        spec.setContent(intent);
        spec.setIndicator(tabIndicator);
        tabHost.addTab(spec);
    }

}
