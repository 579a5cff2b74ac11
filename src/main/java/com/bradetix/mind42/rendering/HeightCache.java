/*
 * Holds one node's vertical extent around its connection point. upperChildrenHeight is the part
 * above contributed by its children, which AutomaticLayout uses to align their column.
 */
package com.bradetix.mind42.rendering;

public class HeightCache {
    public float upperHeight = 0, lowerHeight = 0;
    public float upperChildrenHeight = 0;

    @Override
    public String toString() {
        return String.format("upperHeight: %f, lowerHeight: %f, upperChildrenHeight: %f", this.upperHeight, this.lowerHeight, this.upperChildrenHeight);
    }

}
