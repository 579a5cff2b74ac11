/*
 * Base for a toolbar laid over the map: init reads the shared overlay from M42Context and builds a
 * LinearLayout strip placed by orientation and alignement. It then lets the subclass fill
 * mToolbarItems through createItems, and only then attaches the strip. Items are keyed by their
 * item id, which doAction and getToolbarItemFromView use to find them. setVisiblity re-runs init
 * on every item for the selected node when showing, and asks the subclass to cancel its pending
 * action when hiding. orientation and alignement must be set before init, or no strip is built.
 */
package com.bradetix.mind42.toolbar;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bradetix.mind42.R;
import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.utils.Vector2;

public abstract class M42Toolbar {
    public static final int ORIENTATION_UNDEFINED = -1;
    public static final int ORIENTATION_HORIZONTAL = 0;
    public static final int ORIENTATION_VERTICAL = 1;

    public static final int ALIGN_UNDEFINED = -1;
    public static final int ALIGN_TOP = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_BOTTOM = 2;
    public static final int ALIGN_LEFT = 3;

    public static final int ITEM_NODE_STYLE = 50;
    public static final int ITEM_NODE_STYLE_BOLD = 51;
    public static final int ITEM_NODE_STYLE_ITALIC = 52;
    public static final int ITEM_NODE_STYLE_UNDERLINE = 53;
    public static final int ITEM_NODE_STYLE_COLOR = 54;
    public static final int ITEM_NODE_ICON = 55;
    public static final int ITEM_NODE_CUT = 56;

    public static final int ITEM_MINDMAP_FOLD = 56;
    public static final int ITEM_NODE_PASTE = 57;

    private static final String TAG = "M42Toolbar";
    protected ViewGroup mOverlayView;
    protected ViewGroup mScrollView;
    protected LinearLayout mParentItemsView;
    /**
     * Maps each item id (the value the factory stores as the item's id, view id and tag) to its
     * item. SparseArray keeps keys sorted, so loops over valueAt visit items in ascending id
     * order.
     */
    protected SparseArray<ToolbarItem> mToolbarItems = new SparseArray<ToolbarItem>();
    /**
     * Starts at 0, which equals View.VISIBLE, so a first setVisiblity(View.VISIBLE) call leaves
     * the strip's visibility and alpha untouched.
     */
    protected int mVisibility;

    public int orientation = ORIENTATION_UNDEFINED;
    public int alignement = ALIGN_UNDEFINED;
    public Vector2 position = new Vector2();
    public Vector2 size = new Vector2();
	
	/**
	 * Runs the item registered under actionId and returns true; an unknown id does nothing and
	 * returns false. Before running it, every other item that is a ToolbarItemPanel is cancelled,
	 * so opening one panel closes the others. For example, with panel A open and panel B clicked,
	 * A is hidden before B toggles.
	 */
	public boolean doAction(int actionId) {
        boolean isDone = false;
        if (mToolbarItems.indexOfKey(actionId) >= 0) {
            int itemCount = mToolbarItems.size();
            for (int i = 0; i < itemCount; ++i) {
                ToolbarItem itemAction = mToolbarItems.valueAt(i);
                if (actionId != mToolbarItems.keyAt(i) && itemAction instanceof ToolbarItemPanel) {
                    itemAction.cancelAction();
                }
            }
            ToolbarItem toolbarItem = mToolbarItems.get(actionId);
            toolbarItem.doAction();
            isDone = true;
        }

        return isDone;
	}

    public void init(Context context) {
        mOverlayView = M42Context.getInstance().overlayView;
        if (mOverlayView == null) {
            Log.e(TAG, "Undefined overlay view, cannot initialize toolbar");
            return;
        }

        // Without both an orientation and an alignment no strip is built and mParentItemsView
        // stays null, so createItems must not add views to it in that case.
        if (orientation != ORIENTATION_UNDEFINED && alignement != ALIGN_UNDEFINED) {
            int alignRule = -1;
            switch (alignement) {
                case ALIGN_TOP : alignRule = RelativeLayout.ALIGN_PARENT_TOP; break;
                case ALIGN_RIGHT: alignRule = RelativeLayout.ALIGN_PARENT_RIGHT; break;
                case ALIGN_BOTTOM: alignRule = RelativeLayout.ALIGN_PARENT_BOTTOM; break;
                case ALIGN_LEFT: alignRule = RelativeLayout.ALIGN_PARENT_LEFT; break;
            }
            // E.g. ALIGN_BOTTOM with ORIENTATION_HORIZONTAL gives ALIGN_PARENT_BOTTOM plus
            // CENTER_HORIZONTAL: a full-width, content-high strip at the bottom of the overlay.
            int orientationRule = (orientation == ORIENTATION_HORIZONTAL) ? RelativeLayout.CENTER_HORIZONTAL : RelativeLayout.CENTER_VERTICAL;
            RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            scrollViewParams.addRule(orientationRule);
            scrollViewParams.addRule(alignRule);

            // LinearLayout holding the toolbar items
            mParentItemsView = new LinearLayout(context);
            int orientationAttr = (orientation == ORIENTATION_HORIZONTAL) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
            mParentItemsView.setLayoutParams(scrollViewParams);
            mParentItemsView.setOrientation(orientationAttr);
            mParentItemsView.setGravity(Gravity.CENTER);
            mParentItemsView.setBackgroundResource(R.color.node_toolbar_background);
            mParentItemsView.setVisibility(View.VISIBLE);
        }

		// Notify the toolbar creates its items
		createItems(context);

        // The strip is attached only after createItems has run, so subclasses fill it while it is
        // still detached from the overlay.
        if (orientation != ORIENTATION_UNDEFINED && alignement != ALIGN_UNDEFINED) {
            mOverlayView.addView(mParentItemsView);
        }
    }

	// Use to notify the toolbar user requested the toolbar to appear or disappear
	public void setVisiblity(int visiblity, boolean fast, M42Node currentNode) {
        // Showing re-runs init on every item with currentNode even when already visible, so items
        // reflect the newly selected node. Hiding cancels the subclass's pending action.
        float alpha = 0.f;
        if (visiblity == View.VISIBLE) {
            initAllToolbarItems(currentNode);
            alpha = 1.f;
        }
        else {
            cancelToolbarAction();
        }

        // The view is only touched when the requested visibility changes. The fast path sets it
        // directly. The animated path fades alpha to 1 or 0 over 200 ms and leaves the strip
        // VISIBLE, so a faded-out strip is transparent but still laid out.
        if (mVisibility != visiblity) {
            mVisibility = visiblity;
            if (fast) {
                mParentItemsView.setVisibility(mVisibility);
            } else {
                mParentItemsView.animate().alpha(alpha).setDuration(200);
                mParentItemsView.setVisibility(View.VISIBLE);
            }
        }
	}

	public abstract void createItems(Context ctx);
	public abstract void saveToolbarAction();
	public abstract void cancelToolbarAction();

    public void initAllToolbarItems(M42Node selectedNode) {
        int size = mToolbarItems.size();
        for (int i = 0; i < size; ++i) {
            ToolbarItem item = mToolbarItems.valueAt(i);
            item.init(selectedNode);
        }
    }

    /**
     * The view's tag must hold the Integer item id set by ToolbarItemFactory, since a view without
     * a tag fails on unboxing. Returns null when no item has that id.
     */
    public ToolbarItem getToolbarItemFromView(View view) {
        int toolbarItemId = (int)view.getTag();
        ToolbarItem toolbarItem = mToolbarItems.get(toolbarItemId);
        return toolbarItem;
    }
}
