package com.bradetix.mind42.http;

/**
 * This exception is used internally and is triggered in the event we tried to use an access token that is invalid or
 * expired. When this occurs we refresh the access token and retry the initial request. This is done automatically
 * by the M42HttpRequestAuth object by catching this exception.
 */
public class AccessTokenInvalidException extends Exception {
    /**
     * Exception is Serializable, so a fixed id keeps serialized instances compatible.
     */
    private static final long serialVersionUID = 1754384050393145977L;

    /**
     * Checked, so parse paths must declare it; it is thrown only after a token refresh has
     * started.
     */
    public AccessTokenInvalidException() {
        super("Access token invalid");
    }
}
