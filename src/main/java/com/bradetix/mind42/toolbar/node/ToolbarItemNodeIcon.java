/*
 * Hosts a NodeIconLayout inside a toolbar panel and applies the icons picked there to the selected
 * node. init builds the layout once and registers this item as its listener, and displayContent
 * re-syncs it with the current selection, so init must run before displayContent. Each pick
 * replaces the node's icon attribute, re-renders the node, sends an update delta and re-runs the
 * layout, all while the context lock is held.
 */
package com.bradetix.mind42.toolbar.node;

import android.content.Context;
import android.view.View;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.delta.M42Delta;
import com.bradetix.mind42.models.delta.M42DeltaFactory;
import com.bradetix.mind42.toolbar.ToolbarItemPanel;
import com.bradetix.mind42.utils.M42NodeUtils;
import com.bradetix.mind42.view.NodeIconLayout;

public class ToolbarItemNodeIcon extends ToolbarItemPanel
                                 implements NodeIconLayout.NodeIconListener {
    private final static String TAG = ToolbarItemNodeIcon.class.getSimpleName();

    private NodeIconLayout mNodeIconPanel;

    @Override
    public void init(M42Node selectedNode) {
        // The layout is created only on the first call; later calls reuse it and only retarget the
        // selected node.
        if (mNodeIconPanel == null) {
            M42Context context = M42Context.getInstance();
            Context androidContext = context.getContext();

            mNodeIconPanel = new NodeIconLayout(androidContext);
            mNodeIconPanel.setOnIconChangedListener(this);
        }

        mNodeIconPanel.setSelectedNode(selectedNode);
    }

    @Override
    public View displayContent() {
        M42Context context = M42Context.getInstance();
        mNodeIconPanel.setSelectedNode(context.selectedNode);
        return mNodeIconPanel;
    }

    @Override
    public void onIconsSelected(String listSelectedIconNames) {
        M42Context context = M42Context.getInstance();
        M42Node node = context.selectedNode;

        context.lock();


        // The attribute is set before the delta is built, so the delta carries the new icon list.
        node.attributes.icon = listSelectedIconNames;

        /* Update and re-layout UI */
        M42NodeUtils.getControllerForNode(node).view.updateRenderedFont();
        M42Delta delta = M42DeltaFactory.buildDeltaUpdate(node);
        context.sendUpdateDelta(delta);

        M42NodeUtils.updateLayout();


        context.unlock();
    }
}
