package com.bradetix.mind42.http;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.AccessTokenData;
import com.bradetix.mind42.models.M42JsonBaseResponse;
import com.bradetix.mind42.request.M42RefreshTokenRequest;
import com.bradetix.mind42.utils.M42JsonUtils;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;

/**
 * Class that automatically adds the authentication header to its requests.
 * Subclasses need to implement loadDataFromNetwork() and parseJsonResponse().
 */
public abstract class M42HttpRequestAuth<T> extends M42HttpRequest<T> {

    private static final String TAG = "M42HttpRequestAuth";

    public M42HttpRequestAuth(Context context) {
        super(context);
        // Runs after super(), replacing the GenericResponseHandler so every response passes the
        // token check in parseResponse.
        mResponseHandler = new AuthResponseHandler();
    }

    /**
     * Triggers http request and associates the listener with its response. This needs to be called last.
     * Automatically includes the authentication header.
     *
     * @param url relative url to call
     */
    @Override
    public void get(String url) {
        calledUrl = getAbsoluteUrl(url);
        // Public params may have been set to null by a caller, and logging and sending need an
        // instance.
        if (params == null) {
            params = new RequestParams();
        }
        logRequest("GET (auth)", calledUrl, params);
        if (isAsync) {
            sAsyncClient.get(mContext.get(), calledUrl, getAuthHeader(), params, mResponseHandler);
        } else {
            sSyncClient.get(mContext.get(), calledUrl, getAuthHeader(), params, mResponseHandler);
        }
    }

    /**
     * Triggers http request and associates the listener with its response. This needs to be called last.
     * Automatically includes the authentication header.
     *
     * @param url relative url to call
     */
    @Override
    public void post(String url) {
        calledUrl = getAbsoluteUrl(url);
        if (params == null) {
            params = new RequestParams();
        }
        logRequest("POST (auth)", calledUrl, params);
        if (isAsync) {
            // The null content type leaves the client to encode params as form data.
            sAsyncClient.post(mContext.get(), calledUrl, getAuthHeader(), params, null, mResponseHandler);
        } else {
            sSyncClient.post(mContext.get(), calledUrl, getAuthHeader(), params, null, mResponseHandler);
        }
    }

    /**
     * @return the authentication header built from the current access token
     */
    private Header[] getAuthHeader() {
        Header[] headers = new Header[1];
        // The token is read at send time, so a retry after a refresh sends the newly saved token.
        headers[0] = new BasicHeader("Authorization", "Bearer " + M42Application.getInstance().accessToken);
        return headers;
    }


    /**
     * Parse a json response into a generic object of type <T>. Subclasses should override this method to perform parsing
     * and must return the object they are instantiating.
     *
     * @param m42Response the response to parse
     */
    public abstract T parseJsonResponse(M42JsonBaseResponse m42Response) throws IOException;


    public class AuthResponseHandler extends AsyncHttpResponseHandler {

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // The body is parsed even on failure so an invalid-token reply starts a refresh. JSON
            // and I/O errors fall through to normal failure reporting.
            boolean shouldNotifyOfFailure = true;
            try {
                parseResponse(responseBody);
            } catch (JsonParseException je) {
            } catch (JsonMappingException je) {
            } catch (IOException ie) {
            } catch (AccessTokenInvalidException te) {
                // Refresh token action already triggered internally
                Log.w(TAG, "Invalid access token", te);
                // The refresh callbacks report the outcome to the original listener instead, so it
                // is not notified twice.
                shouldNotifyOfFailure = false;
            }

            if (shouldNotifyOfFailure) {
                String response = getResponseString(responseBody, M42Constants.SERVER_CHARSET);
                onRequestFailure(error, response);
            }
        }

        @Override
        public final void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBytes) {
            // A 204 reply has no body to parse, so the listener gets null.
            if (statusCode != HttpStatus.SC_NO_CONTENT) {
                // Parse on a separate thread, then deliver the result through postRunnable
                new Thread(()-> {
                    try {
                        // Parsing runs on its own thread. postRunnable hands the result back to
                        // the handler's thread before the listener is called.
                        T responseObject = parseResponse(responseBytes);
                        postRunnable(() -> onSuccess(statusCode, headers, responseObject));
                    } catch (JsonParseException je) {
                        je.printStackTrace();
                        postRunnable(() -> listener.onHttpRequestFailure(je, "Could not parse json"));
                    } catch (JsonMappingException je) {
                        je.printStackTrace();
                        postRunnable(() -> listener.onHttpRequestFailure(je, "Could not map json data"));
                    } catch (IOException ie) {
                        ie.printStackTrace();
                        postRunnable(() -> listener.onHttpRequestFailure(ie, "Could not read I/O"));
                    } catch (AccessTokenInvalidException ete) {
                        // A started refresh re-executes the request, and that second response
                        // reaches the listener.
                        ete.printStackTrace();
                    }
                }).start();
            } else {
                // The cast picks the private overload. A bare null would match the byte[] overload
                // and re-enter this method.
                onSuccess(statusCode, headers, (T) null);
            }
        }

        private void onSuccess(final int statusCode, final Header[] headers, final T responseObject) {
            Log.i(TAG, String.format("<< Http response (status code %d) for %s", statusCode, calledUrl));
            // listener was set by execute before the request was sent.
            listener.onHttpRequestSuccess(responseObject);
        }

        private T parseResponse(byte[] responseBytes) throws IOException, AccessTokenInvalidException {
            T response = null;
            // An empty body yields null without checking token state.
            if (responseBytes != null) {

                String responseStr = getResponseString(responseBytes, getCharset());
                M42JsonBaseResponse m42Response = M42JsonUtils.parseJsonReponse(responseStr);

                M42Application context = M42Application.getInstance();


                // Without an existing account there is nothing to refresh with, so the reply is
                // parsed normally.
                if (m42Response.isRefreshTokenInvalid() && context.hasExistingAccount()) {
                    // Update the access token transparently
                    final M42HttpRequestAuth<T> originalRequest = M42HttpRequestAuth.this;
                    M42RefreshTokenRequest refreshTokenRequest = new M42RefreshTokenRequest(mContext.get(), context.refreshToken);
                    // The refresh uses the same sync or async mode as the request it serves.
                    refreshTokenRequest.isAsync = isAsync;

                    Log.i(TAG, "access token is expired, launching refresh token request");
                    // Execute a request to refresh the access token
                    refreshTokenRequest.execute(new M42HttpRequestListener<AccessTokenData>() {
                        @Override
                        public void onHttpRequestSuccess(AccessTokenData result) {
                            Log.i(TAG, "refresh token request succeded");
                            // Saved before the retry so getAuthHeader picks up the new token.
                            M42Application.getInstance().saveAccessTokenData(result);
                            // Re-execute the original request with the new access token
                            originalRequest.execute(originalRequest.listener);
                        }

                        @Override
                        public boolean onHttpRequestFailure(Throwable e, String error) {
                            // The original listener's return value decides whether the refresh
                            // request falls back to generic error handling.
                            Log.e(TAG, "refresh token request failed: " + error);
                            // Triggers the handler for this original request
                            return originalRequest.listener.onHttpRequestFailure(e, error);
                        }
                    });
                    // Tells callers to skip their own reporting. With an async refresh this is
                    // thrown before the refresh finishes.
                    throw new AccessTokenInvalidException();
                } else {
                    // Subclass parsing may throw IOException, which callers treat like a JSON
                    // failure.
                    response = parseJsonResponse(m42Response);
                }
            }
            return response;
        }
    }
}
