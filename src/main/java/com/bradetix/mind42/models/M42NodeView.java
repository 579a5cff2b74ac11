/*
 * Measures and paints one mind-map node on an Android Canvas, and receives the node's picture from
 * Picasso as a Target. The constructor builds reusable paints and rects and calls reset. update
 * measures the model's text, image, link and icons into size, and caches the split lines, link
 * text and icon names that draw reads. draw then uses size and position to paint, in order: the
 * background, the image or a loading label, the link bar, the icons, the connection line, the
 * text, the selection box and the expand/collapse view. update must run before draw, because only
 * update sets mTextMultiline and mLineCount.
 */
package com.bradetix.mind42.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.bradetix.mind42.R;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.utils.M42NodeUtils;
import com.bradetix.mind42.utils.SystemUtils;
import com.bradetix.mind42.utils.Vector2;
import com.bradetix.mind42.view.ExpandCollapseView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;

public class M42NodeView implements Target {
    // Constants
    private static final String TAG = "M42VNodeView";
    public static final int COLOR_SELECTION = Color.parseColor(M42Constants.COLOR_SELECTION);

    public static final int COLOR_ROOT_BACKGROUND_TOP = Color.parseColor(M42Constants.COLOR_ROOT_BACKGROUND_TOP);
    public static final int COLOR_ROOT_BACKGROUND_BOTTOM = Color.parseColor(M42Constants.COLOR_ROOT_BACKGROUND_BOTTOM);

    public static final int COLOR_LINK_TEXT = Color.parseColor(M42Constants.COLOR_LINK_TEXT);
    public static final int COLOR_LINK_BACKGROUND_TOP = Color.parseColor(M42Constants.COLOR_LINK_BACKGROUND_TOP);
    public static final int COLOR_LINK_BACKGROUND_BOTTOM = Color.parseColor(M42Constants.COLOR_LINK_BACKGROUND_BOTTOM);

    // Minimum height of a node
    public static final float MINIMUM_HEIGHT = 10.f;

    // Left node view padding
    public static final float HORIZONTAL_MARGIN = 35.0f;
    /**
     * Root nodes use these margins in place of the normal ones, in both update and draw; draw
     * insets the text by half of each margin.
     */
    public static final float ROOT_HORIZONTAL_MARGIN = 50.f;

    // Top node view padding
    public static final float VERTICAL_MARGIN = 25.0f;
    public static final float ROOT_VERTICAL_MARGIN = 30.f;

    // Node text size
    public static final float TEXT_SIZE = 18.0f;

    /**
     * Gap in dp between the first text baseline and the image top; draw scales it by screen
     * density.
     */
    public static final float VERTICAL_IMAGE_TEXT_MARGIN = 10.f;

    /**
     * Fixed height in dp for link nodes; update replaces the text-based height with it before
     * adding the vertical margin.
     */
    public static final float LINK_NODE_HEIGHT = 75.f;
    public static final float CANVAS_ICON_RIGHT_MARGIN = 8.f;
    /**
     * Used as a divisor rather than a percentage: a root node 60 px high gets a bottom band of 60
     * / 10 = 6 px.
     */
    public static final float ROOT_BOTTOM_RECT_HEIGHT_PERCENTAGE = 10.f;

    // Size of area enclosing the selected node
    public static final float SELECTION_MARGIN = 0.0f;

    // Maximum length of link text on canvas
    public static final int MAX_LINK_CHARS_COUNT = 35;


    // Fields
    public M42Node model;

    // Rendered node size and position
    public Vector2 size;
    /**
     * Top-left corner in canvas pixels; this class only zeroes it in reset.
     */
    public Vector2 position;

    // Whether the node's connection line extends to the left
    public boolean isAlignLeft;

    /**
     * Set by onBitmapLoaded and cleared by reset; while it is null, draw shows a loading label
     * instead of the image.
     */
    public Bitmap imageBitmap;

    // Font representation on canvas
    public M42NodeFont renderedFont;

    /**
     * Reset together with this node and drawn last, so it paints over everything else.
     */
    public ExpandCollapseView expandCollapseView;

    // Whether this node is drawn
    public boolean isDrawn;

    /**
     * One Paint serves backgrounds, bitmaps, text, the underline and the selection box, so each
     * draw step sets the colour, alpha and style it needs; the selection box leaves STROKE style
     * and a 5 px width behind, which the start of draw undoes.
     */
    private Paint mPaint;
    /**
     * Round-capped 5 px stroke; draw colours it from the controller's rendered font colour and
     * also uses it to frame image nodes.
     */
    private Paint mPaintConnectionLine;

    /**
     * Bounds of the longest text line; draw uses their height both as line spacing and as the
     * offset to the first baseline.
     */
    private Rect mTextBounds;
    private Rect mLinkBounds;

    /**
     * Density captured once; only the collapse padding uses it, while the other methods re-read
     * the density on each call.
     */
    private float mScreenDensity;

    private RectF mImageRescaledRect;
    private RectF mSelectionRect;

    /**
     * Node text split on newlines by update; draw paints one entry per row.
     */
    private String[] mTextMultiline;
    private int mLineCount;

    /**
     * Icon names split on ';' by update, or null when the node has no icon.
     */
    private String[] mIconSplit;
    /**
     * URL shown on the canvas, at most MAX_LINK_CHARS_COUNT characters plus "..."; draw uses it
     * only while the model still has a link.
     */
    private String mLinkText;


    /**
     * Constructor
     */
    public M42NodeView(M42Node model, ExpandCollapseView expandCollapseView) {
        super();

        // Set model
        this.model = model;
        this.expandCollapseView = expandCollapseView;
        this.position = new Vector2();
        this.size = new Vector2();
        this.renderedFont = new M42NodeFont();
        this.mPaint = new Paint();
        this.mPaintConnectionLine = new Paint();
        this.mTextBounds = new Rect();
        this.mLinkBounds = new Rect();
        this.mImageRescaledRect = new RectF();
        this.mSelectionRect = new RectF();
        this.mScreenDensity = M42Context.getInstance().viewport.screenDensity;


        // Set paint rect size
        if (!TextUtils.isEmpty(model.attributes.text)) {
            // Measured before reset sets the text size, so these bounds are provisional; update
            // measures again with the configured paint.
            this.mPaint.getTextBounds(model.attributes.text, 0, model.attributes.text.length(), this.mTextBounds);
        }

        // Reset other properties
        this.reset();
    }

    /**
     * Reset
     */
    public void reset() {
        // Text size is TEXT_SIZE scaled by density, e.g. 18 × 2.0 = 36 px.
        float screenDensity = M42Context.getInstance().viewport.screenDensity;

        // Set size and position
        this.position.zero();
        this.size.zero();
        this.isDrawn = true;

        this.imageBitmap = null;

        // Set rendered font
        this.renderedFont.reset();

        // Set expand/collapse view
        this.expandCollapseView.reset();

        // Set paint
        this.mPaint.setColor(Color.BLACK);
        this.mPaint.setAlpha(255);
        this.mPaint.setTextSize(TEXT_SIZE * screenDensity);
        this.mPaint.setAntiAlias(true);
        this.mPaint.setFilterBitmap(true);

        // Set connection line paint
        this.mPaintConnectionLine.setColor(Color.BLACK);
        this.mPaintConnectionLine.setAlpha(255);
        this.mPaintConnectionLine.setAntiAlias(true);
        this.mPaintConnectionLine.setDither(true);
        this.mPaintConnectionLine.setStrokeWidth(5.0f);
        this.mPaintConnectionLine.setStyle(Paint.Style.STROKE);
        this.mPaintConnectionLine.setStrokeJoin(Paint.Join.ROUND);
        this.mPaintConnectionLine.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Update
     */
    public void update() {
        float screenDensity = M42Context.getInstance().viewport.screenDensity;

        // String.split drops trailing empty strings, so "a\n" yields one line, while "" yields a
        // single empty line.
        mTextMultiline = model.attributes.text.split("\n");
        mLineCount = mTextMultiline.length;

        // get the longest string of the multi-line
        String longestString = "";
        // The longest line is chosen by character count, not pixel width; on a tie the first line
        // is kept.
        for (int i = 0; i < mLineCount; i++) {
            if (mTextMultiline[i].length() > longestString.length()) {
                longestString = mTextMultiline[i];
            }
        }
        mPaint.getTextBounds(longestString, 0, longestString.length(), mTextBounds);

        // Set node size
        this.size.x = mTextBounds.width();
        this.size.y = Math.max(mTextBounds.height() * mLineCount, MINIMUM_HEIGHT * screenDensity);

        // Set node accordingly with image dimensions
        if (model.attributes.hasImage()) {
            // An image takes precedence: the width grows to at least the image width, the image
            // height is added, and the link branch is skipped.
            this.size.x = Math.max(this.size.x, model.attributes.image.width);
            this.size.y += model.attributes.image.height;
        } else if (model.attributes.hasLink()) {
            final String url = model.attributes.links.url;
            final int length = model.attributes.links.url.length();

            // For example, a 50-character URL becomes its first 35 characters plus "...", 38
            // characters in all.
            if (length > MAX_LINK_CHARS_COUNT) {
                mLinkText = url.substring(0, Math.min(length, MAX_LINK_CHARS_COUNT)) + "...";
            } else {
                mLinkText = url;
            }

            // Assure mLinkText variable is filled
            if (mLinkText == null) {
                mLinkText = "";

                SystemUtils.logOnCrashlytics("mLinkText was null! Hotfix applied.");
            }

            // Adjust the paint with link text bounds
            this.mPaint.getTextBounds(mLinkText, 0, mLinkText.length(), this.mLinkBounds);
            // Link width is the icon bitmap width, plus an 8 dp gap, plus the right edge of the
            // link text bounds.
            final float linkWidth = M42Constants.LINK_ICON.getWidth() +
                    (CANVAS_ICON_RIGHT_MARGIN * screenDensity) + mLinkBounds.right;

            // This replaces the text-based size instead of adding to it; at density 2 the height
            // becomes 150 px before the margin.
            this.size.x = Math.max(mTextBounds.right, linkWidth);
            this.size.y = LINK_NODE_HEIGHT * screenDensity;
        }

        // Add room for icons
        if (model.attributes.hasIcon()) {
            mIconSplit = model.attributes.icon.split(";");

            // Reserves one ICON_SIZE slot per name plus one spare, so "a;b" adds 3 × ICON_SIZE;
            // draw shifts the text by the same amount, so the two must stay equal.
            this.size.x += (mIconSplit.length + 1) * M42Constants.ICON_SIZE;
        } else {
            mIconSplit = null;
        }

        // Set node accordingly with the node type (root or normal node)
        if (model.isRoot()) {
            // For example, at density 2 a non-root node gains 70 px of width and 50 px of height.
            this.size.x += ROOT_HORIZONTAL_MARGIN * screenDensity;
            this.size.y += ROOT_VERTICAL_MARGIN * screenDensity;
        } else {
            this.size.x += HORIZONTAL_MARGIN * screenDensity;
            this.size.y += VERTICAL_MARGIN * screenDensity;
        }

        // Update rendered font
        this.updateRenderedFont();
    }

    /**
     * Update rendered font
     */
    public void updateRenderedFont() {
        // Font attributes
        M42NodeFont font = model.attributes.font;

        // Is Bold
        this.renderedFont.setBoldFont(M42NodeUtils.isShownBold(model));

        // Rendered font attributes
        this.renderedFont.italic = font.italic;
        this.renderedFont.underlined = font.underlined;
        this.renderedFont.size = font.size;
        this.renderedFont.color = this.loadRenderedColor(model);
        // Color.parseColor throws IllegalArgumentException if the resolved colour string cannot be
        // parsed.
        this.renderedFont.colorValue = Color.parseColor(this.renderedFont.color);
    }

    /**
     * Load font's color for this node (based on inheritance attribute)
     */
    private String loadRenderedColor(M42Node model) {
        // Load only font color
        String color = model.attributes.font.color;

        // Walks up through model.parent until it finds a node that does not inherit its colour. If
        // a child and its parent both inherit and the grandparent is an inheriting root, the
        // default connection colour is returned; a parent with its own colour returns that colour.
        if (!model.attributes.font.isColorInherited()) {                           // Font doesn't inherit color
            return color;
        } else if (model.isRoot()) {                // Reached root; set to default this node rendered color
            return M42Constants.COLOR_CONNECTION_DEFAULT;
        }

        // Find color from parent
        return loadRenderedColor(model.parent);
    }

    /**
     * Draw
     */
    public void draw(Canvas canvas) {
        if (!this.isDrawn) {
            return;
        }

        M42Context m42Context = M42Context.getInstance();
        float screenDensity = m42Context.viewport.screenDensity;

        // Set view's origin
        float width = this.size.x;
        float height = this.size.y;
        float nodeX = this.position.x;
        float nodeY = this.position.y;
        // The centre is used only to centre the image horizontally.
        float centerX = this.position.x + this.size.x / 2f;
        float centerY = this.position.y + this.size.y / 2f;

        float textOffsetLeft = nodeX;
        float textOffsetTop = nodeY;

        HashMap<String, M42NodeController> controllers = m42Context.controllers;
        M42NodeController controller = controllers.get(model.id);
        // The colour for the line and the image frame comes from the controller registered under
        // this node's id in the shared map.
        int nodeColorValue = controller.view.renderedFont.colorValue;
        int textColor = Color.BLACK;

        // Reset paint stroke
        this.mPaint.setStrokeWidth(0.0f);
        this.mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (model.isRoot()) {
            this.mPaint.setColor(COLOR_ROOT_BACKGROUND_TOP);
            this.mPaint.setAlpha(255);
            this.mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(nodeX, nodeY, nodeX + width, nodeY + height, mPaint);

            this.mPaint.setColor(COLOR_ROOT_BACKGROUND_BOTTOM);
            this.mPaint.setAlpha(255);
            this.mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            float bottomRectHeight = height / ROOT_BOTTOM_RECT_HEIGHT_PERCENTAGE;
            canvas.drawRect(nodeX, nodeY + height - bottomRectHeight, nodeX + width, nodeY + height, mPaint);

            textColor = Color.WHITE;

            textOffsetLeft += (ROOT_HORIZONTAL_MARGIN * screenDensity / 2.0f);
            // The root baseline sits half the root margin plus one line height down, raised by the
            // band height; at density 2, with height 100 and line height 30, that gives 30 + 30 −
            // 10 = 50 px below the top.
            textOffsetTop += (ROOT_VERTICAL_MARGIN * screenDensity / 2.0f) + mTextBounds.height() - bottomRectHeight;
        } else {
            // Set text properties
            textOffsetLeft += HORIZONTAL_MARGIN * screenDensity / 2.0f;
            // drawText positions text by its baseline, so one line height is added below the half
            // margin.
            textOffsetTop += VERTICAL_MARGIN * screenDensity / 2.0f + mTextBounds.height();
        }


        // Is image?
        if (model.isImage()) {
            // Draw rect
            this.mPaintConnectionLine.setColor(nodeColorValue);
            canvas.drawRect(nodeX, nodeY, nodeX + width, nodeY + height, mPaintConnectionLine);

            // Draw image
            if (imageBitmap != null) {
                // Draw image
                mImageRescaledRect.left = centerX - model.attributes.image.width / 2.0f;
                mImageRescaledRect.right = mImageRescaledRect.left + model.attributes.image.width;
                // The image top sits just below the first text baseline, so the text stays above
                // the picture.
                mImageRescaledRect.top = textOffsetTop + VERTICAL_IMAGE_TEXT_MARGIN * screenDensity;
                mImageRescaledRect.bottom = mImageRescaledRect.top + model.attributes.image.height;


                canvas.drawBitmap(imageBitmap, null, mImageRescaledRect, mPaint);
            } else {
                // The label is anchored at the node centre in pixel coordinates.
                canvas.drawText(m42Context.getContext().getString(R.string.loading),
                        nodeX + this.size.x / 2.0f,
                        nodeY + this.size.y / 2.0f,
                        mPaint
                );
            }
        }

        // Draw link url?
        if (model.attributes.hasLink() && mLinkText != null) {
            // The link background is split into two equal halves, each filled with its own colour.
            final float deltaNodeY = this.size.y / 2.0f;



            this.mPaint.setColor(COLOR_LINK_BACKGROUND_TOP);
            canvas.drawRect(nodeX, nodeY, nodeX + this.size.x, nodeY + deltaNodeY, mPaint);

            this.mPaint.setColor(COLOR_LINK_BACKGROUND_BOTTOM);
            canvas.drawRect(
                    nodeX,
                    nodeY + deltaNodeY,
                    nodeX + this.size.x,
                    nodeY + 2f * deltaNodeY,
                    mPaint);

            float linkIconX = textOffsetLeft;
            // The icon's top edge sits just below the node's vertical middle.
            float linkIconY = nodeY + deltaNodeY + mLinkBounds.bottom / 2.f;


            // Draw link's icon
            canvas.drawBitmap(M42Constants.LINK_ICON, linkIconX, linkIconY, mPaint);

            // Draw link's url
            this.mPaint.setColor(COLOR_LINK_TEXT);

            linkIconX += M42Constants.LINK_ICON.getWidth();
            linkIconX += (CANVAS_ICON_RIGHT_MARGIN * screenDensity);

            // The URL baseline is the first text baseline moved down by half the node height.
            linkIconY = textOffsetTop + deltaNodeY;

            canvas.drawText(mLinkText, linkIconX, linkIconY, this.mPaint);
        }

        if (mIconSplit != null && mIconSplit.length > 0) {
            float nodeIconX = textOffsetLeft;
            // Icon tops sit 0.8 ICON_SIZE above the text baseline, starting where the text would
            // have started.
            float nodeIconY = textOffsetTop - M42Constants.ICON_SIZE * 0.8f;

            // Moves the text right by the same (count + 1) slots that update added to the width.
            textOffsetLeft += (mIconSplit.length + 1) * M42Constants.ICON_SIZE;

            for (int i = 0; i < mIconSplit.length; i++) {
                String iconName = mIconSplit[i];

                Bitmap bitmap = M42Constants.ICON_MAP_BITMAP.get(iconName);

                // Names missing from the bitmap map are skipped and do not advance x, so the icons
                // that are found stay packed to the left.
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, nodeIconX, nodeIconY, this.mPaint);

                    nodeIconX += M42Constants.ICON_SIZE;
                }
            }
        }

        // Draw connection line (except for root and image nodes)
        if (!model.isImage() && !model.isRoot()) {
            this.mPaintConnectionLine.setColor(nodeColorValue);

            // Nodes with children extend the bottom line by 30 dp, to the left when isAlignLeft is
            // set and to the right otherwise.
            final float collapsePaddingLeft = model.children.isEmpty() ? 0 : 30.0f * mScreenDensity;

            if (isAlignLeft) {
                canvas.drawLine(nodeX - collapsePaddingLeft, nodeY + height, nodeX + width, nodeY + height, mPaintConnectionLine);
            } else {
                canvas.drawLine(nodeX, nodeY + height, nodeX + width + collapsePaddingLeft, nodeY + height, mPaintConnectionLine);
            }
        }


        this.mPaint.setColor(textColor);
        this.mPaint.setAlpha(255);
        // Style flags are combined bitwise, e.g. BOLD (1) | ITALIC (2) gives 3, bold italic.
        int fontAttributes = Typeface.NORMAL;
        if (renderedFont.isBoldFont()) {
            fontAttributes |= Typeface.BOLD;
        }

        if (renderedFont.isItalicFont()) {
            fontAttributes |= Typeface.ITALIC;
        }

        if (renderedFont.isUnderlinedFont()) {
            // Only the first line is underlined: the line sits 6.5 dp below its baseline and spans
            // the longest line's bounds.
            final float areaRangeHeight = 6.5f * screenDensity;

            canvas.drawLine(
                    textOffsetLeft,
                    textOffsetTop + areaRangeHeight,
                    textOffsetLeft + mTextBounds.right,
                    textOffsetTop + areaRangeHeight, this.mPaint);
        }

        this.mPaint.setTypeface(Typeface.defaultFromStyle(fontAttributes));


        // Rows are spaced by the measured height of the longest line.
        for (int i = 0; i < mLineCount; i++) {
            canvas.drawText(mTextMultiline[i], textOffsetLeft, textOffsetTop + (mTextBounds.height() * i), this.mPaint);
        }

        // Draw selection box
        if (model == m42Context.selectedNode) {
            this.mPaint.setColor(COLOR_SELECTION);
            this.mPaint.setAlpha(120);
            this.mPaint.setStrokeWidth(5f);
            this.mPaint.setStyle(Paint.Style.STROKE);

            // SELECTION_MARGIN is 0, so the box matches the node bounds exactly.
            mSelectionRect.set(
                    nodeX - SELECTION_MARGIN,
                    nodeY - SELECTION_MARGIN,
                    nodeX + width + SELECTION_MARGIN,
                    nodeY + height + SELECTION_MARGIN);

            canvas.drawRect(mSelectionRect, mPaint);
            // Only the alpha is restored here; the style and stroke width are reset at the start
            // of the next draw.
            this.mPaint.setAlpha(255);
        }

        // Draw children expand/collapse box
        this.expandCollapseView.draw(canvas);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // The bitmap is only stored; it appears on the next draw.
        this.imageBitmap = bitmap;
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // A failure is only logged; imageBitmap stays null, so draw keeps showing the loading
        // label.
        Log.e(TAG, String.format("Failed to load node %s bitmap from %s", model.toStringShort(), model.attributes.image.src));
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // Do nothing
    }
}
