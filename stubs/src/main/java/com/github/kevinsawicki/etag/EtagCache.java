// Stand-in for the etag-cache library (com.github.kevinsawicki:etag-cache, not served): a disk cache of
// response bodies keyed by URL, each kept with the ETag it was served with.
package com.github.kevinsawicki.etag;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

public class EtagCache {
    private final File mDir;
    private final long mMaxBytes;

    private EtagCache(File dir, long maxBytes) {
        mDir = dir;
        mMaxBytes = maxBytes;
    }

    public static EtagCache create(File dir, long maxBytes) {
        dir.mkdirs();
        return new EtagCache(dir, maxBytes);
    }

    /** The ETag stored for this URL, or null. */
    synchronized String getEtag(String url) {
        File etag = file(url, ".etag");
        try {
            return etag.isFile() && file(url, ".body").isFile()
                    ? new String(Files.readAllBytes(etag.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    synchronized byte[] getBody(String url) throws IOException {
        return Files.readAllBytes(file(url, ".body").toPath());
    }

    synchronized void put(String url, String etag, byte[] body) throws IOException {
        Files.write(file(url, ".body").toPath(), body);
        Files.write(file(url, ".etag").toPath(), etag.getBytes(StandardCharsets.UTF_8));
        trim();
    }

    private void trim() {
        File[] files = mDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > mMaxBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File file(String url, String suffix) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return new File(mDir, name + suffix);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
