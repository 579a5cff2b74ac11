/*
 * Offers a color picker panel and writes the chosen color into the selected node's font.
 * displayContent builds the NodeColorLayout on first use and registers this item as its listener.
 * onColorSelected then updates the font, re-renders the node, sends an update delta and re-runs
 * the automatic layout while the context lock is held.
 */
package com.bradetix.mind42.toolbar.node;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.delta.M42Delta;
import com.bradetix.mind42.models.delta.M42DeltaFactory;
import com.bradetix.mind42.toolbar.ToolbarItemPanel;
import com.bradetix.mind42.utils.M42NodeUtils;
import com.bradetix.mind42.utils.StringUtils;
import com.bradetix.mind42.view.NodeColorLayout;

public class ToolbarItemStyleColor extends ToolbarItemPanel
                                   implements NodeColorLayout.NodeColorListener {
    private final static String TAG = ToolbarItemStyleColor.class.getSimpleName();

    private NodeColorLayout mStyleColorPanel;

    @Override
    public View displayContent() {
        M42Context context = M42Context.getInstance();
        Context androidContext = context.getContext();

        if (mStyleColorPanel == null) {
            mStyleColorPanel = new NodeColorLayout(androidContext);
            mStyleColorPanel.setOnColorChangedListener(this);
        }

        return mStyleColorPanel;
    }

    @Override
    public void onColorSelected(int color) {
        Log.i(TAG, "Selected color " + StringUtils.intColorToHexString(color));

        M42Context context = M42Context.getInstance();
        context.lock();

        M42Node node = context.selectedNode;
        // The value is stored before the delta is built, so the delta sent to the server carries
        // the new color.
        node.attributes.font.setColorValue(color);

        /* Update and re-layout UI */
        M42NodeUtils.getControllerForNode(node).view.updateRenderedFont();
        M42Delta delta = M42DeltaFactory.buildDeltaUpdate(node);
        context.sendUpdateDelta(delta);

        // Layout runs after the delta has been sent, and before unlock.
        M42NodeUtils.updateLayout();


        context.unlock();
    }
}
