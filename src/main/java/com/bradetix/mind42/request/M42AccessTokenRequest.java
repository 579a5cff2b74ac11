/*
 * Exchanges an OAuth authorization code for token data: loadDataFromNetwork fills the form
 * parameters and posts them to the token endpoint, then onRequestSuccess parses the raw reply
 * string and gives the listener either an AccessTokenData or a failure naming the stage that
 * broke.
 */
package com.bradetix.mind42.request;

import android.content.Context;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.bradetix.mind42.http.M42HttpRequest;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.AccessTokenData;
import com.bradetix.mind42.utils.M42JsonUtils;

import java.io.IOException;

public class M42AccessTokenRequest extends M42HttpRequest<AccessTokenData> {
    public String code;

    public M42AccessTokenRequest(Context context, String code) {
        super(context);
        this.code = code;
        this.isFormattedJsonExpected = false;
    }

    @Override
    public void loadDataFromNetwork() {
        // The code from the constructor is sent unchanged with the client credentials; under OAuth
        // 2.0 the redirect_uri must match the one used when the code was issued.
        this.params.put("code", this.code);
        this.params.put("client_id", "YOUR_CLIENT_ID");
        this.params.put("client_secret", "YOUR_CLIENT_SECRET");
        this.params.put("redirect_uri", M42Constants.OAUTH_REDIRECT_URI);
        this.params.put("grant_type", "authorization_code");
        this.post(M42Constants.ACCESS_TOKEN_ENDPOINT);
    }

    @Override
    protected void onRequestSuccess(int statusCode, String data) {
        try {
            AccessTokenData tokenData = M42JsonUtils.parseAccessToken(data);
            this.listener.onHttpRequestSuccess(tokenData);
        } catch (JsonParseException e) {
            this.listener.onHttpRequestFailure(e, "Could not parse json");
        } catch (JsonMappingException e) {
            this.listener.onHttpRequestFailure(e, "Could not map json data");
        } catch (IOException e) {
            this.listener.onHttpRequestFailure(e, "Could not read I/O");
        }
    }

    @Override
    protected boolean onRequestFailure(Throwable throwable, String response) {
        // Passes the error and raw response text to the listener unchanged.
        this.listener.onHttpRequestFailure(throwable, response);
        return false;
    }
}
