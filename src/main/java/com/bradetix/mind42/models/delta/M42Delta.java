/*
 * Describes one edit to the node tree as a polymorphic JSON object. Jackson reads the "action"
 * property to pick the create, update, delete or move subclass, and leaves out null fields when
 * writing. Each subclass applies itself through execute.
 */
package com.bradetix.mind42.models.delta;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "action")
@JsonSubTypes({
        @JsonSubTypes.Type(value = M42DeltaCreate.class, name = M42Delta.ACTION_CREATE),
        @JsonSubTypes.Type(value = M42DeltaUpdate.class, name = M42Delta.ACTION_UPDATE),
        @JsonSubTypes.Type(value = M42DeltaDelete.class, name = M42Delta.ACTION_DELETE),
        @JsonSubTypes.Type(value = M42DeltaMove.class, name = M42Delta.ACTION_MOVE)
})
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public abstract class M42Delta {

    public static final String ACTION_CREATE = "create";
    public static final String ACTION_UPDATE = "update";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_MOVE = "move";

    public String userId;
    // Each subclass constructor sets this to one of the ACTION_ constants, which is the value
    // toString returns.
    public String action;

    public M42Delta() {

    }

    public M42Delta(
            final String action
    ) {
        this.action = action;
    }

    // When shouldUpdateLayout is false, the tree changes but positions are not recomputed.
    public abstract void execute(boolean shouldUpdateLayout);

    @Override
    public String toString() {
        return this.action;
    }

}
