/*
 * Removes the node with the recorded id under the context lock. If that node is selected,
 * selection first moves to its parent. The node is then handed to M42NodeUtils.deleteNode, and the
 * layout is optionally recomputed.
 */
package com.bradetix.mind42.models.delta;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.M42NodeController;
import com.bradetix.mind42.utils.M42NodeUtils;

public class M42DeltaDelete extends M42Delta {

    public String id;

    public M42DeltaDelete() {
        super(M42Delta.ACTION_DELETE);
    }

    @Override
    public void execute(final boolean shouldUpdateLayout) {
        // pre
        final M42Context mind42Context = M42Context.getInstance();
        mind42Context.lock();
        try {
            // execute action
            final M42NodeController controller = M42NodeUtils.getControllerForId(this.id);
            final M42Node node = controller.model;
            // The selection changes before deleteNode runs, while node.parent is still read from
            // the node being removed.
            if (mind42Context.selectedNode == node) {
                mind42Context.setNodeSelected(node.parent);
            }
            M42NodeUtils.deleteNode(node);

            // post
            if (shouldUpdateLayout) {
                M42NodeUtils.updateLayout();
            }
        } finally {
            // Also released when an unknown id throws, as for a node already deleted.
            mind42Context.unlock();
        }
    }

}
