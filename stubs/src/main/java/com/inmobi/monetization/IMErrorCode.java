// Stand-in for the InMobi SDK: native ad error codes.
package com.inmobi.monetization;

public enum IMErrorCode {
    INVALID_REQUEST, INTERNAL_ERROR, NO_FILL, DO_MONETIZE, DO_NOTHING, NETWORK_ERROR
}
