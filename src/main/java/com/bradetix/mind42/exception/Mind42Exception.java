/*
 * Unchecked exception that carries an int message id alongside the usual message and cause, so
 * code that catches it can pick its text by that id.
 */
package com.bradetix.mind42.exception;

public class Mind42Exception extends RuntimeException {

    private int mErrorMessageId;

    public Mind42Exception(final int errorMessageId) {
        super();
        mErrorMessageId = errorMessageId;
    }

    public Mind42Exception(final String detailMessage, final int errorMessageId) {
        super(detailMessage);
        mErrorMessageId = errorMessageId;
    }

    public Mind42Exception(final String detailMessage, final Throwable throwable, final int errorMessageId) {
        super(detailMessage, throwable);
        mErrorMessageId = errorMessageId;
    }

    public Mind42Exception(final Throwable throwable, final int errorMessageId) {
        super(throwable);
        mErrorMessageId = errorMessageId;
    }

    /**
     * Returns the id passed to whichever constructor built this instance; nothing changes it
     * afterwards.
     */
    public int getErrorMessageId() {
        return mErrorMessageId;
    }
}
