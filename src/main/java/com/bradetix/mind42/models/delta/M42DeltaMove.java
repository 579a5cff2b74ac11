/*
 * Reparents an existing node under the context lock. It resolves the target parent and the node by
 * id, then unlinks the node from its current parent's children. It points the node's parent field
 * at the target and inserts it at index there.
 */
package com.bradetix.mind42.models.delta;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42NodeController;
import com.bradetix.mind42.utils.M42NodeUtils;

public class M42DeltaMove extends M42Delta {

    public String parentId;
    public String id;
    public int index;

    public M42DeltaMove() {
        super(M42Delta.ACTION_MOVE);
    }

    @Override
    public void execute(final boolean shouldUpdateLayout) {
        // pre
        final M42Context mind42Context = M42Context.getInstance();
        mind42Context.lock();
        try {
            // execute action
            final M42NodeController parentController = M42NodeUtils.getControllerForId(this.parentId);
            final M42NodeController controller = M42NodeUtils.getControllerForId(this.id);

            // Removal happens before insertion, so index counts positions after the node has left.
            // For example, moving A within [A,B,C] to index 2 gives [B,C] and then [B,C,A].
            controller.model.parent.children.remove(controller.model);
            controller.model.parent = parentController.model;
            parentController.model.children.add(this.index, controller.model);

            // post
            if (shouldUpdateLayout) {
                M42NodeUtils.updateLayout();
            }
        } finally {
            // Also released when an unknown id or a bad index throws.
            mind42Context.unlock();
        }

    }

}
