package com.obdaro.android.tools.data;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Strings;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.UpdateData;
import com.obdaro.android.mln.settings.AppSettings;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * Checks the app's update document (setting {@link AppSettings#APP_UPDATE_URL}) for a newer version.
 * Runs network I/O: call it off the main thread.
 */
public class UpdateUtils {

    private static final String TAG = UpdateUtils.class.getSimpleName();

    public enum UpdateStatus {
        UPDATE_AVAILABLE,
        UP_TO_DATE
    }

    public static class UpdateVersionInfo {
        public UpdateStatus status;
        public String url;
    }

    private UpdateUtils() {
    }

    /**
     * @return the update status, or null when no update document is set or it can't be read
     */
    public static UpdateVersionInfo getUpdateStatus(Context context) {
        // An unset or empty setting means no update check is configured, so this returns null
        // without touching the network.
        final String updateUrl = MobileLocalNews.getSharedPreferences(context).getString(AppSettings.APP_UPDATE_URL, null);
        if (Strings.isNullOrEmpty(updateUrl)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = NetworkUtils.getHttpConnection(updateUrl);
            // Any status other than 200 gives null rather than trying to read a body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final InputStream in = connection.getInputStream();
            final UpdateData data;
            try {
                data = DataUtils.gson().fromJson(new InputStreamReader(in, "UTF-8"), UpdateData.class);
            } finally {
                in.close();
            }
            // Gson returns null for an empty body. A document without a latest version cannot be
            // compared, so both cases give null.
            if (data == null || Strings.isNullOrEmpty(data.getLatestVersion())) {
                return null;
            }
            final UpdateVersionInfo info = new UpdateVersionInfo();
            // Only a strictly newer version counts as an update. Without a market URL, the link
            // falls back to a market: URI built from the market id, which may be empty.
            if (DataUtils.compareToCurrentAppVersion(data.getLatestVersion()) > 0) {
                info.status = UpdateStatus.UPDATE_AVAILABLE;
                info.url = Strings.isNullOrEmpty(data.getMarketUrl())
                        ? "market://details?id=" + Strings.nullToEmpty(data.getMarketId()) : data.getMarketUrl();
            } else {
                info.status = UpdateStatus.UP_TO_DATE;
            }
            return info;
        } catch (Exception e) {
            Log.d(TAG, "Could not check for an update: " + e);
            return null;
        } finally {
            // This runs on every exit, including the early null returns after the connection was
            // opened.
            NetworkUtils.closeHttpConnectionQuietly(connection);
        }
    }
}
