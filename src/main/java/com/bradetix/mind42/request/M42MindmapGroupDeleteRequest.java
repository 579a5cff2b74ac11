/*
 * Deletes one group with a GET carrying its id, and returns the reply's boolean data as the
 * result.
 */
package com.bradetix.mind42.request;

import android.content.Context;

import com.bradetix.mind42.http.M42HttpRequestAuth;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.M42JsonBaseResponse;

public class M42MindmapGroupDeleteRequest extends M42HttpRequestAuth<Boolean> {
    public final String groupId;

    public M42MindmapGroupDeleteRequest(Context context, String groupId) {
        super(context);
        this.groupId = groupId;
    }

    @Override
    public void loadDataFromNetwork() {
        // The key is mindmapGroupId, the same key the rename request uses for the group id.
        this.params.put("mindmapGroupId", this.groupId);
        this.get(M42Constants.URL_MINDMAP_GROUP_DELETE);
    }

    @Override
    public Boolean parseJsonResponse(M42JsonBaseResponse jsonResponse) {
        return jsonResponse.data.booleanValue();
    }
}
