/*
 * Sends a new mind map to the server: loadDataFromNetwork serializes the map's root node into one
 * JSON form field and posts it, and parseJsonResponse reads the reply's data field as text, which
 * becomes the request's String result.
 */
package com.bradetix.mind42.request;

import android.content.Context;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.bradetix.mind42.http.M42HttpRequestAuth;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.M42JsonBaseResponse;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.utils.M42JsonUtils;

import java.io.IOException;

public class M42MindmapCreateRequest extends M42HttpRequestAuth<String> {

    public final M42Mindmap mindmap;

    public M42MindmapCreateRequest(Context context, M42Mindmap mindmap) {
        super(context);
        this.mindmap = mindmap;
    }

    @Override
    public void loadDataFromNetwork() {
        try {

            // Only the root node is read from the mind map, and it goes out as a JSON string under
            // the single parameter root; serialization runs first, so the post line is reached
            // only when it returns.
            final String serializedRoot = M42JsonUtils.serializeNode(this.mindmap.root);
            this.params.put("root", serializedRoot);
            this.post(M42Constants.URL_MINDMAP_CREATE);

        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String parseJsonResponse(M42JsonBaseResponse jsonResponse) throws IOException {
        return jsonResponse.data.textValue();
    }
}
