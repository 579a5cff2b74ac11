/*
 * Handles the toolbar action that inserts a new node directly after the selected node, under the
 * same parent. While holding the context lock, it creates and initializes the node and places it
 * one slot past the selection. It registers the node's controller by id, sends a create delta with
 * that same index, selects the new node and refreshes the layout. Without a selection or a parent
 * it only logs a warning.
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

public class ToolbarItemAddSibling extends ToolbarItem {
    private static final String TAG = "ToolbarItemAddSibling";

    @Override
    public void doAction() {
        M42Context ctx = M42Context.getInstance();
        M42Node selectedNode = ctx.selectedNode;

        // The root has no parent, so it cannot receive a sibling.
        if (selectedNode == null || selectedNode.parent == null) {
            Log.w(TAG, "Undefined selected node / parent node, cannot add sibling node");
        } else {
            Context context = M42Context.getInstance().getContext();

            ctx.lock();
            // Add node to the model
            M42Node node = new M42Node();
            node.initialize(context.getString(R.string.new_node));
            node.parent = selectedNode.parent;

            // Insert right after the selection: with children [a, b, c] and b selected the index
            // is 1, the new node goes to 2 and c shifts to 3.
            int selectedNodeIndex = selectedNode.parent.children.indexOf(selectedNode);
            selectedNode.parent.children.add(selectedNodeIndex + 1, node);
            Log.d(TAG, String.format("Sibling node '%s' created (parent = '%s')", node.toStringShort(), node.parent.toStringShort()));

            // Controller
            M42NodeController controller = new M42NodeController(node);
            ctx.controllers.put(node.id, controller);
            // Dispatch
            M42Delta delta = M42DeltaFactory.buildDeltaCreate(node, node.parent.id, selectedNodeIndex + 1);
            ctx.sendUpdateDelta(delta);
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
