package com.bradetix.mind42.models;

import android.text.Html;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.bradetix.mind42.utils.M42Serializer;

import java.util.ArrayList;

public class M42NodeAttributes {
    public static final String TYPE_ROOT = "rootnode";
    public static final String TYPE_CONTAINER = "container";

    // persistent data
    public String type;
    public String text;

    public M42NodeImage image;    //optional
    @JsonSerialize(using = M42Serializer.NodeFont.class)
    public M42NodeFont font;
    public M42NodeAttributeLink links;     //optional
    public ArrayList<M42NodeAttributeTodo> todo;     //optional

    public long lastEdit;

    public String lastEditor;
    public String note;
    public String icon;

    public M42NodeAttributes() {
        image = new M42NodeImage();
        font = new M42NodeFont();
        links = new M42NodeAttributeLink();
        todo = new ArrayList<M42NodeAttributeTodo>();
        reset();
    }

    /**
     * Clears values in place; type becomes empty, so a caller such as the node constructor has to
     * set it afterwards.
     */
    public void reset() {
        type = "";
        text = "";
        image.reset();
        font.reset();
        lastEdit = 0;
        lastEditor = "";
        note = "";
        icon = "";
        todo.clear();
    }

    public boolean hasIcon() {
        return icon != null && !icon.isEmpty();
    }

    /**
     * False when image is null, has no src, or has a non-positive width or height.
     */
    public boolean hasImage() {
        return image != null && !image.isEmpty();
    }

    public boolean hasLink() {
        return links != null && links.hasUrl();
    }

    /**
     * Parses the input as HTML and keeps only the plain text, so "<b>Hi</b> &amp; more" is stored
     * as "Hi & more".
     */
    public void setText(String newText) {
        text = Html.fromHtml(newText).toString();
    }
}
