/*
 * Shows a panel with bold, italic and underline buttons and toggles the matching flag on the
 * selected node's font. The toolbar action alternates between displayPanel and hidePanel through
 * mIsPanelVisible, and the panel view is inflated once and reattached to the overlay's placeholder
 * on every display. A button click changes the font under the context lock, re-renders the node
 * and sends an update delta.
 */
package com.bradetix.mind42.toolbar.node;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradetix.mind42.R;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.M42NodeFont;
import com.bradetix.mind42.models.delta.M42DeltaFactory;
import com.bradetix.mind42.toolbar.ToolbarItem;
import com.bradetix.mind42.utils.M42NodeUtils;

public class ToolbarItemNodeStyle extends ToolbarItem implements View.OnClickListener {
    private final static String TAG = ToolbarItemNodeStyle.class.getSimpleName();

    /**
     * Records which of the two animations ran last, so doAction alternates them and their relative
     * vertical offsets cancel out.
     */
    private boolean mIsPanelVisible;
    private ViewGroup mPanelPlaceholder;
    ViewGroup mStylePanel;
    private View mBold, mItalic, mUnderline;


    @Override
    public void doAction() {
        if (!mIsPanelVisible) {
            displayPanel();
        } else {
            hidePanel();
        }
    }

    @Override
    public void cancelAction() {
        hidePanel();
    }

    public void displayPanel() {
        final M42Context context = M42Context.getInstance();
        Context androidContext = context.getContext();

        // The placeholder lookup, inflation and click wiring happen only once; later displays
        // reuse the same views.
        if (mStylePanel == null) {
            mPanelPlaceholder = (ViewGroup)context.overlayView.findViewById(R.id.panelPlaceholder);

            mStylePanel = (ViewGroup) LayoutInflater.from(androidContext).inflate(R.layout.panel_style, null);
            mBold = mStylePanel.findViewById(R.id.bold);
            mItalic = mStylePanel.findViewById(R.id.italic);
            mUnderline = mStylePanel.findViewById(R.id.underline);

            mBold.setOnClickListener(this);
            mItalic.setOnClickListener(this);
            mUnderline.setOnClickListener(this);
        }

        // Clearing the placeholder first leaves it holding only this panel, even if another panel
        // was shown in it.
        mPanelPlaceholder.removeAllViews();
        mPanelPlaceholder.addView(mStylePanel);

        // Fades the placeholder in and moves it up by its own height from where it currently is;
        // hidePanel moves it back down by the same amount.
        mPanelPlaceholder.animate().setDuration(M42Constants.PANEL_ANIMATION_DURATION).alpha(1.0f).translationYBy(-mPanelPlaceholder.getHeight());
        mIsPanelVisible = true;
    }

    public void hidePanel() {
        mPanelPlaceholder.animate().setDuration(M42Constants.PANEL_ANIMATION_DURATION).alpha(0.0f).translationYBy(mPanelPlaceholder.getHeight());
        mIsPanelVisible = false;
    }

    @Override
    public void onClick(View view) {
        M42Context context = M42Context.getInstance();

        context.lock();

        M42Node node = context.selectedNode;

        M42NodeFont font;

        // A view id that matches no case leaves the font unchanged, but the node is still
        // re-rendered and a delta is still sent.
        switch (view.getId()) {
            case R.id.bold:
                Log.d(TAG, "Toggle bold");

                font = node.attributes.font;
                // Bold is flipped from the shown value, not the stored flag: a first-level child
                // whose bold is still default shows as bold, so a click sets bold to false.
                font.setBoldFont(!M42NodeUtils.isShownBold(node));

                break;

            case R.id.italic:
                Log.d(TAG, "Toggle italic");

                font = node.attributes.font;
                font.setItalicFont(!font.isItalicFont());

                break;

            case R.id.underline:
                Log.d(TAG, "Toggle underline");

                font = node.attributes.font;
                font.setUnderlinedFont(!font.isUnderlinedFont());

                break;
        }

        M42NodeUtils.getControllerForNode(node).view.updateRenderedFont();
        // The change is stored on the server too.
        context.sendUpdateDelta(M42DeltaFactory.buildDeltaUpdate(node));

        context.unlock();
    }
}
