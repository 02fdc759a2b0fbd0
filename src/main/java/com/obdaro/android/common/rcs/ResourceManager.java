/*
 * Fetches resources over HTTP through an ETag-aware disk cache and keeps named, versioned copies
 * on local storage. The constructor first picks a cache root and a save root, then builds the
 * cache in the cache root. `requestResource` runs a fetch on the supplied executor and returns a
 * future `ResourceResponse`. Callers can pass that response to `save`, which stores it as
 * "name-version" using the response checksum as the version. `checkFor`, `getFileFromSave` and
 * `removeAll` find saved copies by that naming scheme.
 */
package com.obdaro.android.common.rcs;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.github.kevinsawicki.etag.CacheRequest;
import com.github.kevinsawicki.etag.EtagCache;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ResourceManager {
    private static final String TAG = ResourceManager.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Saved files are named escaped name, a dash, then version, so the first dash separates the
     * two parts.
     */
    private static final String RESOURCE_SAVE_FMT = "%s-%s";

    private final ListeningExecutorService mExecutor;
    /**
     * Set once by `determineStorageLocation` and never null after the constructor returns.
     */
    private File mCacheRootDir;
    private File mSaveRootDir;
    /**
     * Backed by `mCacheRootDir`, so it can only be created once that directory is known.
     */
    private EtagCache mCache;
    private final Context mAppContext;

    public ResourceManager(Context context, ListeningExecutorService service) {
        this.mAppContext = context.getApplicationContext();
        this.mExecutor = service;
        // Must run before the cache is created, because the cache needs `mCacheRootDir`; it throws
        // RuntimeException when no usable directory exists, so construction fails.
        determineStorageLocation();
        mCache = EtagCache.create(this.mCacheRootDir, 5 * 1024 * 1024); // 5 MB
    }

    public File getFileFromSave(String name) throws IOException {
        // `listFiles` gives null for a missing or unreadable directory; the helpers treat that as
        // no files, so the result is then null.
        File[] files = this.mSaveRootDir.listFiles();
        String modName = escapeFileName(name);
        return findFileLatestVersionByName(files, modName);
    }

    /**
     * Picks the version with the greatest lastModified; on a tie the first file in listing order
     * wins, and it returns null when no version exists.
     */
    private File findFileLatestVersionByName(File[] files, String name) {
        File res = null;
        List<File> files1 = findAllVersionsForFileName(files, name);
        if (files1.size() > 0) {
            long latest = 0;
            for (File f : files1) {
                if (f.lastModified() > latest) {
                    res = f;
                    latest = f.lastModified();
                }
            }
        }
        return res;
    }

    private List<File> findAllVersionsForFileName(File[] files, String name) {
        List<File> res = new ArrayList<File>();
        if (files != null) {
            for (File f : files) {
                // The trailing dash stops "logo" from matching "logo2-abc"; it matches only files
                // saved under exactly "logo".
                if (f.getName().startsWith(name + "-")) {
                    res.add(f);
                }
            }
        }
        return res;
    }

    /**
     * Builds the exact file name for this name and version, so it only reports that one version,
     * e.g. ("a-b", "v1") checks "a_b-v1".
     */
    public boolean checkFor(String name, String version) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(version);
        String finalName = getSaveFileInternalName(version, name);
        File returnFile = new File(this.mSaveRootDir, finalName);
        return returnFile.exists();
    }

    /**
     * Deletes every saved version of the name; failures are ignored by `deleteQuietly`.
     */
    public void removeAll(String name) {
        Preconditions.checkNotNull(name);
        String modName = escapeFileName(name);
        List<File> files = findAllVersionsForFileName(this.mSaveRootDir.listFiles(), modName);
        for (File f : files) {
            FileUtils.deleteQuietly(f);
        }
    }

    /**
     * The file is named after the response checksum, so `checkFor(name, resp.getChecksum())` finds
     * it afterwards; e.g. name "logo-big" with checksum "abc" gives "logo_big-abc".
     */
    public File save(ResourceResponse resp, String name) throws IOException {
        Preconditions.checkNotNull(name);
        File saveFile = new File(this.mSaveRootDir, getSaveFileInternalName(resp.getChecksum(), name));
        InputStream input = resp.getInputStream();
        FileUtils.copyInputStreamToFile(input, saveFile);
        IOUtils.closeQuietly(input);
        return saveFile;
    }

    private String getSaveFileInternalName(String version, String name) {
        // A null version becomes "NONE", e.g. ("v", "x") gives "x-v" and (null, "x") gives
        // "x-NONE".
        return String.format(RESOURCE_SAVE_FMT, escapeFileName(name), Objects.firstNonNull(version, "NONE"));
    }

    /**
     * Dashes in names become underscores so that the dash in the saved name is left as the
     * name/version separator.
     */
    private String escapeFileName(String name) {
        return name.replace('-', '_');
    }

    /**
     * Performs one fetch on the executor thread and packs the stream and cache status into a
     * response.
     */
    private class ResourceRequestCallable implements Callable<ResourceResponse> {
        private final String url;

        public ResourceRequestCallable(final String url) {
            this.url = url;
        }

        @Override
		public ResourceResponse call() throws Exception {
            CacheRequest req = CacheRequest.get(url, mCache);
            // Enables writing the fetched body to the disk cache.
            req.setFlushToDisk(true);
            ResourceResponse resp = new ResourceResponse(url);
            resp.setInputStream(req.stream());
            // The response counts as updated only when the body was not served from the cache.
            resp.setUpdated(!req.cached());
            resp.setError(!req.ok());
            String eTag = req.eTag();
            if (!Strings.isNullOrEmpty(eTag)) {
                // Quotes are stripped from the ETag because it becomes part of a saved file name.
                eTag = eTag.replace("\"", "");
            }
            resp.setChecksum(eTag);
            return resp;
        }
    }

    public ListenableFuture<ResourceResponse> requestResource(final String url) {
        ResourceRequestCallable callable = new ResourceRequestCallable(url);
        return mExecutor.submit(callable);
    }

    /**
     * Tries three places in order: the external cache dir (only when external storage is mounted),
     * the internal cache dir, then a private app directory. Each tier needs both the cache and
     * save subdirectories to be usable.
     */
    private void determineStorageLocation() {
        Log.d(TAG, "Setting up disk storage");

        File extRoot = null;
        File extSaveRoot = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // attempt external cache then...
            File extStorageDirRoot = mAppContext.getExternalCacheDir();

            if (isValidDiskRoot(extStorageDirRoot)) {
                String extStorageDirPath = extStorageDirRoot.getAbsolutePath() + "/Android/data/"
                        + mAppContext.getPackageName() + "/resource-cache";
                String extSavePath = extStorageDirRoot.getAbsolutePath() + "/Android/data/"
                        + mAppContext.getPackageName() + "/resource-saves";
                extRoot = createStorageDirectory(extStorageDirPath);
                extSaveRoot = createStorageDirectory(extSavePath);
            }
        }

        // Runs when either external directory failed, and then replaces both values, so the cache
        // and save roots always come from the same tier.
        if (extRoot == null || extSaveRoot == null) {
            // attempt internal cache then...
            File intCacheRoot = mAppContext.getCacheDir();

            if (isValidDiskRoot(intCacheRoot)) {
                String intCachePath = intCacheRoot.getAbsolutePath() + "/resource-cache";
                String intSavePath = intCacheRoot.getAbsolutePath() + "/resource-saves";
                extRoot = createStorageDirectory(intCachePath);
                extSaveRoot = createStorageDirectory(intSavePath);
            }
        }

        if (extRoot == null || extSaveRoot == null) {
            // must attempt app files !!!
            File cacheRoot = mAppContext.getDir("mln-cache", Context.MODE_PRIVATE);

            if (isValidDiskRoot(cacheRoot)) {
                String cachePath = cacheRoot.getAbsolutePath() + "/resource-cache";
                String savePath = cacheRoot.getAbsolutePath() + "/resource-saves";
                extRoot = createStorageDirectory(cachePath);
                extSaveRoot = createStorageDirectory(savePath);
            }
        }

        // Reached only when all three tiers failed.
        if (extRoot == null || extSaveRoot == null) {
            throw new RuntimeException("Could not find storage location on device");
        } else {
            this.mCacheRootDir = extRoot;
            this.mSaveRootDir = extSaveRoot;
        }
    }

    /**
     * Returns the directory if it already exists and is usable, or if `mkdirs` could create it;
     * otherwise it returns null. The `mkdirs` result is not checked; the second validity check
     * decides.
     */
    private File createStorageDirectory(String path) {
        File res = null;
        File storageDirRoot = new File(path);
        if (!isValidDiskRoot(storageDirRoot)) {
            storageDirRoot.mkdirs();
            if (isValidDiskRoot(storageDirRoot)) {
                res = storageDirRoot;
            }
        } else {
            res = storageDirRoot;
        }
        return res;
    }

    /**
     * A root counts only if it exists, is a directory, and is both readable and writable.
     */
    private boolean isValidDiskRoot(File storageDirRoot) {
        return storageDirRoot != null && storageDirRoot.exists() && storageDirRoot.isDirectory()
                && storageDirRoot.canRead() && storageDirRoot.canWrite();
    }
}
