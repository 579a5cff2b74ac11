/*
 * Base for one toolbar entry with its own do and cancel behaviour and an optional per-node
 * refresh; updateBackgroundColor needs view, which the factory sets only when create is true.
 */
package com.bradetix.mind42.toolbar;

import android.view.View;

import com.bradetix.mind42.R;
import com.bradetix.mind42.models.M42Node;

public abstract class ToolbarItem {
    public View view;
    public int id;
    public abstract void doAction();
    public abstract void cancelAction();

    public void init(M42Node selectedNode) {}

    protected void updateBackgroundColor(boolean selected) {
        int resBackgroundId = (selected) ? R.color.toolbaritem_selected_background : R.color.node_toolbar_background;
        view.setBackgroundResource(resBackgroundId);
    }
}
