/*
 * SearchView that remembers whether it is expanded as an action view, setting the flag after the
 * platform handling in each override so isExpanded reflects the completed change.
 */
package com.bradetix.mind42.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SearchView;

public class M42SearchView extends SearchView {
    private boolean mIsExpanded;

    public M42SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public M42SearchView(Context context) {
        super(context);
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();
        mIsExpanded = true;
    }

    @Override
    public void onActionViewCollapsed() {
        super.onActionViewCollapsed();
        mIsExpanded = false;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }
}
