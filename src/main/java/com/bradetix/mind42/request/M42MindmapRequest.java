/*
 * Sends an authenticated GET to the mind map URL with the id as the mindmapId parameter. It turns
 * the JSON reply into an M42Mindmap through M42JsonUtils.parseMindmap.
 */
package com.bradetix.mind42.request;

import android.content.Context;

import com.bradetix.mind42.http.M42HttpRequestAuth;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.M42JsonBaseResponse;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.utils.M42JsonUtils;

import java.io.IOException;

/**
 * Fetches one mind map with its node tree. The server opens a session for it, whose id comes back
 * in the mind map's sessionId.
 */
public class M42MindmapRequest extends M42HttpRequestAuth<M42Mindmap> {
    /**
     * The id is set by the constructor and copied into params only when loadDataFromNetwork runs.
     */
    public String mindmapId;

    public M42MindmapRequest(Context context, String mindmapId) {
        super(context);
        this.mindmapId = mindmapId;
    }

    @Override
    public void loadDataFromNetwork() {
        this.params.put("mindmapId", this.mindmapId);
        this.get(M42Constants.URL_MINDMAP_GET);
    }

    @Override
    public M42Mindmap parseJsonResponse(M42JsonBaseResponse jsonResponse) throws IOException {
        return M42JsonUtils.parseMindmap(jsonResponse);
    }
}
