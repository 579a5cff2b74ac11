/*
 * Cuts the selected non-root node out of the tree and keeps it in the context as the cut node. The
 * node is detached from its parent, marked as not drawn, and the parent becomes the selection. No
 * delta is dispatched here.
 */
package com.bradetix.mind42.toolbar.mindmap;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.toolbar.ToolbarItem;
import com.bradetix.mind42.utils.M42NodeUtils;

public class ToolbarItemNodeCut extends ToolbarItem {

    private static final String TAG = ToolbarItemNodeCut.class.getSimpleName();

    /**
     * Left empty, so the node passed in is ignored and doAction reads the selection from the
     * context instead.
     */
    @Override
    public void init(M42Node selectedNode) {
    }

    @Override
    public void doAction() {
        M42Context ctx = M42Context.getInstance();
        // The lock is taken before the checks and released at the end whether or not anything was
        // cut.
        ctx.lock();

        // Only one node can be held as cut at a time: while cuttedNode is set, further cuts do
        // nothing.
        if (ctx.cuttedNode == null && ctx.selectedNode != null) {
            // Prevent from cutting root
            if (!ctx.selectedNode.isRoot()) {
                // CutNode and selectedNode are identical
                ctx.cuttedNode = ctx.selectedNode;
                // Remove cutted node from parent's children
                ctx.cuttedNode.parent.children.remove(ctx.cuttedNode);
                // Clear selection
                ctx.setNodeSelected(null);
                // Select parent
                ctx.setNodeSelected(ctx.cuttedNode.parent);
                // Unlink
                ctx.cuttedNode.parent = null;
                // Mark isn't drawn
                M42NodeUtils.setNodeIsDrawn(ctx.cuttedNode, false, true);
                // Update layout
                M42NodeUtils.updateLayout();
            }
        }

        ctx.unlock();
    }

    @Override
    public void cancelAction() {
    }
}
