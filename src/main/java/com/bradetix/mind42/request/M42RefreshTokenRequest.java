/*
 * Trades a refresh token for new token data: loadDataFromNetwork posts the refresh grant to the
 * same token endpoint as the code exchange, and onRequestSuccess parses the raw reply into
 * AccessTokenData for the listener or reports which parsing stage failed.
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

public class M42RefreshTokenRequest extends M42HttpRequest<AccessTokenData> {
    public String refreshToken;

    public M42RefreshTokenRequest(Context context, String refreshToken) {
        super(context);
        this.refreshToken = refreshToken;
        isFormattedJsonExpected = false;
    }

    @Override
    public void loadDataFromNetwork() {
        // Unlike the code exchange, no redirect_uri is sent; the OAuth 2.0 refresh_token grant
        // takes only the token, client credentials and grant type.
        params.put("refresh_token", refreshToken);
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");
        params.put("grant_type", "refresh_token");
        post(M42Constants.ACCESS_TOKEN_ENDPOINT);
    }

    @Override
    protected void onRequestSuccess(int statusCode, String data) {
        try {
            final AccessTokenData tokenData = M42JsonUtils.parseAccessToken(data);
            listener.onHttpRequestSuccess(tokenData);
        } catch (JsonParseException e) {
            listener.onHttpRequestFailure(e, "Could not parse json");
        } catch (JsonMappingException e) {
            listener.onHttpRequestFailure(e, "Could not map json data");
        } catch (IOException e) {
            listener.onHttpRequestFailure(e, "Could not read I/O");
        }
    }
}
