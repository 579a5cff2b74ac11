/*
 * Helpers over the node tree and the per-node controllers held in M42Context: they remove nodes,
 * show or hide subtrees, look up controllers by id, compute effective bold and trigger layout.
 * Controllers must already be registered, as M42JsonUtils.loadNode does, because most helpers use
 * the looked-up controller directly.
 */
package com.bradetix.mind42.utils;

import android.util.Log;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.M42NodeController;
import com.bradetix.mind42.models.M42NodeFont;

public final class M42NodeUtils {
    public static void deleteNode(M42Node node) {
        // Deleting the root is refused with only a log entry; nothing is removed.
        if (node.isRoot()) {
            Log.e(M42Context.TAG, "Cannot delete root node, aborting");
        } else {
            M42Context context = M42Context.getInstance();

            context.controllers.remove(node.id);
            context.heightCache.remove(node.id);

            node.parent.children.remove(node);

            if (!node.isLeaf()) {
                // Each recursive call removes the first child from this list through child.parent,
                // which must point at this node, so the list shrinks until it is empty; iterating
                // by index would skip children.
                while (!node.children.isEmpty()) {
                    M42Node child = node.children.get(0);
                    deleteNode(child);
                }
            }
        }
    }

    /**
     * Recursively sets the drawn flag of the node and of its descendants
     */
    public static void setNodeIsDrawn(M42Node node, boolean isDrawn, boolean forceOnCollapsedNode) {
        M42NodeController controller = getControllerForNode(node);

        controller.view.isDrawn = isDrawn;

        // A collapsed node still gets the flag itself, but its descendants are left alone unless
        // forceOnCollapsedNode is set.
        if (!controller.isCollapsed || forceOnCollapsedNode)
        {
            final int childrenSize = node.children.size();
            for (int i = 0; i < childrenSize; ++i) {
                M42Node child = node.children.get(i);

                setNodeIsDrawn(child, isDrawn, forceOnCollapsedNode);
            }
        }
    }

    public static void toggleCollapse(M42Node node, boolean shouldCollapse,
                                      boolean traverseChildren, boolean updateCollapseState,
                                      boolean forceCompleteTraverseChildren) {
        if (updateCollapseState) {
            getControllerForNode(node).isCollapsed = shouldCollapse;
        }

        if (!node.isLeaf()) {
            final int childrenSize = node.children.size();

            for (int i = 0; i < childrenSize; ++i) {
                final M42Node child = node.children.get(i);

                // A forced traversal recurses with all the original arguments, so the collapse
                // state of descendants is updated too. The plain traversal recurses with
                // updateCollapseState false, so below this node only drawn flags change.
                if (forceCompleteTraverseChildren) {
                    toggleCollapse(child, shouldCollapse, traverseChildren,
                            updateCollapseState,
                            forceCompleteTraverseChildren);
                }

                else if (traverseChildren &&
                        (shouldCollapse || (!shouldCollapse & !getControllerForNode(node).isCollapsed)))
                {
                    toggleCollapse(child, shouldCollapse, true, false, false);
                }

                // A child is drawn only when expanding and this node is not marked collapsed. For
                // example, with shouldCollapse false and updateCollapseState false on a collapsed
                // node, its children stay hidden.
                boolean isDrawn = !(shouldCollapse);

                if (isDrawn) {
                    isDrawn =  !getControllerForNode(node).isCollapsed;
                }

                getControllerForNode(child).view.isDrawn = isDrawn;
            }
        }
    }

    public static M42NodeController getControllerForNode(M42Node node) {
        M42Context context = M42Context.getInstance();
        return context.controllers.get(node.id);
    }

    /**
     * The bold the node shows: while bold is still at its default, only first-level children are
     * bold; otherwise the explicit value.
     */
    public static boolean isShownBold(M42Node node) {
        M42NodeFont font = node.attributes.font;
        // Example: a first-level child with default bold shows as bold, while a deeper child with
        // default bold does not.
        return font.isBoldDefault() ? node.isFirstLevelChild() : font.isBoldFont();
    }

    public static M42NodeController getControllerForId(String id) {
        M42Context context = M42Context.getInstance();
        return context.controllers.get(id);
    }

    public static void updateLayout() {
        M42Context context = M42Context.getInstance();
        // Without an automatic layout the call only logs an error and returns.
        if (context.automaticLayout == null) {
            Log.e(M42Context.TAG, "AutomaticLayout is null, cannot update layout");
        } else {
            context.automaticLayout.layout();
        }
    }
}
