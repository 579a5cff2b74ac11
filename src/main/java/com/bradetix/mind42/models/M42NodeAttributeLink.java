/*
 * Link targets for a node; hasUrl checks only url, and only for non-empty text.
 */
package com.bradetix.mind42.models;

import android.text.TextUtils;

public class M42NodeAttributeLink {
    public String url;
    public String mail;
    public String wiki;
    public String map;

    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }
}
