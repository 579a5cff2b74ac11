/*
 * Assigns a mind map to a set of groups: the map id and a JSON-serialized list of group ids go
 * into the form parameters and are posted, and the reply's boolean data is returned as the result.
 */
package com.bradetix.mind42.request;

import android.content.Context;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.bradetix.mind42.http.M42HttpRequestAuth;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.M42JsonBaseResponse;
import com.bradetix.mind42.utils.M42JsonUtils;

import java.io.IOException;
import java.util.ArrayList;

public class M42MindmapGroupAssignRequest extends M42HttpRequestAuth<Boolean> {
    public final String mindmapId;
    /**
     * The list is stored as passed, not copied, so changes the caller makes before
     * loadDataFromNetwork runs show up in what is serialized.
     */
    public final ArrayList<String> groupIds;

    public M42MindmapGroupAssignRequest(Context context, String mindmapId, ArrayList<String> groupIds) {
        super(context);
        this.mindmapId = mindmapId;
        this.groupIds = groupIds;
    }

    @Override
    public void loadDataFromNetwork() {
        // Put before serialization is tried, so mindmapId is in the parameters whichever way the
        // try ends.
        this.params.put("mindmapId", mindmapId);
        try {
            // The two Jackson exceptions in the multi-catch are siblings under
            // JsonProcessingException, which a multi-catch needs, and both are subclasses of
            // IOException, so they must come before it.
            this.params.put("mindmapGroupIds", M42JsonUtils.serializeUuids(this.groupIds));
        } catch (JsonGenerationException | JsonMappingException e) {
            // The request is still sent without the group ids
        } catch (IOException e) {
            // The request is still sent without the group ids
        }
        this.post(M42Constants.URL_MINDMAP_GROUP_ASSIGN);
    }

    @Override
    public Boolean parseJsonResponse(M42JsonBaseResponse jsonResponse) throws IOException {
        return jsonResponse.data.booleanValue();
    }
}
