/*
 * Sends a session's pending deltas and reads back the server's session delta: the caller assigns
 * the deltas field after construction, loadDataFromNetwork posts the session id plus the
 * serialized deltas, and parseJsonResponse turns the reply into an M42SessionDelta.
 */
package com.bradetix.mind42.request;

import android.content.Context;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.bradetix.mind42.http.M42HttpRequestAuth;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.M42JsonBaseResponse;
import com.bradetix.mind42.models.M42SessionDelta;
import com.bradetix.mind42.models.delta.M42Delta;
import com.bradetix.mind42.utils.M42JsonUtils;

import java.io.IOException;
import java.util.List;

public class M42SessionDeltaRequest extends M42HttpRequestAuth<M42SessionDelta> {
    /**
     * Public and not set by the constructor, so the caller assigns it between construction and
     * loadDataFromNetwork; if left unset it stays null.
     */
    public List<M42Delta> deltas;
    public String sessionId;

    public M42SessionDeltaRequest(Context context, String sessionId) {
        super(context);
        this.sessionId = sessionId;
    }

    @Override
    public void loadDataFromNetwork() {
        this.params.put("sessionId", this.sessionId);
        try {
            // A null or empty list leaves the deltas key out entirely, so the post then carries
            // only sessionId.
            if (this.deltas != null && !this.deltas.isEmpty()) {
                this.params.put("deltas", M42JsonUtils.serializeDeltas(this.deltas));
            }
            // If serializing the deltas throws, this post is skipped, nothing is sent and the
            // listener hears of the failure.
            this.post(M42Constants.URL_SESSION_DELTA);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
            onRequestFailure(e, "Could not write the deltas");
        } catch (JsonMappingException e) {
            e.printStackTrace();
            onRequestFailure(e, "Could not map the deltas");
        } catch (IOException e) {
            e.printStackTrace();
            onRequestFailure(e, "Could not write the deltas");
        }
    }

    @Override
    public M42SessionDelta parseJsonResponse(M42JsonBaseResponse jsonResponse) throws IOException {
        return M42JsonUtils.parseSessionDelta(jsonResponse);
    }
}
