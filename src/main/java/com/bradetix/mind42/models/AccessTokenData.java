/*
 * Holds an authentication response as plain public fields; toString joins both tokens and the
 * expiry into one string.
 */
package com.bradetix.mind42.models;

/**
 * Authentication response object
 */
public class AccessTokenData {
    public String access_token;
    public String refresh_token;
    public String token_type;
    public int expires_in;


    @Override
    public String toString() {
        return "access_token: " + access_token + "expires_in: " + expires_in + "refresh_token: " + refresh_token;
    }
}
