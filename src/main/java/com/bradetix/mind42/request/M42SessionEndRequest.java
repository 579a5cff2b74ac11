/*
 * Ends an editing session with a GET whose only parameter is its sessionId, and returns the
 * reply's boolean data as the result.
 */
package com.bradetix.mind42.request;

import android.content.Context;

import com.bradetix.mind42.http.M42HttpRequestAuth;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.M42JsonBaseResponse;

import java.io.IOException;

public class M42SessionEndRequest extends M42HttpRequestAuth<Boolean> {

    public String sessionId;

    public M42SessionEndRequest(final Context context, final String sessionId) {
        super(context);
        this.sessionId = sessionId;
    }

    @Override
    public void loadDataFromNetwork() {
        this.params.put("sessionId", this.sessionId);
        this.get(M42Constants.URL_SESSION_END);
    }

    @Override
    public Boolean parseJsonResponse(M42JsonBaseResponse jsonResponse) throws IOException {
        // The boolean in data is the whole result; no other part of the reply is read.
        return jsonResponse.data.booleanValue();
    }
}
