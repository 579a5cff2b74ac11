/*
 * One node of a mindmap tree. The id, attributes and ordered children are persistent, while parent
 * is a runtime back-link excluded from both JSON and Java serialization. A node counts as root
 * whenever parent is null, so after loading every node reads as root until parents are assigned;
 * isRoot and isFirstLevelChild depend on those links.
 */
package com.bradetix.mind42.models;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.UUID;

public class M42Node {
    public static final String TYPE_ROOT = "rootnode";
    public static final String TYPE_CONTAINER = "container";
    public static final String TYPE_IMAGE = "image";

    // persistent data
    public String id;
    public M42NodeAttributes attributes;
    public ArrayList<M42Node> children;

    // transient runtime data
    @JsonIgnore
    public transient M42Node parent;

    /**
     * Starts as a container with an empty id and no parent; initialize() assigns a real id.
     */
    public M42Node() {
        children = new ArrayList<M42Node>();
        attributes = new M42NodeAttributes();
        attributes.type = TYPE_CONTAINER;
        reset();
    }

    public void reset() {
        id = "";
        parent = null;
    }

    public void initialize(String text) {
        // A random UUID, so every initialized node gets its own id.
        id = UUID.randomUUID().toString();
        attributes.text = text;
        attributes.type = TYPE_CONTAINER;
    }

    @Override
    public String toString() {
        return String.format("id: %s\ntype: %s\ntext: %s\nlastEdit: %s\n\nchildren: %s\n", id, attributes.type,
                attributes.text, attributes.lastEdit, children.toString());
    }

    public String toStringShort() {
        return String.format("%s - %s ", id, attributes);
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isFirstLevelChild() {
        return parent != null && parent.isRoot();
    }

    public boolean isImage() {
        return TYPE_IMAGE.equals(attributes.type);
    }

    public boolean hasText() {
        return !TextUtils.isEmpty(attributes.text);
    }
}
