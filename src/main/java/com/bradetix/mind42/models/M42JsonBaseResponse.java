package com.bradetix.mind42.models;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Object representing the Mind42 base json response
 */
public class M42JsonBaseResponse {
    /**
     * Holds the code, error and raw JSON data of a response.
     */
    public int code;
    public String error;
    public JsonNode data;

    /**
     * True only for code 401 together with the exact, case-sensitive error "unauthorized".
     */
    public boolean isRefreshTokenInvalid() {
        return code == 401 && "unauthorized".equals(this.error);
    }
}
