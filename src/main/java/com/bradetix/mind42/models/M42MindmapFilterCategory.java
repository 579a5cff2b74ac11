/*
 * Integer codes naming three mindmap filter categories: all, collaboration, published.
 */
package com.bradetix.mind42.models;

public class M42MindmapFilterCategory {

    public static final int ALL_MINDMAPS = 0;
    public static final int COLLABORATION = 1;
    public static final int PUBLISHED = 2;
}
