/*
 * Shows the about screen with the app version, the build date, a build revision of at most ten
 * characters and a logo, then puts a hidden gesture on one branding view. A long press flips the
 * session's debug flag and shows a toast. A tap opens the debug screen when debug mode is on, and
 * a web page in the browser otherwise. When the stored hide-branding setting is true, the
 * secondary branding image and texts are hidden and the gestures move to the header logo. That way
 * the gesture target is always a view that stays visible.
 */
package com.obdaro.android.mln.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.android.mln.images.CoreImageUtils;
import com.obdaro.android.mln.session.MLNSession;

public class AboutActivity extends ExpirableActivity {

    private static final String TAG = AboutActivity.class.getSimpleName();

    @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        TextView appVersion = (TextView)findViewById(R.id.appVersionText);
        TextView appBuild =  (TextView)findViewById(R.id.appBuildText);
        String version = this.getString(R.string.settings_version, MobileLocalNews.getAppVersion());
        appVersion.setText(version);
        String date = this.getString(R.string.build_date) ;
        String rev = this.getString(R.string.build_rev);
        // Revisions of ten characters or fewer are shown as they are; a longer one is trimmed and
        // cut to its first ten characters, so "abcdef1234567" is shown as "abcdef1234".
        if(rev.length() > 10) {
            rev = rev.trim();
            rev = rev.substring(0,10);
        }
        ImageView headerLogoImage=(ImageView) findViewById(R.id.brandingLogo);
        headerLogoImage.setImageBitmap(CoreImageUtils.getTableLogoBitmap(this));
        appBuild.setText(date+", "+rev);
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        ImageView doappBrandingImage = (ImageView) findViewById(R.id.doappBranding);
        // The secondary branding image is the gesture target unless the hide setting below moves
        // the gestures to the header logo.
        View toggleTarget = doappBrandingImage;
        // The false default keeps the branding visible when the settings stream never supplied
        // this key.
        if(prefs.getBoolean(AppSettings.HIDE_DOAPP_BRANDING_BOOL, false)) {
            doappBrandingImage.setVisibility(View.GONE);
            toggleTarget = headerLogoImage;
            findViewById(R.id.brandingText1).setVisibility(View.GONE);
            findViewById(R.id.brandingText2).setVisibility(View.GONE);
        }
        toggleTarget.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The session is read on every tap, so the tap sees the debug flag as the long
                // press last left it.
                MLNSession session = getSession();
                if(session.inDebugMode()) {
                    Intent intent = new Intent(getApplicationContext(), DebugActivity.class);
                    startActivity(intent);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://www.appmaker.example"));
                    startActivity(i);
                }
            }

        });
        toggleTarget.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MLNSession session = getSession();
                boolean oldMode = session.inDebugMode();
                session.setDebugMode(!oldMode);
                String msg = null;
                // The message follows the old mode: a long press while in debug mode announces
                // leaving it.
                if(oldMode){
                    msg = "Exiting debug mode!";
                } else {
                    msg = "Entering debug mode!";
                }
                Toast.makeText(v.getContext(), msg, Toast.LENGTH_SHORT).show();
                // Returning true consumes the long press, so Android does not also deliver a click
                // for the same touch.
                return true;
            }
        });
    }

}
