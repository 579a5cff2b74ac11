/*
 * Draws the expand/collapse toggle of a mind map node as a filled circle with a white horizontal
 * bar, plus a vertical bar turning it into '+' while the node's controller is collapsed. Root and
 * leaf nodes get no toggle. position is the icon's top-left corner, set elsewhere and returned to
 * the origin by reset; size is fixed at construction from the icon size constant times the
 * viewport's screen density.
 */
package com.bradetix.mind42.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.models.M42NodeController;
import com.bradetix.mind42.utils.Vector2;

public class ExpandCollapseView {
    public Vector2 position;
    public Vector2 size;
    public M42NodeController controller;
    /**
     * Circle fill color, parsed once from the hex string constant.
     */
    public static final int COLOR_BACKGROUND = Color.parseColor(M42Constants.COLOR_EXPAND_COLLAPSE_BACKGROUND);
    private Paint mPaint;

    public ExpandCollapseView(M42NodeController controllerParam) {
        controller = controllerParam;
        position = new Vector2();
        final float density = M42Context.getInstance().viewport.screenDensity;
        size = new Vector2(M42Constants.EXPAND_COLLAPSE_ICON_SIZE * density);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    public void reset() {
        position.zero();
    }

    public void draw(Canvas canvas) {

        if (!controller.model.isRoot() && !controller.model.isLeaf()) {
            final float screenDensity = M42Context.getInstance().viewport.screenDensity;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(COLOR_BACKGROUND);
            final float centerX = size.x / 2;
            final float centerY = size.y / 2;
            // The radius is half the width and the center sits one radius from the top-left corner
            // on both axes, so the circle fills the box when the box is square.
            final float radius = centerX;
            final float x = position.x + radius;
            final float y = position.y + radius;
            canvas.drawCircle(x, y, radius, mPaint);

            // The horizontal line of the '+'
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setColor(Color.WHITE);
            mPaint.setStrokeWidth(5 * screenDensity);
            // Both bars stop 5 dp short of the edges: a 20 px icon at density 1 gets a horizontal
            // bar from x + 5 to x + 15 at mid-height.
            float horizontalStrokeMargin = 5 * screenDensity;
            canvas.drawLine(position.x +
                             horizontalStrokeMargin, position.y +
                             centerY, position.x +
                             size.x -
                             horizontalStrokeMargin, position.y +
                             centerY, mPaint);

            // The vertical line of the '+'
            if (controller.isCollapsed) {
                // Only collapsed nodes get this vertical stroke, which turns the minus into a
                // plus.
                float verticalStrokeMargin = 5 * screenDensity;
                canvas.drawLine(position.x + centerX, position.y +
                                verticalStrokeMargin, position.x +
                                centerX, position.y +
                                size.y -
                                verticalStrokeMargin, mPaint);
            }
        }
    }
}
