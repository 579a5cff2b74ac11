/*
 * Expands the currently selected mind map node when the toolbar action runs. It reads the selected
 * node from the shared M42Context and changes its collapse state while holding the context lock.
 * It then redraws the layout before unlocking. Cancelling does nothing.
 */
package com.bradetix.mind42.toolbar.mindmap;

import android.util.Log;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.toolbar.ToolbarItem;
import com.bradetix.mind42.utils.M42NodeUtils;

public class ToolbarItemNodeExpand extends ToolbarItem {
	private static final String TAG = "ToolbarItemNodeExpand";

    public ToolbarItemNodeExpand() {
    }
    
    @Override
	public void doAction() {
        final M42Context m42Ctx = M42Context.getInstance();
        final M42Node node = m42Ctx.selectedNode;

        // With no selected node, the action only logs a warning and returns before taking the
        // lock, so no unlock is needed.
        if(node == null) {
            Log.w(TAG, "Undefined selected node, cannot expand node");
            return;
        }

        // Lock M42Context DB
        m42Ctx.lock();

        M42NodeUtils.toggleCollapse(node, false, false, true, false);
		Log.i(TAG, String.format("Expand node %s", node.toStringShort()));

        // Draw
        M42NodeUtils.updateLayout();

        // Unlock M42Context DB
        m42Ctx.unlock();
	}

	@Override
	public void cancelAction() {
		// Nothing to do
	}
}
