/*
 * Inserts a new node under the context lock. It looks up the parent's controller by id and builds
 * a node that takes the recorded id and attributes. It then places the node at index in the
 * parent's children and registers a fresh controller for it under its id. Layout is recomputed
 * only when asked.
 */
package com.bradetix.mind42.models.delta;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.M42NodeAttributes;
import com.bradetix.mind42.models.M42NodeController;
import com.bradetix.mind42.utils.M42NodeUtils;

public class M42DeltaCreate extends M42Delta {

    public String parentId;
    public String id;
    public int index;
    public M42NodeAttributes attributes;

    public M42DeltaCreate() {
        super(M42Delta.ACTION_CREATE);
    }

    @Override
    public void execute(final boolean shouldUpdateLayout) {
        // pre
        final M42Context mind42Context = M42Context.getInstance();
        // The lock covers the lookup, the insertion, the registration and the optional layout, and
        // the finally block releases it.
        mind42Context.lock();
        try {
            // execute action
            final M42NodeController parentController = M42NodeUtils.getControllerForId(this.parentId);
            final M42Node node = new M42Node();
            node.id = this.id;
            node.attributes = this.attributes;
            node.parent = parentController.model;
            // The new node takes the recorded index among the parent's children.
            parentController.model.children.add(this.index, node);
            final M42NodeController controller = new M42NodeController(node);
            // Registering under node.id is what lets later lookups in the controllers map by this
            // id reach the new node.
            mind42Context.controllers.put(node.id, controller);

            // post
            if (shouldUpdateLayout) {
                M42NodeUtils.updateLayout();
            }
        } finally {
            // Also released when an unknown parent id or a bad index throws.
            mind42Context.unlock();
        }
    }

}
