/*
 * Mind-map toolbar whose six items (add child, edit, cut, paste, delete, collapse/expand all) are
 * registered without buttons of their own. Pending work is tracked in the shared
 * M42Context.toolbarAction. Save and cancel act on the edit item when that value is EDIT_TEXT,
 * then reset it to NONE. Adding a child chains straight into editing its name.
 */
package com.bradetix.mind42.toolbar;

import android.content.Context;
import android.util.Log;

import com.bradetix.mind42.R;
import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.toolbar.mindmap.ToolbarItemNodeEdit;

public class ToolbarMindMap extends M42Toolbar {
    public static final String TAG = "ToolbarMindMap";

    @Override
    public void createItems(Context context) {
        Log.d(TAG, "[init ToolbarMindMap starting]");

        int itemId = R.id.createChild;
        // create is false, so these items get no view and the factory returns only the behaviour
        // object keyed by its R.id value.
        ToolbarItem item = ToolbarItemFactory.createToolbarItem(context, itemId, false);
        mToolbarItems.put(itemId, item);

        itemId = R.id.edit;
        item = ToolbarItemFactory.createToolbarItem(context, itemId, false);
        mToolbarItems.put(itemId, item);

        itemId = R.id.cut;
        item = ToolbarItemFactory.createToolbarItem(context, itemId, false);
        mToolbarItems.put(itemId, item);

        itemId = R.id.paste;
        item = ToolbarItemFactory.createToolbarItem(context, itemId, false);
        mToolbarItems.put(itemId, item);

        itemId = R.id.delete;
        item = ToolbarItemFactory.createToolbarItem(context, itemId, false);
        mToolbarItems.put(itemId, item);

        itemId = R.id.collapseExpandAll;
        item = ToolbarItemFactory.createToolbarItem(context, itemId, false);
        mToolbarItems.put(itemId, item);
    }

    @Override
    public void saveToolbarAction() {
        M42Context context = M42Context.getInstance();
        int toolbarAction = context.toolbarAction;
        // Any value other than EDIT_TEXT, including NONE, saves nothing, but the value is still
        // reset to NONE below.
        switch (toolbarAction) {
            case ToolbarAction.EDIT_TEXT: {
                ToolbarItemNodeEdit itemNodeEdit = (ToolbarItemNodeEdit)mToolbarItems.get(R.id.edit);
                itemNodeEdit.saveAction(true);
            }
            break;
            case ToolbarAction.NONE:
                break;
        }

        context.toolbarAction = ToolbarAction.NONE;
    }

    @Override
    public void cancelToolbarAction() {
        M42Context context = M42Context.getInstance();
        int toolbarAction = context.toolbarAction;
        switch (toolbarAction) {
            case ToolbarAction.EDIT_TEXT: {
                ToolbarItem toolbarItem = mToolbarItems.get(R.id.edit);
                toolbarItem.cancelAction();
            }
            break;
            case ToolbarAction.NONE:
                break;
        }

        context.toolbarAction = ToolbarAction.NONE;
    }

    @Override
    public boolean doAction(int actionId) {
        // E.g. doAction(R.id.createChild): super runs the add-child item and returns true. This
        // method then calls doAction(R.id.edit), which again cancels other panels and runs the
        // edit item, and the edit result is returned.
        boolean isActionDone = super.doAction(actionId);

        //  Special case, when the user create a new node, we need to edit directly its name
        if (isActionDone && actionId == R.id.createChild) {
            isActionDone = doAction(R.id.edit);
        }

        return isActionDone;
    }
}
