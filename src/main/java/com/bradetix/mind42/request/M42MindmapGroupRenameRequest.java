/*
 * Renames a group by posting its id and the new name, and returns the reply's boolean data as the
 * result.
 */
package com.bradetix.mind42.request;

import android.content.Context;

import com.bradetix.mind42.http.M42HttpRequestAuth;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.M42JsonBaseResponse;
import com.bradetix.mind42.models.M42MindmapGroup;

import java.io.IOException;

public class M42MindmapGroupRenameRequest extends M42HttpRequestAuth<Boolean> {
    public final M42MindmapGroup group;
    public final String newName;

    public M42MindmapGroupRenameRequest(Context context, M42MindmapGroup group, String newName) {
        super(context);
        this.group = group;
        this.newName = newName;
    }

    @Override
    public void loadDataFromNetwork() {
        // Only the group's id is read; this request never writes newName into the group object, so
        // its name field keeps the old value.
        this.params.put("mindmapGroupId", this.group.id);
        this.params.put("name", this.newName);
        this.post(M42Constants.URL_MINDMAP_GROUP_RENAME);
    }

    @Override
    public Boolean parseJsonResponse(M42JsonBaseResponse jsonResponse) throws IOException {
        return jsonResponse.data.booleanValue();
    }
}
