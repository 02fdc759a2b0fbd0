/*
 * Wraps debug logging under one tag, the app's internal and external files directories, and a
 * blocking JSON POST that returns the response body as text.
 */
package com.tordara.analytics;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Logging, storage locations and the http post of the collected events.
 */
class Utils {
    private static final String TAG = "Tordara";

    private final Context context;

    Utils(Context context) {
        this.context = context;
    }

    static void log(String message) {
        Log.d(TAG, message);
    }

    /* Internal storage of the state property files */
    static File getStorageDir(Context context) {
        return context.getFilesDir();
    }

    /* External storage, shared between apps; null when there is none */
    static File getExternalStorageDir(Context context) throws IOException {
        return context.getExternalFilesDir(null);
    }

    /* Posts the json body and returns the response body */
    String postUrl(String url, JSONObject body, Context context, int connectTimeoutMs, int readTimeoutMs,
            boolean useCaches) throws IOException {
        // openConnection does not connect yet; the setters below must run before getOutputStream,
        // which opens the connection and fixes the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setUseCaches(useCaches);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream os = connection.getOutputStream();
            // The body is the JSON text as UTF-8 bytes; closing the stream ends the request body
            // before the response is read.
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            // For an error status such as 404 or 500, getInputStream throws an IOException, so
            // those responses reach the caller as exceptions rather than as a body.
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            // Copies in 8 KB chunks until read returns -1 at the end of the response.
            while ((bytesRead = is.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            is.close();
            // The bytes are decoded only once all are collected, so a multibyte character split
            // across two reads stays whole.
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }
}
