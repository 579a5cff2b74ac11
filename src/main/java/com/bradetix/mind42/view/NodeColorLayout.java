/*
 * Horizontally scrolling color picker: init builds one swatch per entry of the node_colors integer
 * array, and a tapped swatch reports its color to the NodeColorListener. Every constructor calls
 * init, so the swatches exist as soon as the view is created.
 */
package com.bradetix.mind42.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bradetix.mind42.R;

public class NodeColorLayout extends HorizontalScrollView implements View.OnClickListener {

    public interface NodeColorListener {
        void onColorSelected(int color);
    }

    private NodeColorListener mListener;

    public NodeColorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NodeColorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NodeColorLayout(Context context) {
        super(context);
        init();
    }

    public void init() {
        Context context = getContext();
        // Swatches go into one horizontal LinearLayout because a HorizontalScrollView takes a
        // single direct child.
        LinearLayout hlayout = new LinearLayout(context);
        hlayout.setOrientation(LinearLayout.HORIZONTAL);

        int[] nodeColors = context.getResources().getIntArray(R.array.node_colors);

        for (int i = 0; i < nodeColors.length; i++) {
            int nodeDefaultColor = nodeColors[i];
            Drawable draw = context.getResources().getDrawable(R.drawable.node_color_picker);
            // SRC_ATOP tints only the drawable's non-transparent pixels, keeping the picker shape
            // while filling it with this color.
            draw.setColorFilter(nodeDefaultColor, PorterDuff.Mode.SRC_ATOP);
            ImageView preview = new ImageView(context);
            preview.setBackgroundDrawable(draw);
            // The color is stored as the view's tag, boxed as an Integer that onClick unboxes.
            preview.setTag(nodeDefaultColor);
            preview.setOnClickListener(this);
            hlayout.addView(preview);
        }
        addView(hlayout, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

    }

    @Override
    public void onClick(View v) {
        // Taps are dropped while no listener is set.
        if (mListener != null) {
            mListener.onColorSelected((Integer) v.getTag());
        }
    }

    public NodeColorListener getOnNodeColorChangedListener() {
        return mListener;
    }

    public void setOnColorChangedListener(NodeColorListener l) {
        mListener = l;
    }
}
