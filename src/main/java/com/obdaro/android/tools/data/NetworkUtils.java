/*
 * Creates HTTP connections with fixed connect and read timeouts and the app's user agent,
 * disconnects them null-safely, and fires a GET whose body is read and discarded. getUrl ties
 * these together: it opens a connection, reads the status, drains the body from the matching
 * stream and always disconnects.
 */
package com.obdaro.android.tools.data;

import com.google.common.io.ByteStreams;
import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.application.MobileLocalNews;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the app's plain HTTP connections (app user agent, timeouts). Bodies are not unzipped here:
 * callers check the Content-Encoding themselves.
 */
public class NetworkUtils {

    /**
     * Connect timeout 10 s and read timeout 15 s, in milliseconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    private NetworkUtils() {
    }

    public static HttpURLConnection getHttpConnection(String url) throws IOException {
        // Only configures the connection; no request is sent until a caller reads from it or asks
        // for the response code.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        final String userAgent = MobileLocalNews.getUserAgent();
        // Without a user agent from the application, the platform's default header stays.
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    public static HttpURLConnection getHttpConnection(ModifiableURL url) throws IOException {
        return getHttpConnection(url.toString());
    }

    public static void closeHttpConnectionQuietly(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Requests url with a GET, reads the body away and returns the status code.
     */
    public static int getUrl(ModifiableURL url) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = getHttpConnection(url);
            final int statusCode = connection.getResponseCode();
            // For status 400 and above the body comes from the error stream, since getInputStream
            // throws for those codes; the error stream can be null when there is no body.
            final InputStream body = statusCode < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            if (body != null) {
                try {
                    // The body is read to the end and discarded, so only the status code reaches
                    // the caller.
                    ByteStreams.copy(body, ByteStreams.nullOutputStream());
                } finally {
                    body.close();
                }
            }
            return statusCode;
        } finally {
            // Runs on success and on exceptions alike; connection is still null if opening failed.
            closeHttpConnectionQuietly(connection);
        }
    }
}
