/*
 * Stand-in for the Iconify icon-font library as this app calls it: a Drawable that paints one
 * icon character, scaled to its bounds.
 */
package com.joanzapata.android.iconify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class IconDrawable extends Drawable {

    private static final int ACTION_BAR_SIZE_DP = 32;

    private final Context context;

    private final String icon;

    private final TextPaint paint;

    private int size = -1;

    public IconDrawable(Context context, Iconify.IconValue icon) {
        // Paints with Typeface.DEFAULT in this stub, unlike Iconify, whose IconDrawable paints
        // with its own icon font.
        this(context, String.valueOf(icon.character), Typeface.DEFAULT);
    }

    /**
     * glyphName is a custom glyph registered with Iconify.setCustomTypeface, such as "nm-link".
     */
    public IconDrawable(Context context, String glyphName) {
        this(context, String.valueOf(customGlyph(glyphName)), Iconify.customTypeface());
    }

    private IconDrawable(Context context, String icon, Typeface typeface) {
        this.context = context;
        this.icon = icon;
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xff000000);
    }

    private static char customGlyph(String glyphName) {
        Character glyph = glyphName == null ? null : Iconify.glyph(glyphName);
        if (glyph == null) {
            throw new IllegalArgumentException("Unknown icon " + glyphName);
        }
        return glyph;
    }

    public IconDrawable sizeDp(int size) {
        this.size = (int) (size * context.getResources().getDisplayMetrics().density);
        setBounds(0, 0, this.size, this.size);
        invalidateSelf();
        return this;
    }

    public IconDrawable actionBarSize() {
        return sizeDp(ACTION_BAR_SIZE_DP);
    }

    public IconDrawable color(int color) {
        paint.setColor(color);
        invalidateSelf();
        return this;
    }

    public IconDrawable colorRes(int colorRes) {
        return color(context.getResources().getColor(colorRes));
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        paint.setTextSize(bounds.height());
        Rect textBounds = new Rect();
        paint.getTextBounds(icon, 0, 1, textBounds);
        float baseline = bounds.exactCenterY() - textBounds.exactCenterY();
        canvas.drawText(icon, bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
