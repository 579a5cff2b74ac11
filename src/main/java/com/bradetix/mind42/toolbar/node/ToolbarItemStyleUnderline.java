/*
 * Toggles underline on the selected node's font from a toolbar button whose background mirrors the
 * stored underline flag. doAction inverts the flag, re-renders the node and sends an update delta
 * under the context lock.
 */
package com.bradetix.mind42.toolbar.node;

import android.util.Log;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.delta.M42Delta;
import com.bradetix.mind42.models.delta.M42DeltaFactory;
import com.bradetix.mind42.toolbar.ToolbarItem;
import com.bradetix.mind42.utils.M42NodeUtils;

public class ToolbarItemStyleUnderline extends ToolbarItem {
    private final static String TAG = ToolbarItemStyleItalic.class.getSimpleName();

    @Override
    public void init(M42Node selectedNode) {
        // init only reflects the current flag on the button and changes nothing on the node.
        updateBackgroundColor(selectedNode.attributes.font.isUnderlinedFont());
    }

    @Override
    public void doAction() {
        M42Context context = M42Context.getInstance();
        context.lock();

        M42Node node = context.selectedNode;

        Log.d(TAG, "Toggle underline");

        node.attributes.font.setUnderlinedFont(!node.attributes.font.isUnderlinedFont());

        /* Update the rendered node and send an update to the server */
        M42NodeUtils.getControllerForNode(node).view.updateRenderedFont();
        M42Delta delta = M42DeltaFactory.buildDeltaUpdate(node);
        context.sendUpdateDelta(delta);


        context.unlock();

        // The button is refreshed after unlock from the flag just written, so its highlight
        // matches the node's new state.
        updateBackgroundColor(node.attributes.font.isUnderlinedFont());
    }

    @Override
    public void cancelAction() {
    }
}
