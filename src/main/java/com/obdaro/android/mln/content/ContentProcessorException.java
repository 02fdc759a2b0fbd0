/*
 * Checked exception that ContentProcessor throws when a fetch or content update fails; its
 * constructors mirror Exception's so a message, a cause or both can be attached.
 */
package com.obdaro.android.mln.content;

public class ContentProcessorException extends Exception {

    private static final long serialVersionUID = 6503253347216711738L;

    public ContentProcessorException() {
        super();
    }

    public ContentProcessorException(String detailMessage) {
        super(detailMessage);
    }

    public ContentProcessorException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ContentProcessorException(Throwable throwable) {
        super(throwable);
    }

}
