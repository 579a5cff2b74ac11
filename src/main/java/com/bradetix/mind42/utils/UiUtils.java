/*
 * Static helpers for the drawing and UI code: hit-testing a point against a rectangle through an
 * inverse matrix, dip-to-pixel conversion with a cached density, rendering an icon drawable into a
 * square bitmap, restyling the action-mode close button, tag styling, showing the keyboard with a
 * dialog, and building a count label with a colored span. isCoordinateInRect reuses two static
 * scratch arrays, and dipsToPixel fills SCREEN_DENSITY on its first call, so both keep state
 * between calls.
 */
package com.bradetix.mind42.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.bradetix.mind42.R;

/**
 * All the user helper interface.
 */
public final class UiUtils {

    /**
     * Index positions for x, y, width and height in a four-element rectangle array.
     */
    public static final int RECT_X = 0;
    public static final int RECT_Y = 1;
    public static final int RECT_WIDTH = 2;
    public static final int RECT_HEIGHT = 3;
    /**
     * Scratch buffers reused by isCoordinateInRect so no array is allocated per hit test; their
     * contents are meaningful only during one call.
     */
    private static final float[] sWorkingSrc = new float[4];
    private static final float[] sWorkingDst = new float[4];
    /**
     * Density cache; -1 marks it unset until dipsToPixel first reads the display metrics, and any
     * negative value makes it reload.
     */
    public static float SCREEN_DENSITY = -1;

    /**
     * Returns whether (x, y) lies inside the rectangle grown by offset on every side, after its
     * top-left and bottom-right corners are mapped through inverseMatrix. Example: a rect at (10,
     * 20) of size 30x40 with offset 2 gives corners (8, 18) and (42, 62); with an identity matrix
     * the point (40, 60) is inside and (43, 60) is not.
     */
    public static boolean isCoordinateInRect(float x,
            float y,
            float rectPositionX,
            float rectPositionY,
            float rectSizeX,
            float rectSizeY,
            float offset,
            Matrix inverseMatrix) {
        sWorkingSrc[0] = rectPositionX - offset;
        sWorkingSrc[1] = rectPositionY - offset;
        sWorkingSrc[2] = rectPositionX + rectSizeX + offset;
        sWorkingSrc[3] = rectPositionY + rectSizeY + offset;

        // mapPoints treats the four floats as two (x, y) points, so indices 0,1 and 2,3 remain the
        // two corners after mapping.
        inverseMatrix.mapPoints(sWorkingDst, sWorkingSrc);

        return x >= sWorkingDst[0] && x <= sWorkingDst[2] && y >= sWorkingDst[1] && y <= sWorkingDst[3];
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast: density 2.0 and 10.4 dips
     * give 20.8 + 0.5 = 21.3, returned as 21. The return type is float but the value is always a
     * whole number.
     */
    public static final float dipsToPixel(Context context, float dips) {
        // Density is read only once; later calls reuse the cached value even when given a
        // different context.
        if (SCREEN_DENSITY < 0) {
            SCREEN_DENSITY = context.getResources().getDisplayMetrics().density;
        }

        int pixels = (int) (SCREEN_DENSITY * dips + 0.5f);

        return pixels;
    }

    /**
     * Draws the icon, colored from colorRes and filled, into a new size x size ARGB bitmap and
     * returns that bitmap.
     */
    public static Bitmap initializeIconDrawableForCanvas(IconDrawable iconDrawable, int colorRes, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        iconDrawable.colorRes(colorRes);
        iconDrawable.setBounds(0, 0, size, size);
        iconDrawable.setStyle(Paint.Style.FILL);
        iconDrawable.draw(canvas);

        // Widening the bounds after drawing leaves the returned bitmap unchanged; it affects only
        // later draws of the same drawable object.
        iconDrawable.setBounds(0, 0, size * 2, size * 2);

        return bitmap;
    }

    /**
     * Looks up the platform's action-mode close button by resource name and, when it is a
     * LinearLayout, sets the first child's image to the close/cancel icon and the second child's
     * text and color. An id of 0 or a view that is not a LinearLayout leaves everything untouched.
     */
    public static void customizeActionBarMode(Activity activity) {
        // Try to change the action mode header in the better way
        int resId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
        if (resId != 0) {
            View v = activity.findViewById(resId);
            if (v != null && v instanceof LinearLayout) {
                LinearLayout closeButtonLayout = (LinearLayout) v;
                View textView = closeButtonLayout.getChildAt(1);
                if (textView != null) {
                    ((TextView) textView).setText(R.string.about);
                }
                int childCount = closeButtonLayout.getChildCount();
                if (childCount > 0) {
                    ((ImageView) closeButtonLayout.getChildAt(0)).setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                }

                if (childCount > 1 && closeButtonLayout.getChildAt(1) != null) {
                    TextView cancelText = ((TextView) closeButtonLayout.getChildAt(1));
                    cancelText.setText(R.string.cancel);
                    cancelText.setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Picks the background and text color from the untagged flag: the untagged drawable with the
     * untagged color, otherwise the tagged drawable with white text.
     */
    public static void styleTextViewAsTag(Context context, TextView textView, boolean untagged) {
        Resources resources = context.getResources();
        int textColor;
        int backgroundResourceId;
        if (untagged) {
            backgroundResourceId = R.drawable.untagged_background;
            textColor = resources.getColor(R.color.untagged);
        } else {
            backgroundResourceId = R.drawable.tagged_background;
            textColor = resources.getColor(android.R.color.white);
        }

        textView.setBackgroundResource(backgroundResourceId);
        textView.setTextColor(textColor);
    }

    /**
     * Asks for the soft keyboard only once the dialog is shown, when focusView is on screen. This
     * replaces any show listener already set on the dialog.
     */
    public static void forceKeyboardForDialog(final Dialog targetDialog, final View focusView) {
        targetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final InputMethodManager inputMethodManager = (InputMethodManager) targetDialog.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Builds a label such as "05 <plural>": %02d pads the count to two digits, so the span over
     * characters 0 to 2 covers exactly the digits for counts 0 to 99.
     */
    public static SpannableString getSpannableStringMindmapCount(Context context, int count, ForegroundColorSpan colorSpan) {
        Resources resources = context.getResources();
        SpannableString spanString = new SpannableString(String.format("%02d %s", count,
                resources.getQuantityString(R.plurals.mindmap_count, count)));
        // Constrain the color span to the "NN" of "NN mindmaps"
        spanString.setSpan(colorSpan, 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return spanString;
    }
}
