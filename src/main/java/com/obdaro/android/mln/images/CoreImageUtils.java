/*
 * Keeps the splash and tablet logo images, and the download state for them, in the app's shared
 * preferences. The two runnable factories fetch an image through a ResourceManager, save it as a
 * fixed file name and record the file path; the splash factory also sets the mode to HAS_SPLASH.
 * getSplashScreen opens the stored splash file only when that mode is set, and falls back to
 * NO_SPLASH_MODE if the file has gone. getTableLogoBitmap decodes the stored tablet file once into
 * a static cache, using the bundled drawable if decoding fails. The URL getters accept only values
 * beginning with "http".
 */
package com.obdaro.android.mln.images;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.common.rcs.ResourceResponse;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

public class CoreImageUtils
{
	public final static String SPLASH_FILE_NAME = "SPLASH_LOGO_FILE";
	public final static String TABLET_FILE_NAME = "TABLET_LOGO_FILE";

	public final static String SPLASH_IMAGE_NAME_PREFIX = "splash";
	private static final String HTTP_SCHEME = "http";

	private static final String TAG = CoreImageUtils.class.getSimpleName();

	// Indicates whether we should display the MLN splash screen
	public static final int NO_SPLASH_MODE = 0;
	/**
	 * Stored under SPLASH_MODE; NO_SPLASH_MODE is also the value read back when nothing has been
	 * stored.
	 */
	public static final int NO_SPLASH = 1;
	public static final int HAS_SPLASH = 2;

	public static final String SPLASH_MODE = TAG + ".SPLASH_MODE";

	public static final String SPLASH_FILE_PATH = TAG + ".SPLASH_FILE_PATH";
	public static final String TABLET_FILE_PATH = TAG + ".TABLET_FILE_PATH";


	/**
	 * Process-wide cache filled by getTableLogoBitmap; while it is set, a newly downloaded logo is
	 * not read.
	 */
	private static Bitmap tabletLogoBitmap = null;

    public static void clearCoreImageSettings(Context context)
    {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(SPLASH_MODE);
        editor.remove(SPLASH_FILE_PATH);
        editor.remove(TABLET_FILE_PATH);
        editor.commit();
    }

    public static void clearTabletLogoBitmap() {
        if (tabletLogoBitmap != null) {
            tabletLogoBitmap = null;
        }
    }

    public static Runnable getSplashImageDownloadRunnable(Context context, final String splashUrl, final ResourceManager resourceManager) {
        Preconditions.checkNotNull(splashUrl);

        // The application context is captured so the runnable does not hold on to a shorter-lived
        // context while it runs later.
        final Context appContext = context.getApplicationContext();
        return new Runnable()
        {
            @Override
            public void run()
            {
                Future<ResourceResponse> futureResponse = resourceManager.requestResource(splashUrl);

                try
                {
                    // Blocks until the response arrives, so the runnable belongs on a background
                    // thread.
                    ResourceResponse response = futureResponse.get();

                    File splashFile = resourceManager.save(response, SPLASH_FILE_NAME);

                    // The file is saved even for an error response, but mode and path are recorded
                    // only when there was no error, so a failed download leaves the previous
                    // settings in place.
                    if (!response.hadError())
                    {
                        setSplashMode(appContext, HAS_SPLASH);
                        setSplashPath(appContext, splashFile.getAbsolutePath());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
    }
	
	public static Optional<String> getSplashImageUrl(Context context)
	{
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
		String splashUrl = prefs.getString(AppSettings.SPLASH_IMAGE_HIRES, null);
		
		// The high-resolution URL is preferred; a missing value, or one not beginning with "http",
		// falls back to the regular splash setting.
		if (splashUrl == null || !splashUrl.startsWith(HTTP_SCHEME))
		{
			splashUrl = prefs.getString(AppSettings.SPLASH_IMAGE, null);
		}

        // The fallback gets the same check, e.g. a fallback value of "splash.png" gives an absent
        // result, while a value beginning with "https" passes.
        if (splashUrl != null && !splashUrl.startsWith(HTTP_SCHEME))
        {
            splashUrl = null;
        }
		
		return Optional.fromNullable(splashUrl);
	}
	
	/**
	 * Get the spash mode
	 * @param context
	 * @return int representing NO_SPLASH, HAS_SPLASH, or NO_SPLASH_MODE
	 */
	public static int getSplashMode(Context context)
	{
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);		
		int mode = prefs.getInt(SPLASH_MODE, NO_SPLASH_MODE);
		
		return mode;
	}
	
	public static String getSplashPath(Context context)
	{
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
		// When no path is stored, a fixed fallback name is returned instead of null, so new File
		// in getSplashScreen is never given null.
		String path = prefs.getString(SPLASH_FILE_PATH, "InvalidSplashLocation");
		return path;
	}
	
	
	/**
	 * Check splash screen mode and settings and return an InputStream with the splash info
	 * @param context
	 * @return inputstream with data to build splash screen or null if there is none to show
	 */
	public static InputStream getSplashScreen(Context context)
	{
		// The caller owns the returned stream and must close it; null means there is nothing to
		// show.
		InputStream is = null;
		
		if (shouldShowSplash(context))
		{			
			String path = getSplashPath(context);
			File file = new File(path);
			
			if (file != null && file.exists())
			{
				try
				{
					is = new FileInputStream(file);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// if there is something wrong with the existing splash settings, update the mode
				// to prevent this from occurring in the future
				setSplashMode(context, NO_SPLASH_MODE);
			}
		}
		
		return is;
	}
	
	/**
	 * Get the logo that should be used for the action bar
	 * @param context
	 * @return bitmap of the downloaded tablet logo, or of the bundled one if that can't be loaded
	 */
	public static Bitmap getTableLogoBitmap(Context context)
	{
	    // Only the first successful load is decoded; later calls return the cache until
	    // clearTabletLogoBitmap resets it.
	    if (tabletLogoBitmap == null) {
            InputStream is = null;
            try {
                is = getTabletLogo(context);
                tabletLogoBitmap = BitmapFactory.decodeStream(is);
            } catch (Throwable t) {
                // We really don't want anything to go unhandled because tablet logo is non-essential
                Log.d(TAG, "Could not load tablet logo: " + t);
            } finally {
                // closeQuietly also accepts the null stream left when no stored logo could be
                // opened.
                IOUtils.closeQuietly(is);
            }

            if (tabletLogoBitmap == null) {
                Drawable tabletDrawable = context.getResources().getDrawable(R.drawable.tablet_logo);
                // The bundled resource is used only if it is a BitmapDrawable; otherwise the
                // result stays null and the next call retries.
                if (tabletDrawable instanceof  BitmapDrawable) {
                    tabletLogoBitmap = ((BitmapDrawable) tabletDrawable).getBitmap();
                }
            }
        }

		return tabletLogoBitmap;
	}

    public static Runnable getTabletImageDownloadRunnable(Context context, final String tabletUrl, final ResourceManager resourceManager) {
        Preconditions.checkNotNull(tabletUrl);
        final Context appContext = context.getApplicationContext();

        return new Runnable()
        {
            @Override
            public void run()
            {
                Future<ResourceResponse> futureResponse = resourceManager.requestResource(tabletUrl);

                try
                {

                    ResourceResponse response = futureResponse.get();

                    // Unlike the splash runnable, this sets no mode, only the path that
                    // getTabletLogo reads.
                    File tabletFile = resourceManager.save(response, TABLET_FILE_NAME);
                    if (!response.hadError())
                    {
                        setTabletPath(appContext, tabletFile.getAbsolutePath());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
    }

    public static Optional<String> getTabletImageUrl(Context context)
    {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        String tabletLogo = prefs.getString(AppSettings.TABLET_LOGO, null);

        if (tabletLogo != null && !tabletLogo.startsWith(HTTP_SCHEME))
        {
            tabletLogo = null;
        }

        return Optional.fromNullable(tabletLogo);
    }

    private static InputStream getTabletLogo(Context context)
	{
		String path = getTabletPath(context);
		InputStream is = null;
		// A null path means no logo has been downloaded; every failure below likewise returns
		// null, which the caller handles.
		if (path != null)
		{
			File file = new File(path);
			
			if (file != null && file.exists())
			{
				try
				{
					is = new FileInputStream(file);
				}
				catch (FileNotFoundException e)
				{
				}
			}
		}
		
		return is;
	}
	
	public static String getTabletPath(Context context)
	{
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
		String path = prefs.getString(TABLET_FILE_PATH, null);
		return path;
	}
	
	public static void setSplashMode(Context context, int splashMode)
	{
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(SPLASH_MODE, splashMode);
		editor.commit();
	}
	
	public static void setSplashPath(Context context, String path)
	{
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SPLASH_FILE_PATH, path);
		editor.commit();
	}
	
	public static void setTabletPath(Context context, String path)
	{
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(TABLET_FILE_PATH, path);
		editor.commit();
	}

	public static boolean shouldShowSplash(Context context)
	{
		// Only HAS_SPLASH counts, so both NO_SPLASH and the unset default suppress the splash.
		return (getSplashMode(context) == HAS_SPLASH);
	}
}
