/*
 * Renders the icon sets used on the mind map canvas into the shared tables of M42Constants.
 * initializeNodeIcons calls createAndInsertNodeIcon once per selectable node icon, each time
 * pairing a string key with a Font Awesome glyph from Iconify and a color resource. The result
 * goes both to LIST_NODE_ICON_ITEM, as a NodeIconItem holding the drawable, and to
 * ICON_MAP_BITMAP, as a bitmap under the same key. initializeAdditionalIcons renders the link icon
 * into LINK_ICON at a density-scaled size. M42Application.onCreate calls both after registering
 * the custom icon font.
 */
package com.bradetix.mind42.kernel;

import android.content.Context;
import android.graphics.Bitmap;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.bradetix.mind42.R;
import com.bradetix.mind42.utils.UiUtils;
import com.bradetix.mind42.view.NodeIconItem;

public class M42ImageFactory {

    protected static final String TAG = M42ImageFactory.class.getSimpleName();

    /**
     * M42Application passes the application context, so holding it strongly does not tie the
     * factory to an activity.
     */
    private Context mContext;

    public M42ImageFactory(Context context) {
        mContext = context;
    }

    /**
     * Thirty-five icons with distinct keys; list order follows call order. Calling this twice
     * appends duplicate list entries, while the map entries are just replaced.
     */
    public void initializeNodeIcons() {

        Context context = mContext;

        createAndInsertNodeIcon(context, "star", Iconify.IconValue.fa_star, R.color.icon_yellow);
        createAndInsertNodeIcon(context, "shield", Iconify.IconValue.fa_shield, R.color.icon_yellow);
        createAndInsertNodeIcon(context, "award", Iconify.IconValue.fa_trophy, R.color.icon_yellow);
        createAndInsertNodeIcon(context, "thumb_down", Iconify.IconValue.fa_thumbs_down, R.color.icon_pink_skin);
        createAndInsertNodeIcon(context, "thumb_up", Iconify.IconValue.fa_thumbs_up, R.color.icon_pink_skin);
        createAndInsertNodeIcon(context, "lock", Iconify.IconValue.fa_lock, R.color.icon_yellow);
        createAndInsertNodeIcon(context, "key", Iconify.IconValue.fa_key, R.color.icon_yellow);
        createAndInsertNodeIcon(context, "accept", Iconify.IconValue.fa_check, R.color.icon_green);
        createAndInsertNodeIcon(context, "add", Iconify.IconValue.fa_plus, R.color.icon_green);
        createAndInsertNodeIcon(context, "comments", Iconify.IconValue.fa_comment, R.color.icon_blue);
        createAndInsertNodeIcon(context, "telephone", Iconify.IconValue.fa_phone, R.color.icon_blue);
        createAndInsertNodeIcon(context, "email", Iconify.IconValue.fa_envelope_o, R.color.icon_white);
        createAndInsertNodeIcon(context, "book", Iconify.IconValue.fa_book, R.color.icon_green);
        createAndInsertNodeIcon(context, "photo", Iconify.IconValue.fa_picture_o, R.color.icon_blue);
        createAndInsertNodeIcon(context, "lightbulb", Iconify.IconValue.fa_lightbulb_o, R.color.icon_yellow);
        createAndInsertNodeIcon(context, "lightning", Iconify.IconValue.fa_bolt, R.color.icon_yellow);
        createAndInsertNodeIcon(context, "help", Iconify.IconValue.fa_question_circle, R.color.icon_blue);
        createAndInsertNodeIcon(context, "information", Iconify.IconValue.fa_info_circle, R.color.icon_blue);
        createAndInsertNodeIcon(context, "warning", Iconify.IconValue.fa_exclamation_triangle, R.color.icon_yellow);
        createAndInsertNodeIcon(context, "clock", Iconify.IconValue.fa_clock_o, R.color.icon_green);
        createAndInsertNodeIcon(context, "bell", Iconify.IconValue.fa_bell, R.color.icon_yellow);
        createAndInsertNodeIcon(context, "bug", Iconify.IconValue.fa_bug, R.color.icon_green);
        createAndInsertNodeIcon(context, "emoticon_smile", Iconify.IconValue.fa_smile_o, R.color.icon_yellow);
        createAndInsertNodeIcon(context, "emoticon_unhappy", Iconify.IconValue.fa_frown_o, R.color.icon_yellow);
        createAndInsertNodeIcon(context, "heart", Iconify.IconValue.fa_heart, R.color.icon_red);
        createAndInsertNodeIcon(context, "user", Iconify.IconValue.fa_user, R.color.icon_green);
        createAndInsertNodeIcon(context, "cart", Iconify.IconValue.fa_shopping_cart, R.color.icon_green);
        createAndInsertNodeIcon(context, "coins", Iconify.IconValue.fa_money, R.color.icon_green);
        createAndInsertNodeIcon(context, "dollar", Iconify.IconValue.fa_usd, R.color.icon_green);
        createAndInsertNodeIcon(context, "euro", Iconify.IconValue.fa_eur, R.color.icon_yellow);
        // The five flag keys share one glyph and differ only by color, so the key, not the glyph,
        // identifies a node icon.
        createAndInsertNodeIcon(context, "flag_red", Iconify.IconValue.fa_flag, R.color.icon_red);
        createAndInsertNodeIcon(context, "flag_green", Iconify.IconValue.fa_flag, R.color.icon_green);
        createAndInsertNodeIcon(context, "flag_blue", Iconify.IconValue.fa_flag, R.color.icon_blue);
        createAndInsertNodeIcon(context, "flag_yellow", Iconify.IconValue.fa_flag, R.color.icon_yellow);
        createAndInsertNodeIcon(context, "flag_pink", Iconify.IconValue.fa_flag, R.color.icon_pink);
    }

    public void initializeAdditionalIcons() {

        // density is the display's scale factor relative to a baseline screen.
        float scale = mContext.getResources().getDisplayMetrics().density;

        // The cast truncates: at density 2.625, 24 × 2.625 = 63.0 gives 63 px; at 1.33, 31.92
        // gives 31.
        int size = (int) (M42Constants.CANVAS_ICON_SIZE * scale);

        // GLYPH_LINK is a name from the custom glyph map, so this depends on that typeface having
        // been registered first.
        M42Constants.LINK_ICON = UiUtils.initializeIconDrawableForCanvas(new IconDrawable(mContext, M42Constants.GLYPH_LINK), R.color.icon_canvas, size);
    }

    /**
     * The context comes in as a parameter instead of from mContext; initializeNodeIcons passes
     * mContext.
     */
    public void createAndInsertNodeIcon(Context context, String mapKey, Iconify.IconValue icon, int colorId) {

        IconDrawable iconDrawable = new IconDrawable(context, icon);

        Bitmap myIcon = UiUtils.initializeIconDrawableForCanvas(iconDrawable, colorId, M42Constants.ICON_SIZE);

        // The list keeps the drawable itself, while the map gets the bitmap rendered at ICON_SIZE.
        M42Constants.LIST_NODE_ICON_ITEM.add(new NodeIconItem(mapKey, iconDrawable));
        M42Constants.ICON_MAP_BITMAP.put(mapKey, myIcon);
    }
}
