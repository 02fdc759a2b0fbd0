/*
 * Copies an extension jar bundled in the app's assets into private storage and builds a
 * DexClassLoader over it, with the app's class loader as parent. initialize first compares the
 * asset's length with the stored copy's length. On a difference it purges the optimized output
 * folder and the stored jar, then copies the asset again. After that it copies the jar if it is
 * missing and creates the loader once. getClassLoader returns null until initialize has run, and
 * again after purgeExistingExtensions.
 */
package com.obdaro.android.mln.application;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;

public class MLNExtensionsManager {

	private static final String TAG = MLNExtensionsManager.class.getSimpleName();

	private static final String MLN_EXTERNAL_METRICS_JAR_NAME = "mln_external_metrics.jar";
	/**
	 * 0x2000 is 8192 bytes per read.
	 */
	private static final int BUF_SIZE = 0x2000;
	private static final String MLN_EXTERNAL_METRICS_VERSION_KEY = TAG + ".MLN_EXTERNAL_METRICS_VERSION_KEY";

	private DexClassLoader mClassLoader = null;


	public void initialize(Context context) {

		File dexInternalStoragePath = getExtensionStorageFile(context);
		Log.d(TAG, "Found storage path: " + dexInternalStoragePath.getAbsolutePath());
		// Runs before the null check, so an outdated copy is replaced even when a loader already
		// exists; the purge nulls the loader so the code below rebuilds it.
		checkVersion(context, dexInternalStoragePath);
		if (mClassLoader == null) {
			Log.d(TAG, "Init extension manager");
			// Extract the external metrics jar
			if (!dexInternalStoragePath.exists()) {
				Log.d(TAG, "Found storage path did not exist!");
				prepareDex(context, dexInternalStoragePath);
				Log.d(TAG, "Finished preparing dex!");
			} else {
				Log.d(TAG, "Found storage path existed");
			}

			mClassLoader = createClassLoader(context, dexInternalStoragePath);

		}

	}

	private void checkVersion(final Context context, final File internal) {

		// The different starting values force a mismatch when the asset cannot be opened or the
		// stored file is missing; for example, a 5000-byte asset with no stored file compares 5000
		// against -2 and triggers a purge.
		int checkValue = -1;
		int existingValue = -2;

		try {
			AssetFileDescriptor descriptor = context.getAssets().openFd("external/" + MLN_EXTERNAL_METRICS_JAR_NAME);
			// Only lengths are compared, so a jar with the same byte count is treated as the same
			// version.
			checkValue = (int) descriptor.getLength();

			if (internal.exists()) {
				existingValue = (int) internal.length();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (checkValue != existingValue) {
			Log.w(TAG, "DETECTED EXTERNAL METRICS VERSION MISMATCH, REPLACING");
			purgeExistingExtensions(context);
		}
	}

	private File getExtensionStorageFile(@Nonnull final Context context) {
		return new File(context.getDir("external", Context.MODE_PRIVATE),
		                MLN_EXTERNAL_METRICS_JAR_NAME
		);
	}

	public void purgeExistingExtensions(@Nonnull final Context context) {

		Log.d(TAG, "Forcibly reading dex jar from apk");
		final File dexInternalStoragePath = getExtensionStorageFile(context);

		try {
			// Exceptions are caught here so that the copy below still runs.
			FileUtils.cleanDirectory(getOutputDirectory(context));
			FileUtils.deleteQuietly(dexInternalStoragePath);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		// Remove and then force a re-write by overwriting
		prepareDex(context, dexInternalStoragePath);
		// Nulling the loader makes the next initialize create one over the new copy.
		mClassLoader = null;

	}

	public DexClassLoader getClassLoader() {

		Log.d(TAG, "Get extension manager cl");
		return mClassLoader;
	}


	public DexClassLoader createClassLoader(@Nonnull final Context context, @Nonnull final File dexInternalStoragePath) {
		// This is where the "optimized" dex (odex) file
		// will be written to by the system
		final File optimizedDexOutputPath = getOutputDirectory(context);

		// Initialize the class loader with folders to the jar file, where
		// to write any optimized dex output, any additional native library
		// paths, and the loading parent's class loader...
		return new DexClassLoader(dexInternalStoragePath.getAbsolutePath(),
                                       optimizedDexOutputPath.getAbsolutePath(),
		                          null,
		                          context.getClassLoader()
		);
	}

	public File getOutputDirectory(@Nonnull final Context context) {
		return context.getDir("outdex", Context.MODE_PRIVATE);
	}

	private boolean prepareDex(@Nonnull final Context context, @Nonnull final File dexInternalStoragePath) {
		BufferedInputStream bis = null;
		OutputStream dexWriter = null;

		Log.d(TAG, "Preparing to copy new extensions dex");
		try {
			bis = new BufferedInputStream(context.getAssets().open("external/" + MLN_EXTERNAL_METRICS_JAR_NAME));
			dexWriter = new BufferedOutputStream(new FileOutputStream(dexInternalStoragePath));

			byte[] buf = new byte[BUF_SIZE];
			int len;
			// read returns -1 at the end of the stream, and the loop stops on any value not above
			// zero.
			while ((len = bis.read(buf, 0, BUF_SIZE)) > 0) {
				dexWriter.write(buf, 0, len);
			}
			dexWriter.close();
			bis.close();

			return true;
		} catch (IOException e) {
			// A partly written jar is left in place; its length differs from the asset at the next
			// version check, which triggers another purge and copy.
			if (dexWriter != null) {
				try {
					dexWriter.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		Log.d(TAG, "Failed copy of new extensions dex");
		return false;
	}

}
