package com.bradetix.mind42.http;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.M42JsonBaseResponse;
import com.bradetix.mind42.utils.M42JsonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.apache.http.Header;

/**
 * This class contains shared elements to all http requests. It uses the AsyncHttpClient library.
 */
public abstract class M42HttpRequest<T> {

    private static final String TAG = M42HttpRequest.class.getSimpleName();

    // Use async client to operate on a background thread
    protected static final AsyncHttpClient sAsyncClient = new AsyncHttpClient();
    // Synchronous client, used when isAsync is false
    protected static final SyncHttpClient sSyncClient = new SyncHttpClient();

    /**
     * Subclasses replace this in their constructor; get and post use whichever handler is set when
     * they are called.
     */
    protected AsyncHttpResponseHandler mResponseHandler;
    /**
     * Held weakly so a pending request does not keep the context alive; get() may return null once
     * it is collected.
     */
    protected WeakReference<Context> mContext;
    protected String calledUrl;
    /**
     * Set only by execute, and every response path calls it without a null check, so execute must
     * run first.
     */
    public M42HttpRequestListener<T> listener;
    // The parameter list for this request
    public RequestParams params = new RequestParams();

    // Should the response from the server be expected to contain formatted json?
    public boolean isFormattedJsonExpected = true;

    // Should this request be run on a background thread?
    public boolean isAsync = true;

    /**
     * The clients are static, so each construction changes settings shared by every request. With
     * URL encoding disabled, urls and params must already be encoded.
     */
    public M42HttpRequest(Context context) {
        mResponseHandler = new GenericResponseHandler();
        mContext = new WeakReference<>(context);

        // Disable URL encoding on both clients
        sAsyncClient.setURLEncodingEnabled(false);
        sSyncClient.setURLEncodingEnabled(false);
    }

    /**
     * Inner class that handles the response to an api call
     */
    public class GenericResponseHandler extends AsyncHttpResponseHandler {

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // A null body gives a null error string.
            String response = getResponseString(responseBody, M42Constants.SERVER_CHARSET);
            onRequestFailure(error, response);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String response = getResponseString(responseBody, M42Constants.SERVER_CHARSET);
            // JSON failures here go straight to the listener and skip the generic fallback in
            // onRequestFailure, whatever the listener returns.
            if (isFormattedJsonExpected) {
                try {
                    M42JsonBaseResponse jsonReponse = M42JsonUtils.parseJsonReponse(response);
                    onRequestSuccessJson(statusCode, jsonReponse);
                } catch (JsonParseException e) {
                    listener.onHttpRequestFailure(e, "Could not parse json");
                } catch (JsonMappingException e) {
                    listener.onHttpRequestFailure(e, "Could not map json data");
                } catch (IOException e) {
                    listener.onHttpRequestFailure(e, "Could not read I/O");
                }
            } else {
                onRequestSuccess(statusCode, response);
            }
        }
    }

    /**
     * Cancel any pending requests that match the given context
     * {@link com.loopj.android.http.AsyncHttpClient#cancelRequests(android.content.Context, boolean)}
     *
     * @param context The android context to cancel outgoing requests for
     */
    public static void cancelRequests(Context context) {
        // Only the asynchronous client is cancelled. true lets requests that are already running
        // be interrupted.
        sAsyncClient.cancelRequests(context, true);
    }

    /**
     * Override this function with the desired callback upon successful execution
     */
    protected void onRequestSuccessJson(int statusCode, M42JsonBaseResponse m42Response) {
        // Do nothing
    }

    /**
     * Override this function with the desired callback upon successful execution. Will only be used if
     * <code>isFormattedJsonExpected</code> is set to false.
     */
    protected void onRequestSuccess(int statusCode, String response) {
        // Do nothing
    }


    /**
     * @param e Throwable error that triggered the failure
     * @param error The string response to include in the error message
     * @return whether the failure was handled
     */
    protected boolean onRequestFailure(Throwable e, String error) {
        // listener is non-null here because execute assigns it before any request is sent.
        boolean isFailureHandled = listener.onHttpRequestFailure(e, error);
        if (!isFailureHandled) {
            Log.e(TAG, "onRequestFailure error: " + error, e);
            Log.w(TAG, "Generic handling of http error");
            M42Application.getInstance().handleHttpError(e, error);
        }
        // Always true: if the listener declined the failure, the generic handling above has
        // already run.
        return true;
    }


    /**
     * Set the listener for this request and start the http request.
     *
     * @param listener M42HttpRequestListener associated with this http request
     */
    public void execute(M42HttpRequestListener<T> listener) {

        // With no listener nothing is sent, since every response path would call it.
        if (listener == null) {
            Log.e(TAG, "Undefined listener on execute... we don't handle it if you don't want to know about it");
        } else {
            this.listener = listener;
            loadDataFromNetwork();
        }
    }


    /**
     * Triggers http request and associates the listener with its response. This needs to be called last
     *
     * @param url Url for the get request
     */
    protected void get(String url) {
        // Kept so response handlers can log which url answered.
        calledUrl = getAbsoluteUrl(url);
        logRequest("GET", calledUrl, params);
        if (isAsync) {
            // With isAsync false the call blocks the current thread until the handler has run.
            sAsyncClient.get(mContext.get(), calledUrl, params, mResponseHandler);
        } else {
            sSyncClient.get(mContext.get(), calledUrl, params, mResponseHandler);
        }
    }

    /**
     * Triggers http request and associates the listener with its response. This needs to be called last
     *
     * @param url Url for the post request
     */
    protected void post(String url) {
        calledUrl = getAbsoluteUrl(url);
        logRequest("POST", calledUrl, params);
        if (isAsync) {
            sAsyncClient.post(mContext.get(), calledUrl, params, mResponseHandler);
        } else {
            sSyncClient.post(mContext.get(), calledUrl, params, mResponseHandler);
        }
    }

    /**
     * This is triggered once we actually want to hit the network and fetch data. Subclass and implement this
     * to create implement custom request code.
     */
    public abstract void loadDataFromNetwork();

    // ********************************************
    // STATIC UTILITY METHODS
    // ********************************************

    protected static void logRequest(String requestType, String url, RequestParams params) {
        Log.i(TAG, String.format(">> Http %s on %s with parameters %s", requestType, url,
                (params != null ? params.toString() : "No params")));
    }

    /**
     * Generates an absolute url from a relative one
     *
     * @param relativeUrl relative amount to append to the absolute url
     * @return a string containing the absolute url
     */
    protected static String getAbsoluteUrl(String relativeUrl) {
        // No separator is added, so relativeUrl must start with a slash.
        return M42Constants.BASE_URL + relativeUrl;
    }

    public static String getResponseString(byte[] stringBytes, String charset) {
        try {
            // Null bytes give null, not an empty string. An unsupported charset also gives null.
            return stringBytes == null ? null : new String(stringBytes, charset);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Encoding response into string failed", e);
            return null;
        }
    }
}
