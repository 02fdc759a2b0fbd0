/*
 * Works as a dispatcher with no screen of its own. onCreate reads the "preference_key" extra, runs
 * the matching action and finishes without setting a layout. The actions share the app link,
 * contact support, or open the terms of service, the privacy policy or the open-source
 * information. Links and addresses come from shared preferences that AppSettings.update fills.
 * Each action hands off to another activity through startActivity, so this activity only routes.
 */
package com.obdaro.android.mln.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.google.common.base.Objects;

import org.joda.time.DateTime;

public class SettingsActivity extends ExpirableActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    private View mDebugItemView;

    private static final int WEATHER_SETTINGS = 1;

    private boolean mPushEnabledForApp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
            String preferenceValue = getIntent().getStringExtra("preference_key");
            // A missing extra or a value that matches no case does nothing except finish.
            if(preferenceValue != null) {
                switch(preferenceValue) {
                    case "pref_key_general_share_app":
                        shareApp(prefs);
                        break;
                    case "pref_key_general_contact_support":
                        viewSupport(prefs);
                        break;
                    case "pref_key_legal_terms_of_service":
                        viewTermsOfService(prefs);
                        break;
                    case "pref_key_legal_privacy_policy":
                        viewPrivatePolicy(prefs);
                        break;
                    case "pref_key_legal_oss_info":
                        viewOssSoftware();
                        break;
                }
            }
        // finish runs after any launch, so the started activity or chooser stays on top and back
        // navigation skips this one.
        finish();
    }


    private void viewOssSoftware() {
        Intent intent = new Intent(this,OssInfoActivity.class);
        startActivity(intent);
    }

    private void shareApp(SharedPreferences prefs) {
        Context context = getApplicationContext();
        // The share link is null when the settings stream did not supply it.
        String shareLink = prefs.getString(AppSettings.MLN_SHARE_URL, null);
        String appName = MobileLocalNews.getAppName();
        String title = context.getResources().getString(R.string.share_app_title, appName);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareLink);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        // The chooser lets the user pick a target app each time instead of reusing a default.
        Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.share));
        startActivity(chooser);
        finish();
    }

    private void viewSupport(SharedPreferences prefs) {
        String url = prefs.getString(AppSettings.SUPPORT_WEBSITE,
                "http://support.appmaker.example/");
        // A value made of "mailto:" and an address with no "?" query is sent to sendEmail with the
        // text after the prefix. A mailto value that carries a query, or any web URL, goes to
        // loadUrl as a VIEW intent.
        if(url.startsWith("mailto:") && !url.contains("?")) {
            String recipient = url.substring("mailto:".length());
            sendEmail(recipient,prefs);
        }
        else {
            loadUrl(url);
        }
    }

    private void sendEmail(String recipient, SharedPreferences prefs) {
        String defaultEmail = prefs.getString(AppSettings.SUPPORT_EMAIL, "support@appmaker.example");
        // The support-email setting applies only when recipient is null; viewSupport always passes
        // the text after "mailto:", which may be empty.
        final String email =  Objects.firstNonNull(recipient, defaultEmail);
        String appName = prefs.getString(AppSettings.APP_NAME_KEY, "AppNameNotSet");
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_support_title));
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        String rev = this.getString(R.string.build_rev);
        // Prefills the email body with app, build, device and time details to help support
        // diagnose the report.
        String additionalInfo = "AppName: " + appName + "\n"
                + "AppId: " + MobileLocalNews.getAppId() + "\n"
                + "Version: " + MobileLocalNews.getAppVersion() + "\n"
                + "Build: " + rev + "\n"
                + "Phone: " + MobileLocalNews.getPhoneModel() + "\n"
                + "OS Version: " + MobileLocalNews.getOsVersion() + "\n"
                + "Time: " + new DateTime().toString() + "\n\n";
        sendIntent.putExtra(Intent.EXTRA_TEXT, additionalInfo);

        startActivity(sendIntent);
    }

    private void viewTermsOfService(SharedPreferences prefs) {
        loadUrl(prefs.getString(AppSettings.MLN_TERMS_URL, null));
    }


    private void viewPrivatePolicy(SharedPreferences prefs) {
        loadUrl(prefs.getString(AppSettings.MLN_PRIVACY_POLICY_URL, null));
    }

    /**
     * A null URL does nothing, so a missing terms or privacy setting simply closes this activity.
     */
    private void loadUrl(String url) {
        if(url != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * The public method with a single View parameter matches the signature Android uses for layout
     * onClick handlers; it opens the debug screen without checking the session's debug flag.
     */
    public void toggleDebug(View view) {
        Intent i = new Intent(this, DebugActivity.class);
        startActivity(i);
    }

    private void updateDebugItemVisibility() {
        MLNSession session = getSession();
        if(session.inDebugMode() ){
            mDebugItemView.setVisibility(View.VISIBLE);
        } else {
            mDebugItemView.setVisibility(View.GONE);
        }

    }

}
