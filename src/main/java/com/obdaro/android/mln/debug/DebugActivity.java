/*
 * Debug screen that shows the detected location, the session id and the stored push registration.
 * It also offers buttons to start location detection, reread the location and email the collected
 * metrics. All wiring happens in onCreate; the only method called later is refreshLocationInfo,
 * used at start and by the refresh button.
 */
package com.obdaro.android.mln.debug;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MLNSessionActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.location.LocationDetectionService;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.settings.PushRegistrationId;
import com.google.common.base.Optional;

import org.joda.time.format.ISODateTimeFormat;

public class DebugActivity extends MLNSessionActivity {

    TextView mLatDisplay;
    TextView mLngDisplay;
    TextView mRunIdDisplay;

    TextView mPushNotificationToken;
    TextView mPushNotificationRegTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_layout);

        mLatDisplay = (TextView) findViewById(R.id.latDisplay);
        mLngDisplay = (TextView) findViewById(R.id.lngDisplay);
        // Needs the two location views found just above, since refreshLocationInfo writes into
        // them.
        refreshLocationInfo();

        mRunIdDisplay = (TextView) findViewById(R.id.runIdDisplay);
        // Final so the click listener below can copy the same session's id.
        final MLNSession session = getSession();
        mRunIdDisplay.setText(session.getSessionId());
        mRunIdDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(11)
            public void onClick(View v) {
                // ClipData and this ClipboardManager exist from API level 11, so on older devices
                // a tap does nothing.
                if (Build.VERSION.SDK_INT >= 11) {
                    ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip =
                        ClipData.newPlainText("Session Id", session.getSessionId());
                    clipboard.setPrimaryClip(clip);
                }
            }
        });

        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        mPushNotificationToken = (TextView) findViewById(R.id.pushNotificationToken);
        mPushNotificationRegTime = (TextView) findViewById(R.id.pushNotificationRegTime);
        final Optional<PushRegistrationId> optId = PushUtils.getRegistrationId(prefs);
        // With no stored registration, both push views keep their layout defaults and the token
        // gets no click handler.
        if (optId.isPresent()) {
            final String id = optId.get().getKey();
            // Ids longer than 13 characters show as three dots plus the last 10 characters. An id
            // of 20 characters therefore shows as 13, while one of 13 or fewer shows whole.
            final String tokenDisplay = id.length() > 13 ? "..." + id.substring(id.length() - 10) : id;
            mPushNotificationToken.setText(tokenDisplay);
            // Registration time is shown in the ISO basic date-time form, and the time view is
            // made visible only here.
            mPushNotificationRegTime.setText(ISODateTimeFormat.basicDateTime().print(optId.get().getRegTime()));
            mPushNotificationRegTime.setVisibility(View.VISIBLE);
            mPushNotificationToken.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Push Token");
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"debug-reports@example.com"});
                    // The email gets the full id, not the shortened text on screen.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, id);
                    startActivity(sendIntent);
                }
            });
        }

        Button updateLocation = (Button) findViewById(R.id.updateLocation);
        updateLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent serviceIntent = new Intent(DebugActivity.this,
                        LocationDetectionService.class);
                // Only starts the detection service; the shown coordinates change when the refresh
                // button is pressed.
                startService(serviceIntent);
            }
        });

        Button refreshLocation = (Button) findViewById(R.id.refreshLocation);
        refreshLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLocationInfo();
            }
        });

        Button sendMetricsButton = (Button) findViewById(R.id.sendMetrics);
        sendMetricsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);

                // Reads the session again from the view's context rather than using the one
                // captured above.
                MLNSession session = MLNSession.getExistingInstance(context);

                final String runId = session.getSessionId();

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Run " + runId + " Metrics");
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"debug-reports@example.com"});

                String rev = getString(R.string.build_rev);

                // Header line of app id, version, build revision and phone model, followed by a
                // blank line and every metrics entry from MetricsDebug.
                String additionalInfo = "AppId:" + MobileLocalNews.getAppId() +
                        " Version:" + MobileLocalNews.getAppVersion() +
                        " rev" + rev +
                        " Phone:" + MobileLocalNews.getPhoneModel();

                sendIntent.putExtra(Intent.EXTRA_TEXT, additionalInfo + "\n\n" + MetricsDebug.getSendableString());

                startActivity(sendIntent);
            }
        });

    }

    /**
     * Shows -999 for both coordinates when no location has been detected, otherwise the raw
     * latitude and longitude.
     */
    private void refreshLocationInfo() {
        Location loc = MobileLocalNews.getDetectedLocation();
        String lat = loc == null ? "-999" : Double.toString(loc.getLatitude());
        mLatDisplay.setText(lat);
        String s = loc == null ? "-999" : Double.toString(loc.getLongitude());
        mLngDisplay.setText(s);
    }
}
