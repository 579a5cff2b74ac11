/*
 * Collapses the selected node from the toolbar. Under the context lock it collapses the node and
 * recomputes the layout; with no selection it only logs a warning. No delta is built or sent here,
 * unlike the add and delete actions.
 */
package com.bradetix.mind42.toolbar.mindmap;

import android.util.Log;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.toolbar.ToolbarItem;
import com.bradetix.mind42.utils.M42NodeUtils;

public class ToolbarItemNodeCollapse extends ToolbarItem {
    private static final String TAG = "ToolbarItemNodeCollapse";

    @Override
    public void doAction() {
        M42Context ctx = M42Context.getInstance();
        M42Node selectedNode = ctx.selectedNode;

        if (selectedNode == null) {
            Log.w(TAG, "Undefined selected node, cannot collapse node");
        } else {
            ctx.lock();
            // Only the selected node is passed in; the selection itself is left unchanged.
            M42NodeUtils.toggleCollapse(selectedNode, true, false, true, false);
            Log.i(TAG, String.format("Collapse node %s", selectedNode.toStringShort()));
            // Update layout
            M42NodeUtils.updateLayout();
            ctx.unlock();
        }
    }

    @Override
    public void cancelAction(){

    }

}
