/*
 * Fetches user information with a GET whose userId and mindmapId parameters are each optional, and
 * parses the reply into an M42UserInfo.
 */
package com.bradetix.mind42.request;

import android.content.Context;
import android.text.TextUtils;

import com.bradetix.mind42.http.M42HttpRequestAuth;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.M42JsonBaseResponse;
import com.bradetix.mind42.models.M42UserInfo;
import com.bradetix.mind42.utils.M42JsonUtils;

import java.io.IOException;

public class M42UserInfoRequest extends M42HttpRequestAuth<M42UserInfo> {
    public String userId;
    public String mindmapId;

    public M42UserInfoRequest(final Context context) {
        // The shorter constructors pass empty strings for the missing ids, and loadDataFromNetwork
        // treats an empty id as absent.
        this(context, "", "");
    }

    public M42UserInfoRequest(final Context context, final String userId) {
        this(context, userId, "");
    }

    public M42UserInfoRequest(final Context context, final String userId, final String mindmapId) {
        super(context);
        this.userId = userId;
        this.mindmapId = mindmapId;
    }

    @Override
    public void loadDataFromNetwork() {
        // TextUtils.isEmpty is true for null and for a zero-length string, so either one leaves
        // the key out; for example new M42UserInfoRequest(context, "abc") sends only userId=abc,
        // and the one-argument constructor sends no parameters at all.
        if (!TextUtils.isEmpty(this.userId)) {
            this.params.put("userId", this.userId);
        }
        if (!TextUtils.isEmpty(this.mindmapId)) {
            this.params.put("mindmapId", this.mindmapId);
        }
        this.get(M42Constants.URL_USER_INFO);
    }

    @Override
    public M42UserInfo parseJsonResponse(M42JsonBaseResponse jsonResponse) throws IOException {
        return M42JsonUtils.parseUserInfo(jsonResponse);
    }
}
