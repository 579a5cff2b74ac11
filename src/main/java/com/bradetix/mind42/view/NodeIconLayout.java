/*
 * Multi-select icon picker in a horizontally scrolling 18-column grid built from
 * M42Constants.LIST_NODE_ICON_ITEM. setSelectedNode loads the node's ';'-separated icon string
 * into a selection list and highlights matching cells; each tap then toggles one name, updates its
 * highlight and sends the whole selection, joined again with ';', to the NodeIconListener.
 * setSelectedNode has to run before the first tap, because the selection list is null until then.
 */
package com.bradetix.mind42.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.M42Node;

import java.util.ArrayList;
import java.util.Arrays;

public class NodeIconLayout extends HorizontalScrollView implements View.OnClickListener {

    public interface NodeIconListener {
        void onIconsSelected(String iconNames);
    }

    private NodeIconListener mListener;
    private GridLayout mLayout;
    /**
     * Selected icon names, in the order that the joined string sent to the listener keeps.
     */
    private ArrayList<String> mListSelectedIconName;
    private M42Node mSelectedNode;

    public NodeIconLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NodeIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NodeIconLayout(Context context) {
        super(context);
        init();
    }

    public void init() {
        Context context = getContext();
        mLayout = new GridLayout(context);
        // Icons fill rows left to right and wrap after every 18th.
        mLayout.setColumnCount(18);

        ArrayList<NodeIconItem> nodeIconItems = M42Constants.LIST_NODE_ICON_ITEM;

        for (int i = 0; i < nodeIconItems.size(); i++) {

            NodeIconItem nodeIconItem = nodeIconItems.get(i);
            ImageView preview = new ImageView(context);
            setIconBackgroundColor(preview, false);
            preview.setImageDrawable(nodeIconItem.iconDrawable.sizeDp(48));
            // The icon name tag is the key used in the selection list and in the node's icon
            // string.
            preview.setTag(nodeIconItem.text);
            preview.setOnClickListener(this);
            mLayout.addView(preview);
        }
        addView(mLayout, GridLayout.LayoutParams.WRAP_CONTENT,
                GridLayout.LayoutParams.WRAP_CONTENT);

    }

    @Override
    public void onClick(View v) {
        // Toggle example: with selection [a, b], tapping b leaves [a] and sends "a"; tapping c
        // next sends "a;c".
        String iconName = (String) v.getTag();
        boolean isIconSelected = mListSelectedIconName.contains(iconName);

        if (isIconSelected) {
            mListSelectedIconName.remove(iconName);
        } else {
            mListSelectedIconName.add(iconName);
        }
        // The highlight follows the new state, the opposite of the state before the tap.
        setIconBackgroundColor(v, !isIconSelected);

        if (mListener != null) {
            mListener.onIconsSelected(getFormattedSelectedIconNames());
        }
    }

    public NodeIconListener getOnNodeIconChangedListener() {
        return mListener;
    }

    public void setOnIconChangedListener(NodeIconListener l) {
        mListener = l;
    }

    public void setSelectedNode(M42Node node) {
        mSelectedNode = node;
        // An empty icon string means no icons; splitting it would give one empty name instead.
        if (mSelectedNode.attributes.icon.equals("")) {
            mListSelectedIconName = new ArrayList<String>();
        } else {
            String[] array = mSelectedNode.attributes.icon.split(";");
            // Copied into an ArrayList because Arrays.asList returns a fixed-size list, while
            // onClick adds and removes names.
            mListSelectedIconName = new ArrayList<String>(Arrays.asList(array));
        }
        int imageViewCount = mLayout.getChildCount();
        // Every cell is re-highlighted so highlights left by the previously selected node are
        // cleared.
        for (int i = 0; i < imageViewCount; i++) {
            View v = mLayout.getChildAt(i);
            boolean isIconSelected = mListSelectedIconName.contains(v.getTag());
            setIconBackgroundColor(v, isIconSelected);
        }
    }

    private void setIconBackgroundColor(View v, boolean isSelected) {
        if (isSelected) {
            v.setBackgroundColor(Color.argb(100, 0, 100, 150));
        } else {
            v.setBackgroundColor(Color.argb(0, 0, 0, 0));
        }
    }

    /**
     * Puts ';' only between entries: [a] gives "a", [a, b] gives "a;b" and an empty list gives an
     * empty string.
     */
    private String getFormattedSelectedIconNames() {
        StringBuilder b = new StringBuilder();
        String separator = "";
        int listSize = mListSelectedIconName.size();
        for (int i = 0; i < listSize; i++) {
            b.append(separator).append(mListSelectedIconName.get(i));
            separator = ";";
        }
        return b.toString();
    }
}
