package com.bradetix.mind42.http;

/**
 * Implements M42HttpRequestListener so we can override only the needed methods
 *
 */
public class GenericHttpListener<T> implements M42HttpRequestListener<T> {

    @Override
    public void onHttpRequestSuccess(T result) {
    }

    /**
     * Returning false marks the failure unhandled, so the application's generic error handling
     * runs.
     */
    @Override
    public boolean onHttpRequestFailure(Throwable e, String error) {
        return false;
    }

}
