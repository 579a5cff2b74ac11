/*
 * Deletes the selected non-root node from the toolbar. Under the context lock it sends a delete
 * delta first, then removes the node locally, selects its parent and recomputes the layout. With
 * no selection or with the root selected, it logs a warning and returns before taking the lock.
 */
package com.bradetix.mind42.toolbar.mindmap;

import android.util.Log;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.delta.M42Delta;
import com.bradetix.mind42.models.delta.M42DeltaFactory;
import com.bradetix.mind42.toolbar.ToolbarItem;
import com.bradetix.mind42.utils.M42NodeUtils;

public class ToolbarItemNodeDelete extends ToolbarItem {
    private static final String TAG = "ToolbarItemNodeDelete";

    @Override
    public void doAction() {
        M42Context ctx = M42Context.getInstance();
        M42Node selectedNode = ctx.selectedNode;

        // The root cannot be deleted, and returning here skips the lock entirely.
        if (selectedNode == null || selectedNode.isRoot()) {
            Log.w(TAG, "Undefined selected node / parent node, cannot delete node");
            return;
        }

        ctx.lock();
        Log.i(TAG, String.format("Delete node %s", selectedNode.toStringShort()));

        // Dispatch
        M42Delta delta = M42DeltaFactory.buildDeltaDelete(selectedNode);
        // Sent before the local removal, so the delta was built while the node still sat under its
        // parent.
        ctx.sendUpdateDelta(delta);

        // Remove and alert nodes
        M42NodeUtils.deleteNode(selectedNode);

        // Always select the parent
        ctx.selectedNode = selectedNode.parent;

        // Update layout
        M42NodeUtils.updateLayout();
        // The lock is held through the layout update so no other locked step sees the tree
        // half-updated.
        ctx.unlock();
    }

    @Override
    public void cancelAction(){

    }
}
