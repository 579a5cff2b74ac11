/*
 * Fetches the mind map group list with a GET that takes no parameters, then parses the reply into
 * groups and sorts them by name before returning them.
 */
package com.bradetix.mind42.request;

import android.content.Context;

import com.bradetix.mind42.http.M42HttpRequestAuth;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.M42JsonBaseResponse;
import com.bradetix.mind42.models.M42MindmapGroup;
import com.bradetix.mind42.utils.M42JsonUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class M42MindmapGroupListRequest extends M42HttpRequestAuth<List<M42MindmapGroup>> {

    public M42MindmapGroupListRequest(Context context) {
        super(context);
    }

    @Override
    public void loadDataFromNetwork() {
        this.get(M42Constants.URL_MINDMAP_GROUP_LIST);
    }

    @Override
    public List<M42MindmapGroup> parseJsonResponse(M42JsonBaseResponse jsonResponse) throws IOException {
        // Collections.sort works in place, so the parser must return a modifiable list, or the
        // sort throws UnsupportedOperationException; the sort is stable, so groups with equal
        // names keep the parser's order.
        List<M42MindmapGroup> mindmapGroups = M42JsonUtils.parseMindmapGroupList(jsonResponse);

        // Make sure mind map groups are sorted by name
        Collections.sort(mindmapGroups, M42MindmapGroup.sComparatorName);

        return mindmapGroups;
    }
}
