package com.bradetix.mind42.http;

/**
 * Callbacks for a single request. Success receives null for a 204 reply or an empty body.
 */
public interface M42HttpRequestListener<T> {

    public void onHttpRequestSuccess(T httpRequest);

    /**
     * Here you may handle the failure
     *
     * @param e       the throwable instance that caused the error
     * @param message the descriptive error
     * @return true if the error was handled, false otherwise. Not handling the error will force a generic handling, which can be fine some times.
     */
    public boolean onHttpRequestFailure(Throwable e, String message);
}
