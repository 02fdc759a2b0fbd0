/*
 * Holds the result of one resource fetch: the body stream, whether it came fresh rather than from
 * cache, whether it failed, and a checksum. Its setters are package-private, so only code in this
 * package fills it in. The shared `ERROR_RESPONSE` always reports an error and refuses to give a
 * stream or checksum.
 */
package com.obdaro.android.common.rcs;

import com.google.common.base.Preconditions;

import java.io.InputStream;

public class ResourceResponse {
    private static final String UNKNOWN_VALUE = "";

    private InputStream stream;
    private boolean updated = false;
    private boolean error = false;
    /**
     * Starts as the empty string and never becomes null, because `setChecksum` maps null back to
     * it.
     */
    private String checksum = UNKNOWN_VALUE;
    private String url;

    public ResourceResponse(String url) {
        this.url = Preconditions.checkNotNull(url);
    }

    void setChecksum(String checksum) {
        this.checksum = checksum == null ? UNKNOWN_VALUE : checksum;
    }

    void setUpdated(boolean updated) {
        this.updated = updated;
    }

    void setError(boolean hadError) {
        this.error = hadError;
    }

    void setInputStream(InputStream stream) {
        // A null stream fails here with NullPointerException, so a response that has been filled
        // in always has a stream.
        this.stream = Preconditions.checkNotNull(stream);
    }

    public String getUrl() {
        return this.url;
    }

    public boolean wasUpdated() {
        return this.updated;
    }
    
    public boolean hadError() {
        return this.error;
    }

    public String getChecksum() {
        return this.checksum;
    }

    public InputStream getInputStream() {
        return this.stream;
    }

    /**
     * A shared error object: `hadError` is always true and `wasUpdated` is always false. Reading
     * its stream or checksum throws, so check `hadError` first.
     */
    public static ResourceResponse ERROR_RESPONSE = new ResourceResponse(UNKNOWN_VALUE) {
        @Override
        public String getChecksum() {
            throw new RuntimeException("Cannot get checksum stream on error'd resources response");
        }

        @Override
        public InputStream getInputStream() {
            throw new RuntimeException("Cannot get input stream on error'd resources response");
        }

        @Override
        public boolean wasUpdated() {
            return false;
        }

        @Override
        public boolean hadError() {
            return true;
        }
    };
}
