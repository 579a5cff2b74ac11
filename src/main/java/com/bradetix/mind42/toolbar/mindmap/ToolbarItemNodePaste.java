/*
 * Pastes the node held in the context's cut slot under the currently selected node. While holding
 * the M42Context lock, it adds the cut node as the last child and builds and sends a move delta.
 * It then clears the cut slot, so a second paste does nothing, and selects the pasted node before
 * redrawing.
 */
package com.bradetix.mind42.toolbar.mindmap;

import android.util.Log;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.delta.M42Delta;
import com.bradetix.mind42.models.delta.M42DeltaFactory;
import com.bradetix.mind42.toolbar.ToolbarItem;
import com.bradetix.mind42.utils.M42NodeUtils;

public class ToolbarItemNodePaste extends ToolbarItem {
    private static final String TAG = ToolbarItemNodePaste.class.getSimpleName();

    public ToolbarItemNodePaste() {
    }
    
    @Override
    public void init(M42Node activeNode) {
        // Nothing to do
    }

	@Override
	public void doAction() {
        final M42Context m42Ctx = M42Context.getInstance();
       
        // LOCK
        m42Ctx.lock();
        
        M42Node cuttedNode = m42Ctx.cuttedNode;
        
        // A null cut node only logs an error, and the lock is still released at the end.
        if(null != cuttedNode) {
            m42Ctx.selectedNode.children.add(cuttedNode);
            cuttedNode.parent = m42Ctx.selectedNode;
            
            // Store and notify the change to the server
            Log.d(M42Context.TAG, "buildDeltaMove index = " + (cuttedNode.parent.children.size() - 1));
            // The delta index is the last child position: if the parent had two children before
            // the add, the size is now 3 and the index is 2.
            M42Delta deltaPaste = M42DeltaFactory.buildDeltaMove(cuttedNode, cuttedNode.parent.id, cuttedNode.parent.children.size() - 1);

            m42Ctx.sendUpdateDelta(deltaPaste);
            
            // Kill M42Context.cuttedNode
            m42Ctx.cuttedNode = null;
            
            // Notify changes to the layout
            M42NodeUtils.setNodeIsDrawn(cuttedNode, true, false);
            m42Ctx.setNodeSelected(null);
            m42Ctx.setNodeSelected(cuttedNode);
            M42NodeUtils.updateLayout();
        } else {
            // Nothing was cut
            Log.e(M42Context.TAG, "WTF, can't paste a null node! Please cut before paste!");
        }
        
        m42Ctx.unlock();
	}

	@Override
	public void cancelAction() {
		// Nothing to do
	}
	

}
