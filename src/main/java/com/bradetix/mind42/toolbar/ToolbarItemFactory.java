/*
 * Builds a toolbar item from its item id: a switch picks the ToolbarItem subclass and its image,
 * either an icon drawable or a drawable resource id. With create true it also builds an
 * ImageButton carrying that image and the theme's selectable background. That button gets the id
 * as both tag and view id, which toolbars use to map clicks back to items. The id is always stored
 * in the item; an unknown id is logged and returns null.
 */
package com.bradetix.mind42.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.bradetix.mind42.R;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.toolbar.mindmap.ToolbarItemAddChild;
import com.bradetix.mind42.toolbar.mindmap.ToolbarItemCollapseExpandAll;
import com.bradetix.mind42.toolbar.mindmap.ToolbarItemNodeCut;
import com.bradetix.mind42.toolbar.mindmap.ToolbarItemNodeDelete;
import com.bradetix.mind42.toolbar.mindmap.ToolbarItemNodeEdit;
import com.bradetix.mind42.toolbar.mindmap.ToolbarItemNodePaste;
import com.bradetix.mind42.toolbar.node.ToolbarItemNodeIcon;
import com.bradetix.mind42.toolbar.node.ToolbarItemStyleBold;
import com.bradetix.mind42.toolbar.node.ToolbarItemStyleColor;
import com.bradetix.mind42.toolbar.node.ToolbarItemStyleItalic;
import com.bradetix.mind42.toolbar.node.ToolbarItemStyleUnderline;

public final class ToolbarItemFactory {
    public static ToolbarItem createToolbarItem(Context context, int itemType, boolean create) {
        ToolbarItem toolbarItem = null;
        M42Context mapContext = M42Context.getInstance();

        int imageViewId = -1;
        Drawable viewImage = null;
        int drawableColor = -1;

        // M42Toolbar constants and R.id values share this one switch, so no two of them may have
        // the same value, or the duplicate case labels will not compile.
        switch(itemType) {
            case M42Toolbar.ITEM_NODE_STYLE_BOLD: {
                toolbarItem = new ToolbarItemStyleBold();
                viewImage = new IconDrawable(context, Iconify.IconValue.fa_bold).color(drawableColor);
            }
            break;
            case M42Toolbar.ITEM_NODE_STYLE_ITALIC: {
                toolbarItem = new ToolbarItemStyleItalic();
                viewImage = new IconDrawable(context, Iconify.IconValue.fa_italic).color(drawableColor);
            }
            break;
            case M42Toolbar.ITEM_NODE_STYLE_UNDERLINE: {
                toolbarItem = new ToolbarItemStyleUnderline();
                viewImage = new IconDrawable(context, Iconify.IconValue.fa_underline).color(drawableColor);
            }
            break;
            case M42Toolbar.ITEM_NODE_STYLE_COLOR: {
                toolbarItem = new ToolbarItemStyleColor();
                viewImage = new IconDrawable(context, M42Constants.GLYPH_TINT).color(drawableColor);
            }
            break;
            case M42Toolbar.ITEM_NODE_ICON: {
                toolbarItem = new ToolbarItemNodeIcon();
                viewImage = new IconDrawable(context, Iconify.IconValue.fa_star_o).color(drawableColor);
            }
            break;
            // Reuses the edit layout already placed under the overlay. M42Context.overlayView must
            // be set and must contain R.id.edit and R.id.nodeName for the lookups to return views.
            case R.id.edit: {
                RelativeLayout mapOverlay = mapContext.overlayView;
                ViewGroup editLayout = (ViewGroup) mapOverlay.findViewById(R.id.edit);
                EditText editText = (EditText) editLayout.findViewById(R.id.nodeName);
                toolbarItem = new ToolbarItemNodeEdit(editLayout, editText);
                imageViewId = android.R.drawable.ic_menu_edit;
            }
            break;
            case R.id.createChild: {
                toolbarItem = new ToolbarItemAddChild();
                imageViewId = R.drawable.add_child;
            }
            break;
            case R.id.delete: {
                toolbarItem = new ToolbarItemNodeDelete();
                imageViewId = R.drawable.delete_node;
            }
            break;
            case R.id.cut: {
                toolbarItem = new ToolbarItemNodeCut();
                viewImage = new IconDrawable(context, Iconify.IconValue.fa_scissors);
            }
            break;
            case R.id.paste: {
                toolbarItem = new ToolbarItemNodePaste();
                viewImage = new IconDrawable(context, Iconify.IconValue.fa_clipboard).color(drawableColor);
            }
            break;
            // No image is set here, so a button created for this item shows only its background.
            case R.id.collapseExpandAll: {
                toolbarItem = new ToolbarItemCollapseExpandAll();
            }
            break;
            default:
                Log.e(ToolbarMindMap.TAG, String.format("Unknown toolbar item type %d, aborting its creation", itemType));
                return null;
        }

        if (create) {
            ImageButton imageView = new ImageButton(context);

            // Resource ids are positive and -1 means none, so a resource image takes precedence
            // over a drawable. With neither set, the button gets no image.
            if (imageViewId > 0) {
                imageView.setImageResource(imageViewId);
            } else if (viewImage != null) {
                imageView.setImageDrawable(viewImage);
            }

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            setTransparentSelectableBackground(context, imageView);

            // Set the toolbar item's tag to the corresponding type. The tag will be used by the node activity
            // to determine which toolbar item has been clicked
            imageView.setTag(itemType);
            imageView.setId(itemType);
            toolbarItem.view = imageView;
        }

        // Set even when no view is built, so items made with create false still know their id.
        toolbarItem.id = itemType;
        return toolbarItem;
    }

    /**
     * Reads selectableItemBackground from the context's theme so the button shows the platform
     * press feedback; the TypedArray is recycled once the drawable has been taken from it.
     */
    private static void setTransparentSelectableBackground(Context context, View view) {
        int[] attrs = new int[] { android.R.attr.selectableItemBackground };
        TypedArray ta = context.obtainStyledAttributes(attrs);
        Drawable drawableFromTheme = ta.getDrawable(0);
        ta.recycle();
        view.setBackgroundDrawable(drawableFromTheme);
    }
}
