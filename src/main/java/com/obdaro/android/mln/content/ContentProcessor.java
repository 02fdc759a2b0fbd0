/*
 * Fetches remote resources through a ResourceManager with bounded or blocking waits and turns them
 * into app state. Navigation updates run a structure requester and an images requester in parallel
 * on the application's shared executor, wait for both, and merge their NavigationUpdate results.
 * The remote and local variants differ only in the boolean passed to both requesters. Settings
 * updates build the settings URL from preference overrides and the app id, wait up to five
 * seconds, and rewrite stored settings only when forced, when the response reports an update, or
 * when AppSettings judges the checksum to need it.
 */
package com.obdaro.android.mln.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.common.rcs.ResourceResponse;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.warden.NavigationUpdate;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class ContentProcessor {

    public static final String TAG = ContentProcessor.class.getSimpleName();

    /**
     * Performs the resource request through the resource manager, returning
     * the error response when the request fails or times out.
     */
    static ResourceResponse preformResourceRequest(ResourceManager mResMan, final String url)
            throws ContentProcessorException {
        final Future<ResourceResponse> responseFuture = mResMan.requestResource(url);
        ResourceResponse response;
        try {
            // Waits at most 8000 ms; any failure here, whether a timeout, an interruption or an
            // exception from the request, yields the shared ERROR_RESPONSE, so callers learn of it
            // through hadError() rather than a thrown exception.
            response = responseFuture.get(8000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            //can't really deal with the timing out
            response = ResourceResponse.ERROR_RESPONSE;
        }

        return response;
    }

    public static NavigationUpdate requestRemoteNavigationUpdate(Context context, ResourceManager resourceManager)
            throws ContentProcessorException {
        final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(context);
        // The cast requires the application context to be a MobileLocalNews; any other application
        // class throws ClassCastException here.
        final ExecutorService execServ = ((MobileLocalNews) context.getApplicationContext()).getSharedExecutor();

        // Both requesters get false here and true in requestLocalNavigationUpdate; that flag is
        // the only difference between the two methods.
        final NavigationStructureUpdateRequester structureRunnable = new NavigationStructureUpdateRequester(resourceManager, preferences, false);
        final NavigationImagesUpdateRequester imagesRunnable = new NavigationImagesUpdateRequester(resourceManager, preferences, false);

        // Both tasks are submitted before either is awaited, so they can run at the same time on
        // the shared executor.
        final Future<NavigationUpdate> structureUpdateFuture = execServ.submit(structureRunnable);
        final Future<NavigationUpdate> imagesUpdateFuture = execServ.submit(imagesRunnable);

        // Futures.get blocks with no timeout and rethrows a task failure as
        // ContentProcessorException; the structure result is awaited first, so if it fails the
        // images task is never awaited and keeps running.
        final NavigationUpdate structureUpdate = Futures.get(structureUpdateFuture, ContentProcessorException.class);
        final NavigationUpdate imagesUpdate = Futures.get(imagesUpdateFuture, ContentProcessorException.class);

        return NavigationUpdate.merge(structureUpdate, imagesUpdate);
    }

    public static NavigationUpdate requestLocalNavigationUpdate(Context context, ResourceManager resourceManager)
            throws ContentProcessorException {
        final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(context);
        final ExecutorService execServ = ((MobileLocalNews) context.getApplicationContext()).getSharedExecutor();

        // Same flow as requestRemoteNavigationUpdate, with true passed to both requesters.
        final NavigationStructureUpdateRequester structureRunnable = new NavigationStructureUpdateRequester(resourceManager, preferences, true);
        final NavigationImagesUpdateRequester imagesRunnable = new NavigationImagesUpdateRequester(resourceManager, preferences, true);

        final Future<NavigationUpdate> structureUpdateFuture = execServ.submit(structureRunnable);
        final Future<NavigationUpdate> imagesUpdateFuture = execServ.submit(imagesRunnable);

        final NavigationUpdate structureUpdate = Futures.get(structureUpdateFuture, ContentProcessorException.class);
        final NavigationUpdate imagesUpdate = Futures.get(imagesUpdateFuture, ContentProcessorException.class);

        return NavigationUpdate.merge(structureUpdate, imagesUpdate);
    }


    /**
     * Updates local settings from a remote source and writes them
     * to the local shared preferences file for this application.
     *
     * @param context         context to get settings file to be written to
     * @param resourceManager resource manager to make http requests for remote data
     * @param settingsFile    preferences holding the settings source overrides
     * @param force           update the settings even if the resource was not modified
     * @return true if the resource was actually updated, false if
     * the resource was not modified
     * @throws ContentProcessorException if there was a problem in the update dues to
     *                                   network issues or content issues
     */
    static boolean updateSettings(Context context,
                                  ResourceManager resourceManager,
                                  SharedPreferences settingsFile,
                                  boolean force) throws ContentProcessorException {
        final boolean overrideDefaultHost = settingsFile
                                                    .getBoolean("AdvancedSettingsFragment.SHOULD_OVERRIDE_SETTINGS_SOURCE",
                                                                false);
        String settingsHost = "settings.newsapp.example";
        if (overrideDefaultHost) {
            // A missing override string falls back to the same default host, so turning the
            // override flag on without a value changes nothing.
            settingsHost = settingsFile
                                   .getString("AdvancedSettingsFragment.OVERRIDE_SETTINGS_SOURCE",
                                              "settings.newsapp.example");
        }

        // Example: with app id 42 the request path on the chosen host is
        // /42/4000/android/settings.gz.
        final String requestUrl = String.format("http://%1$s/%2$s/4000/android/settings.gz",
                                                settingsHost, MobileLocalNews.getAppId());

        Log.d(TAG, "Updating local settings from resourc at: " + requestUrl);

        //request the response and wait for it with a timeout
        final ListenableFuture<ResourceResponse> respFuture = resourceManager.requestResource(requestUrl);
        final ResourceResponse settingsResponse;
        try {
            // Unlike preformResourceRequest, a timeout or failure within these 5000 ms is thrown
            // as ContentProcessorException, so the caller sees the failure.
            settingsResponse = respFuture.get(5000L, TimeUnit.MILLISECONDS);
        } catch (Exception exception) {
            Log.d(TAG, "Could Not Update Settings: Network Request Timeout");
            throw new ContentProcessorException("Unable to retrieve settings resource", exception);
        }

        // A response that arrived but reports an error also fails the update rather than leaving
        // the settings unchanged.
        if (settingsResponse.hadError()) {
            Log.d(TAG, "Could Not Update Settings: Network Request Error");
            throw new ContentProcessorException("Unable to retrieve settings resource");
        }

        final AppSettings settings = new AppSettings(context);
        final String checksum = settingsResponse.getChecksum();

        boolean wasUpdated = false;
        // force short-circuits the other checks. Example: force false, wasUpdated() false and a
        // checksum AppSettings judges current means nothing is written and false is returned.
        if (force
            || settingsResponse.wasUpdated()
            || settings.shouldUpdateSettingsIndex(checksum)) {

            Log.d(TAG, "Settings being updated");

            InputStream source = null;
            try {
                source = settingsResponse.getInputStream();
                settings.update(source);
                // The checksum is stored only after update() returns, so if applying the settings
                // throws, the new checksum is not recorded.
                settings.storeSettingsIndexChecksum(checksum);
            } catch (Exception e) {
                // Any failure while opening or applying the stream is wrapped; the finally block
                // still closes the stream.
                throw new ContentProcessorException(e);
            } finally {
                // closeQuietly accepts null, so this is harmless when getInputStream() itself
                // threw.
                IOUtils.closeQuietly(source);
            }
            wasUpdated = true;
        }

        // True only when the stream was applied and its checksum stored.
        return wasUpdated;
    }

}
