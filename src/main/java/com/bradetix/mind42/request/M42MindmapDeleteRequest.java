/*
 * Deletes one mind map with a GET whose mindmapId parameter carries the id, and returns the
 * reply's boolean data as the result.
 */
package com.bradetix.mind42.request;

import android.content.Context;

import com.bradetix.mind42.http.M42HttpRequestAuth;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.M42JsonBaseResponse;

public class M42MindmapDeleteRequest extends M42HttpRequestAuth<Boolean> {
    public String mindmapId;

    public M42MindmapDeleteRequest(Context context, String mindmapId) {
        super(context);
        this.mindmapId = mindmapId;
    }

    @Override
    public void loadDataFromNetwork() {
        this.params.put("mindmapId", this.mindmapId);
        this.get(M42Constants.URL_MINDMAP_DELETE);
    }

    @Override
    public Boolean parseJsonResponse(M42JsonBaseResponse jsonResponse) {
        // The boolean in the reply's data field is the request's whole result.
        return jsonResponse.data.booleanValue();
    }
}
