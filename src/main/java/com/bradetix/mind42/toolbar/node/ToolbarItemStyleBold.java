package com.bradetix.mind42.toolbar.node;

import android.util.Log;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.delta.M42Delta;
import com.bradetix.mind42.models.delta.M42DeltaFactory;
import com.bradetix.mind42.toolbar.ToolbarItem;
import com.bradetix.mind42.utils.M42NodeUtils;

/**
 * Toolbar toggle for bold text on the selected node. The button's background shows the current
 * state.
 */
public class ToolbarItemStyleBold extends ToolbarItem {
    private final static String TAG = ToolbarItemStyleBold.class.getSimpleName();

    @Override
    public void init(M42Node selectedNode) {
        // The button shows the bold the node shows.
        updateBackgroundColor(M42NodeUtils.isShownBold(selectedNode));
    }

    @Override
    public void doAction() {
        M42Context context = M42Context.getInstance();
        context.lock();
        M42Node node = context.selectedNode;

        Log.d(TAG, "Toggle bold");

        // Flips the flag as shown, re-renders the node and sends an update delta, all under the
        // lock.
        node.attributes.font.setBoldFont(!M42NodeUtils.isShownBold(node));

        /* Update the rendered node and send an update to the server */
        M42NodeUtils.getControllerForNode(node).view.updateRenderedFont();
        M42Delta delta = M42DeltaFactory.buildDeltaUpdate(node);
        context.sendUpdateDelta(delta);

        context.unlock(); 

        // The button state is refreshed after unlock, from the value just written.
        updateBackgroundColor(node.attributes.font.isBoldFont());
    }

    @Override
    public void cancelAction() {
    }
}
