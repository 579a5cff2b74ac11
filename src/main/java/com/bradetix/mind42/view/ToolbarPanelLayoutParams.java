/*
 * Wrap-content RelativeLayout params that place a panel at the bottom center of its parent, raised
 * by the toolbar_item_size dimension in pixels, truncated to an int.
 */
package com.bradetix.mind42.view;

import android.content.Context;
import android.widget.RelativeLayout;

import com.bradetix.mind42.R;

public class ToolbarPanelLayoutParams extends RelativeLayout.LayoutParams {

    public ToolbarPanelLayoutParams(Context context) {
        super(WRAP_CONTENT, WRAP_CONTENT);
        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addRule(RelativeLayout.CENTER_HORIZONTAL);
        setMargins(0, 0, 0, (int) context.getResources().getDimension(R.dimen.toolbar_item_size));
    }
}
