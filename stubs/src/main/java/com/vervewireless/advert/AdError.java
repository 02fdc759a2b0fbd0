// Stand-in for the rest of the Verve ad SDK (com.vervewireless.advert): an ad request failure.
package com.vervewireless.advert;

public class AdError {

    public enum Error {
        NETWORK_ERROR, BAD_RESPONSE, CANCELED, INVALID_REQUEST
    }

    private final Error mError;
    private final Throwable mCause;

    public AdError(Error error, Throwable cause) {
        mError = error;
        mCause = cause;
    }

    public Error getError() {
        return mError;
    }

    public Throwable getCause() {
        return mCause;
    }

    @Override
    public String toString() {
        return mError + (mCause == null ? "" : ": " + mCause);
    }
}
