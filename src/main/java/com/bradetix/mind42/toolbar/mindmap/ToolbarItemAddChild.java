/*
 * Handles the toolbar action that appends a new child under the currently selected node. While
 * holding the context lock, it expands the selection and builds a node with the localized default
 * title. It links the node as the last child, registers its controller by node id, and sends a
 * create delta carrying the node's position. It then moves the selection to the new node and
 * refreshes the layout. With nothing selected it only logs a warning and changes nothing.
 */
package com.bradetix.mind42.toolbar.mindmap;

import android.content.Context;
import android.util.Log;

import com.bradetix.mind42.R;
import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.M42NodeController;
import com.bradetix.mind42.models.delta.M42Delta;
import com.bradetix.mind42.models.delta.M42DeltaFactory;
import com.bradetix.mind42.toolbar.ToolbarItem;
import com.bradetix.mind42.utils.M42NodeUtils;

public class ToolbarItemAddChild extends ToolbarItem {
    private static final String TAG = "ToolbarItemAddChild";

    @Override
    public void doAction() {
        M42Context ctx = M42Context.getInstance();
        M42Node selectedNode = ctx.selectedNode;

        if (selectedNode == null) {
            Log.w(TAG, "Undefined selected node, cannot add child node");
        } else {
            Context context = M42Context.getInstance().getContext();
            // All model changes in this branch happen between lock and unlock, and the lock is
            // released only after the layout update at the end.
            ctx.lock();
            // Expand the parent so the new child is visible
            M42NodeUtils.toggleCollapse(selectedNode, false, false, true, false);

            // Add node to the model
            M42Node node = new M42Node();
            node.initialize(context.getString(R.string.new_node));
            node.parent = selectedNode;
            selectedNode.children.add(node);
            Log.i(TAG, String.format("Child node '%s' created (parent = '%s')", node.toStringShort(), node.parent.toStringShort()));

            // Controller
            M42NodeController controller = new M42NodeController(node);
            ctx.controllers.put(node.id, controller);

            // Dispatch
            Log.d(M42Context.TAG, "buildDeltaCreate index = " + (node.parent.children.size() - 1));
            // The child was appended, so it sits in the last slot: a parent that had 3 children
            // now holds 4, and the delta records index 3.
            M42Delta delta = M42DeltaFactory.buildDeltaCreate(node, node.parent.id, node.parent.children.size() - 1);
            ctx.sendUpdateDelta(delta);

            // Selection moves to the new node after the delta is sent, so a repeated add-child
            // nests under the node just created.
            ctx.selectedNode = node;

            // Update layout
            M42NodeUtils.updateLayout();
            ctx.unlock();
        }
    }

    @Override
    public void cancelAction(){

    }

}
