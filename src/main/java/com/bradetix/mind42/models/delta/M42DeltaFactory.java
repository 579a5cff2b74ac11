/*
 * Captures a live node's identity as a delta. All four builders copy the node id. Create and
 * update also share the node's attributes. Create and move carry the parent id and child index
 * supplied by the caller, which execute later uses as the insert position.
 */
package com.bradetix.mind42.models.delta;

import com.bradetix.mind42.models.M42Node;

public final class M42DeltaFactory {

    public static final M42Delta buildDeltaCreate(
            final M42Node node,
            final String parentId,
            final int index
    ) {

        final M42DeltaCreate delta = new M42DeltaCreate();
        delta.parentId = parentId;
        delta.id = node.id;
        delta.index = index;
        // This is a reference assignment, so later changes made inside that attributes object also
        // show up in the delta.
        delta.attributes = node.attributes;

        return delta;
    }

    public static final M42Delta buildDeltaUpdate(
            final M42Node node
    ) {

        final M42DeltaUpdate delta = new M42DeltaUpdate();
        delta.id = node.id;
        delta.attributes = node.attributes;

        return delta;
    }

    public static final M42Delta buildDeltaDelete(
            final M42Node node
    ) {

        final M42DeltaDelete delta = new M42DeltaDelete();
        delta.id = node.id;

        return delta;
    }

    public static final M42Delta buildDeltaMove(
            final M42Node node,
            final String parentId,
            final int index
    ) {

        final M42DeltaMove delta = new M42DeltaMove();
        delta.parentId = parentId;
        delta.id = node.id;
        delta.index = index;

        return delta;
    }

}
