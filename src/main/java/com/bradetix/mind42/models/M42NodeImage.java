/*
 * Image reference of a node; isEmpty treats a missing src or any non-positive width or height as
 * no image.
 */
package com.bradetix.mind42.models;

import android.text.TextUtils;

public class M42NodeImage {
    public String src;
    public int width;
    public int height;


    public M42NodeImage() {
        reset();
    }
    public void reset() {
        width = 0;
        height = 0;
        src = "";
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(src) || width <= 0 || height <= 0;
    }
}
