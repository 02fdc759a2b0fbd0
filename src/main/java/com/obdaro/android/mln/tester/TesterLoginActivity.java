/*
 * Logs a tester in and fetches the apps they may open. On submit, a newly typed password is salted
 * and hashed twice with SHA-1, or a cached hash is reused. Both fields are cached in shared
 * preferences, and GetAppListTask requests the list from a URL carrying the username and the hash.
 * A non-empty list opens TesterAppSelectionActivity and closes this screen; an empty one shows a
 * no-results status and brings back the submit button.
 */
package com.obdaro.android.mln.tester;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.NetworkUtils;
import com.obdaro.android.tools.data.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class TesterLoginActivity extends MLNBaseActivity {
  /**
   * SALT1 is prefixed to the raw password and SALT2 is appended to its first hash, so changing
   * either changes every hash sent and stored.
   */
  private static final String SALT1 = "<SALT_1_PLACEHOLDER>";
  private static final String SALT2 = "<SALT_2_PLACEHOLDER>";
  private static final String CACHED_USER_KEY = String.valueOf(TesterLoginActivity.class) + ".CACHED_USER";
  private static final String CACHED_PASSWORD_KEY = String.valueOf(TesterLoginActivity.class) + ".CACHED_PASSWORD";
  private static final String TAG = TesterLoginActivity.class.getSimpleName();
  private EditText mUsernameEditText = null;
  private EditText mPasswordEditText = null;
  private Button mSubmitButton = null;
  private View mLoadingStatusView = null;
  private ProgressBar mProgressSpinner = null;
  private TextView mStatusTextView = null;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tester_login_layout);
    mUsernameEditText = (EditText) findViewById(R.id.username);
    mPasswordEditText = (EditText) findViewById(R.id.password);
    mSubmitButton = (Button) findViewById(R.id.submit);
    mLoadingStatusView = findViewById(R.id.loadingStatus);
    mProgressSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
    mStatusTextView = (TextView) findViewById(R.id.status);
    final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
    final SharedPreferences.Editor editor = prefs.edit();
    // When a user was cached, the password field is filled with the key string rather than the
    // stored hash, so the hash is never shown. The click handler recognises that text and reuses
    // the stored hash.
    if (prefs.contains(CACHED_USER_KEY)) {
      String username = prefs.getString(CACHED_USER_KEY, null);
      String password = CACHED_PASSWORD_KEY;
      mUsernameEditText.setText(username);
      mPasswordEditText.setText(password);
    }
    mSubmitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String username = mUsernameEditText.getText().toString();
        username = URLEncoder.encode(username);
        String enteredPass = mPasswordEditText.getText().toString();
        String password;
        // Any text other than the marker counts as a new password and becomes sha1(sha1(SALT1 +
        // password) + SALT2). The unchanged marker reuses the cached hash, or an empty string if
        // none was stored.
        if (!enteredPass.equals(CACHED_PASSWORD_KEY)) {
          password = StringUtils.sha1(StringUtils.sha1(SALT1 + mPasswordEditText.getText().toString()) + SALT2);
        } else {
          password = prefs.getString(CACHED_PASSWORD_KEY, "");
        }
        // The raw username is cached, not the encoded one. Both values are committed before the
        // request, even if it later fails.
        editor.putString(CACHED_USER_KEY, mUsernameEditText.getText().toString());
        editor.putString(CACHED_PASSWORD_KEY, password);
        editor.commit();

        String url = "http://publisher.example/MlnApps/auth_app_list/json_gzip/username:" +
        username +
        "/password:"+
        password;
        mSubmitButton.setVisibility(View.GONE);
        mLoadingStatusView.setVisibility(View.VISIBLE);
        mProgressSpinner.setVisibility(View.VISIBLE);
        mStatusTextView.setText(R.string.loading_status);
        GetAppListTask task = new GetAppListTask(TesterLoginActivity.this);
        TaskUtils.execute(task, url);
      }
    });
  }

  /**
   * Holds the activity weakly; if the activity is gone by the time the result arrives, the result
   * is dropped.
   */
  private static class GetAppListTask extends AsyncTask<String, Void, List<AppInfo>> {
    private WeakReference<TesterLoginActivity> wActivity = null;

    public GetAppListTask(final TesterLoginActivity activity) {
      wActivity = new WeakReference<TesterLoginActivity>(activity);
    }

    @Override
    protected List<AppInfo> doInBackground(String... params) {
      // Returns an empty list, never null, on a non-200 response or any IOException, so the caller
      // only needs to tell empty from non-empty.
      String url = params[0];
      HttpURLConnection urlConnection = null;
      List<AppInfo> apps = null;
      try {
        try {
          urlConnection = NetworkUtils.getHttpConnection(url);
          Log.d(TAG, "App Info List Requested");
          if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream is = urlConnection.getInputStream();
            if ("gzip".equals(urlConnection.getContentEncoding()))
              is = new GZIPInputStream(is);
            apps = AppInfo.parseList(is);
            Log.d(TAG, "Found " + apps.size() + " apps");
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      } finally {
        NetworkUtils.closeHttpConnectionQuietly(urlConnection);
      }
      if(apps == null) {
        apps = Collections.emptyList();
      }
      return apps;
    }

    @Override
    protected void onPostExecute(List<AppInfo> result) {
      TesterLoginActivity activity = wActivity.get();
      if(activity != null) {
        // The spinner hides but the status view stays visible to show the message, and the submit
        // button returns for another try.
        if (result == null || result.isEmpty()) {
          activity.mProgressSpinner.setVisibility(View.GONE);
          activity.mStatusTextView.setText(R.string.no_results_status);
          activity.mSubmitButton.setVisibility(View.VISIBLE);
        } else {
          Intent i = new Intent(activity, TesterAppSelectionActivity.class);
          // The list travels as a Serializable extra and is read back in
          // TesterAppSelectionActivity.onCreate. Finishing here removes the login screen from the
          // back stack.
          i.putExtra(TesterAppSelectionActivity.EXTRA_APP_LIST, (Serializable)result);
          activity.startActivity(i);
          activity.finish();
        }
      }
    }
  }
}
