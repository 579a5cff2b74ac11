/*
 * Creates a mind map group by posting its name and returns the reply's data as text.
 */
package com.bradetix.mind42.request;

import android.content.Context;

import com.bradetix.mind42.http.M42HttpRequestAuth;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.M42JsonBaseResponse;
import com.bradetix.mind42.models.M42MindmapGroup;

import java.io.IOException;

public class M42MindmapGroupCreateRequest extends M42HttpRequestAuth<String> {
    public final M42MindmapGroup group;

    public M42MindmapGroupCreateRequest(Context context, M42MindmapGroup group) {
        super(context);
        this.group = group;
    }

    @Override
    public void loadDataFromNetwork() {
        // Only the group's name field is read; nothing else from the passed group is sent.
        this.params.put("name", this.group.name);
        this.post(M42Constants.URL_MINDMAP_GROUP_CREATE);
    }

    @Override
    public String parseJsonResponse(M42JsonBaseResponse jsonResponse) throws IOException {
        return jsonResponse.data.textValue();
    }
}
