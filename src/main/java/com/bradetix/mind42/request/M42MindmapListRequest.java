/*
 * Fetches the mind map list with a GET that asks for detailed entries, parses the reply into mind
 * maps and sorts them with the comparator picked by sortMethod.
 */
package com.bradetix.mind42.request;

import android.content.Context;

import com.bradetix.mind42.http.M42HttpRequestAuth;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.M42JsonBaseResponse;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.utils.M42JsonUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class M42MindmapListRequest extends M42HttpRequestAuth<List<M42Mindmap>> {
    protected static final String TAG = "M42MindmapListRequest";

    /**
     * Read only when the reply is parsed, so a caller can change it at any point before then; if
     * left alone it orders by last edit.
     */
    public int sortMethod = M42Constants.SORT_BY_LAST_EDITED;

    public M42MindmapListRequest(Context context) {
        super(context);
    }

    @Override
    public void loadDataFromNetwork() {
        // Sent as the text "true", since every form parameter value here is a string.
        this.params.put("detailed", "true");
        this.get(M42Constants.URL_MINDMAP_LIST);
    }

    @Override
    public List<M42Mindmap> parseJsonResponse(M42JsonBaseResponse jsonResponse) throws IOException {
        // The sort below rearranges this list in place, so parseMindmapList must return a
        // modifiable list.
        List<M42Mindmap> mindmaps = M42JsonUtils.parseMindmapList(jsonResponse);

        // Sort list according to sort method
        Collections.sort(mindmaps, M42Mindmap.getComparatorFromSortMethod(this.sortMethod));

        return mindmaps;
    }

}
