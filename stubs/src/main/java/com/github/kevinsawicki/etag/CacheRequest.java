// Stand-in for the etag-cache library's CacheRequest (com.github.kevinsawicki:etag-cache, not served):
// a GET on http-request that sends If-None-Match from an EtagCache and answers a 304 from the cache.
package com.github.kevinsawicki.etag;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CacheRequest {
    private final String mUrl;
    private final EtagCache mCache;
    private boolean mFlushToDisk = true;
    private boolean mDone;
    private boolean mCached;
    private boolean mOk;
    private String mEtag;
    private byte[] mBody;

    private CacheRequest(String url, EtagCache cache) {
        mUrl = url;
        mCache = cache;
    }

    public static CacheRequest get(String url, EtagCache cache) {
        return new CacheRequest(url, cache);
    }

    public CacheRequest setFlushToDisk(boolean flushToDisk) {
        mFlushToDisk = flushToDisk;
        return this;
    }

    public InputStream stream() throws IOException {
        send();
        return new ByteArrayInputStream(mBody);
    }

    public boolean cached() throws IOException {
        send();
        return mCached;
    }

    public boolean ok() throws IOException {
        send();
        return mOk;
    }

    public String eTag() throws IOException {
        send();
        return mEtag;
    }

    private synchronized void send() throws IOException {
        if (mDone) {
            return;
        }
        HttpRequest request = HttpRequest.get(mUrl).acceptGzipEncoding().uncompress(true);
        String knownEtag = mCache.getEtag(mUrl);
        if (knownEtag != null) {
            request.ifNoneMatch(knownEtag);
        }
        if (knownEtag != null && request.notModified()) {
            mCached = true;
            mOk = true;
            mEtag = knownEtag;
            mBody = mCache.getBody(mUrl);
        } else {
            mOk = request.ok();
            mEtag = request.eTag();
            mBody = request.bytes();
            if (mOk && mFlushToDisk && mEtag != null) {
                mCache.put(mUrl, mEtag, mBody);
            }
        }
        mDone = true;
    }
}
