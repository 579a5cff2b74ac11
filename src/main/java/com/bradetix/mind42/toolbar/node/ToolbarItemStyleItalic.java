/*
 * Toggles italic on the selected node's font from a toolbar button whose background mirrors the
 * stored italic flag. doAction flips the flag, re-renders the node and sends an update delta under
 * the context lock, then refreshes the button from the new flag.
 */
package com.bradetix.mind42.toolbar.node;

import android.util.Log;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.delta.M42Delta;
import com.bradetix.mind42.models.delta.M42DeltaFactory;
import com.bradetix.mind42.toolbar.ToolbarItem;
import com.bradetix.mind42.utils.M42NodeUtils;

public class ToolbarItemStyleItalic extends ToolbarItem {
    private final static String TAG = ToolbarItemStyleItalic.class.getSimpleName();

    @Override
    public void init(M42Node selectedNode) {
        updateBackgroundColor(selectedNode.attributes.font.isItalicFont());
    }

    @Override
    public void doAction() {
        M42Context context = M42Context.getInstance();
        
        context.lock(); 

        M42Node node = context.selectedNode;

        Log.d(TAG, "Toggle italic");

        // Unlike bold, italic makes no distinction between a shown value and a stored one: the
        // stored flag is read and inverted directly.
        node.attributes.font.setItalicFont(!node.attributes.font.isItalicFont());

        /* Update the rendered node and send an update to the server */
        M42NodeUtils.getControllerForNode(node).view.updateRenderedFont();
        M42Delta delta = M42DeltaFactory.buildDeltaUpdate(node);
        context.sendUpdateDelta(delta);

        context.unlock();

        updateBackgroundColor(node.attributes.font.isItalicFont());
    }

    @Override
    public void cancelAction() {
    }
}
