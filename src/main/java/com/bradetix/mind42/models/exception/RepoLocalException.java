/*
 * A checked exception whose only job is to wrap another Throwable as its cause.
 */
package com.bradetix.mind42.models.exception;

public class RepoLocalException extends Exception {

    public RepoLocalException(final Throwable t) {
        super(t);
    }

}
