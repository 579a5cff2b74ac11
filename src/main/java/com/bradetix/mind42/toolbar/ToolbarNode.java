/*
 * Node-style toolbar that builds five buttons (bold, italic, underline, color, icon) into the
 * strip in that order and acts as their click listener. A click runs the item whose id equals the
 * view id and remembers it as active, so cancelToolbarAction can cancel just that item.
 */
package com.bradetix.mind42.toolbar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bradetix.mind42.R;

public class ToolbarNode extends M42Toolbar implements View.OnClickListener {
    public static final String TAG = "ToolbarNode";
    /**
     * Item id of the last click that ran an action, or -1. It starts at 0, which is not one of the
     * registered ids, so cancelling before any click does nothing.
     */
    private int mActiveToolbarItem;

    @Override
    public void createItems(Context context) {
        // Every button gets the same square size from the toolbar_item_size dimension, truncated
        // to whole pixels.
        int toolbarItemSize = (int)context.getResources().getDimension(R.dimen.toolbar_item_size);
        ViewGroup.LayoutParams itemLayoutParams = new ViewGroup.LayoutParams(toolbarItemSize, toolbarItemSize);

        int toolbarItemId = M42Toolbar.ITEM_NODE_STYLE_BOLD;
        ToolbarItem item = ToolbarItemFactory.createToolbarItem(context, toolbarItemId, true);

        item.view.setOnClickListener(this);

        mToolbarItems.put(toolbarItemId, item);
        // mParentItemsView exists only when orientation and alignement were set before init.
        mParentItemsView.addView(item.view, itemLayoutParams);

        toolbarItemId = M42Toolbar.ITEM_NODE_STYLE_ITALIC;
        item = ToolbarItemFactory.createToolbarItem(context, toolbarItemId, true);

        item.view.setOnClickListener(this);

        mToolbarItems.put(toolbarItemId, item);
        mParentItemsView.addView(item.view, itemLayoutParams);

        toolbarItemId = M42Toolbar.ITEM_NODE_STYLE_UNDERLINE;
        item = ToolbarItemFactory.createToolbarItem(context, toolbarItemId, true);

        item.view.setOnClickListener(this);

        mToolbarItems.put(toolbarItemId, item);
        mParentItemsView.addView(item.view, itemLayoutParams);

        toolbarItemId = M42Toolbar.ITEM_NODE_STYLE_COLOR;
        item = ToolbarItemFactory.createToolbarItem(context, toolbarItemId, true);

        item.view.setOnClickListener(this);

        mToolbarItems.put(toolbarItemId, item);
        mParentItemsView.addView(item.view, itemLayoutParams);

        toolbarItemId = M42Toolbar.ITEM_NODE_ICON;
        item = ToolbarItemFactory.createToolbarItem(context, toolbarItemId, true);

        item.view.setOnClickListener(this);

        mToolbarItems.put(toolbarItemId, item);
        mParentItemsView.addView(item.view, itemLayoutParams);
    }

    @Override
    public void saveToolbarAction() {
    }

    @Override
    public void cancelToolbarAction() {
        if (mActiveToolbarItem >= 0 && mToolbarItems.indexOfKey(mActiveToolbarItem) >= 0) {
            ToolbarItem toolbarItem = mToolbarItems.get(mActiveToolbarItem);
            toolbarItem.cancelAction();
        }
    }

    @Override
    public void onClick(View view) {
        // The factory sets the view id to the item id, so it doubles as the key into
        // mToolbarItems.
        int toolbarItemId = view.getId();
        boolean isActionDone = doAction(toolbarItemId);

        // Store the current active toolbar item id
        // This will allow to automatically call cancel for the active toolbar item
        mActiveToolbarItem = (isActionDone) ? toolbarItemId : -1;
    }
}
