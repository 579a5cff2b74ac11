package com.bradetix.mind42.toolbar.mindmap;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.M42NodeController;
import com.bradetix.mind42.toolbar.ToolbarItem;
import com.bradetix.mind42.utils.M42NodeUtils;

import java.util.ArrayList;

/**
 * Collapses or expands every top-level branch of the root at once.
 */
public class ToolbarItemCollapseExpandAll extends ToolbarItem {

    @Override
    public void doAction() {
        M42Context ctx = M42Context.getInstance();
        ctx.lock();
        // Collapse if at least one top-level branch is expanded, and expand only when all are
        // collapsed. With no children nothing changes.
        boolean shouldCollapse = false; // Determine if a collapse or expand must be executed
        ArrayList<M42Node> children = ctx.rootController.model.children;
        for (M42Node child : children) {
            M42NodeController controller = M42NodeUtils.getControllerForNode(child);
            if (!controller.isCollapsed) { // We found only ONE uncollapsed, we can stop
                shouldCollapse = true;
                break;
            }
        }
        // Second pass to collapse or expand everyone
        for (M42Node child : children) {
            M42NodeUtils.toggleCollapse(child, shouldCollapse, true, true, true);
        }

        // The selection is cleared because it may now be hidden.
        ctx.setNodeSelected(null);
        M42NodeUtils.updateLayout();
        ctx.unlock();
        // Recenter the viewport on the root node
        ctx.viewport.centerOnNode(ctx.rootController.model, true, null);
    }

    @Override
    public void cancelAction() {

    }
}
