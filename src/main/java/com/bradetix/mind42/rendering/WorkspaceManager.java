/*
 * Draws the mind map's connections and node views through the viewport matrix. It turns
 * single-finger touches into panning, into taps that select nodes, and into deselection.
 * Connections are queued as six floats each (type, from x, from y, to x, to y, color) by
 * addConnection or addRootConnection, and draw replays them on every frame. Each frame first
 * advances any fling held by the viewport scroller, then applies the canvas matrix, draws the
 * queued connections, and draws each node whose view is marked as drawn. Touch handling tracks one
 * active pointer and is skipped while a pinch is in progress.
 */
package com.bradetix.mind42.rendering;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.kernel.RxBus;
import com.bradetix.mind42.kernel.event.MindMapEvent;
import com.bradetix.mind42.models.M42NodeController;
import com.bradetix.mind42.toolbar.ToolbarAction;
import com.bradetix.mind42.utils.Vector2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class WorkspaceManager {
    private static final String TAG = "WorkspaceManager";
    /**
     * Float, so the type can sit in the same float list as the coordinates.
     */
    public static final float CONNECTION_TYPE_ROOT = 0;
    public static final float CONNECTION_TYPE_NODE = 1;
    /**
     * Tap slop: a release this close to the press counts as a tap.
     */
    public static final float SELECTION_VALID_ZONE = 10; // in dp
    /**
     * Pointer whose movement drives panning; it is reset on release.
     */
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Flat list of six values per connection, in the order the add methods append them.
     */
    private ArrayList<Float> mConnections;
    private Path mConnectionPath;
    private Paint mPaint;
    private CornerPathEffect mCornerPathEffect;
    private Vector2 mLastTouchDown;
    private float mSelectionValidZone;
    private MindMapEvent mWorkspaceEvent;
    private RxBus<MindMapEvent> mBusMindmapEvent;


    public WorkspaceManager() {
        mConnections = new ArrayList<>();
        mConnectionPath = new Path();
        mBusMindmapEvent = M42Context.getInstance().busMindmapEvent;
        mWorkspaceEvent = new MindMapEvent(MindMapEvent.EVENT_UNDEFINED);
        mPaint = new Paint();
        mCornerPathEffect = new CornerPathEffect(14);
        mLastTouchDown = new Vector2();
        // Converted to pixels once, using the density the viewport has at construction; 10 dp at
        // density 2 gives 20 pixels.
        mSelectionValidZone = SELECTION_VALID_ZONE * M42Context.getInstance().viewport.screenDensity;
    }

    public void init() {
        M42Context context = M42Context.getInstance();
        // Must run before the render thread calls context.automaticLayout.layout().
        context.automaticLayout = new AutomaticLayout(this);
    }

    /**
     * Empties the connection queue and forgets the last press point.
     */
    public void reset() {
        mConnections.clear();
        mConnectionPath.reset();
        mLastTouchDown.zero();
    }

    public void draw(Canvas canvas) {
        Viewport viewport = M42Context.getInstance().viewport;
        // save and restore keep the matrix set below from lasting past this frame.
        canvas.save();
        canvas.drawColor(Color.WHITE);

        // Update the viewport if necessary
        if (viewport.scroller.computeScrollOffset()) {
            // While a fling runs, its current scroller position is fed to doMove as though a
            // finger had moved there.
            viewport.doMove(viewport.scroller.getCurrX(), viewport.scroller.getCurrY());
        }
        // Replaces the canvas transform with the viewport's pan and zoom, so everything drawn
        // below is in layout coordinates.
        canvas.setMatrix(viewport.canvasMatrix);

        // Draw connections first
        int connectionsSize = mConnections.size();
        // Reads six entries per pass: the five ++i steps plus the loop's i++ advance i by six, so
        // a list of 12 values gives calls at i = 0 and i = 6. The list length must stay a multiple
        // of six.
        for (int i=0; i < connectionsSize; i++) {
            drawConnection(canvas, mConnections.get(i), mConnections.get(++i), mConnections.get(++i), mConnections.get(++i), mConnections.get(++i), mConnections.get(++i));
        }

        // Draw mindmap
        M42Context context = M42Context.getInstance();
        context.lock();

        Iterator<Map.Entry<String, M42NodeController>> it = context.controllers.entrySet().iterator();
        M42NodeController controller;

        while (it.hasNext()) {
            controller = it.next().getValue();
            // Only views flagged as drawn are painted, in the controller map's iteration order.
            if (controller.view.isDrawn) {
                controller.view.draw(canvas);
            }
        }

        context.unlock();
        canvas.restore();
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean wasActionProcessed = false;
        final int action = event.getActionMasked();
        M42Context context = M42Context.getInstance();

        // A pinch owns the gesture; returning false here leaves panning and selection untouched.
        if (context.viewport.isScaling) {
            return wasActionProcessed;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex = event.getActionIndex();
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                // Notify the workspace touch while a text is edited
                if (context.toolbarAction == ToolbarAction.EDIT_TEXT) {
                    mWorkspaceEvent.reset();
                    mWorkspaceEvent.eventType = MindMapEvent.EVENT_TOOLBAR_ACTION_SAVE;
                    mBusMindmapEvent.pubValue(mWorkspaceEvent);
                }

                // Sets the pan origin so the first move does not jump.
                context.viewport.startMove(x, y);
                wasActionProcessed = true;

                // Save the ID of this pointer (for dragging)
                mLastTouchX = x;
                mLastTouchY = y;
                mLastTouchDown.x = x;
                mLastTouchDown.y = y;
                // ACTION_DOWN carries only one pointer, so index 0 is the pressing finger.
                mActivePointerId = event.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                context.viewport.doMove(x, y);
                wasActionProcessed = true;

                // Remember this touch position for the next move event
                mLastTouchX = x;
                mLastTouchY = y;

                break;
            }

            case MotionEvent.ACTION_UP: {
                boolean shouldResetSelection = true;
                final float x = event.getX();
                final float y = event.getY();

                // A release beyond the slop on either axis counts as a drag and keeps the
                // selection. With a 20-pixel zone, a press at (100,100) and a release at (115,104)
                // is a tap, while a release at (125,100) is a drag.
                if (Math.abs(x - mLastTouchDown.x) > mSelectionValidZone || Math.abs(y - mLastTouchDown.y) > mSelectionValidZone) {
                    shouldResetSelection = false;
                }

                M42NodeController controller = null, selectedController = null;
                Iterator<Map.Entry<String, M42NodeController>> it = context.controllers.entrySet().iterator();
                // Offers the tap to each controller until one claims it; that controller becomes
                // the selected one.
                while (shouldResetSelection && !wasActionProcessed && it.hasNext()) {
                    controller = it.next().getValue();
                    wasActionProcessed = controller.onTouchEvent(event);
                    if (wasActionProcessed) {
                        selectedController = controller;
                    }
                }

                // Reset the selection if we didn't touch a node
                if (!wasActionProcessed && shouldResetSelection) {
                    // No node took the tap, so the selection is cleared under the context lock.
                    context.lock();
                    context.setNodeSelected(null);
                    context.unlock();
                } else if (shouldResetSelection) {
                    // Deselect every other controller; after a drag the selection is kept
                    it = context.controllers.entrySet().iterator();
                    while (it.hasNext()) {
                        controller = it.next().getValue();
                        if (controller != selectedController) {
                            controller.isSelected = false;
                        }
                    }
                }

                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex);

                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = event.getX(newPointerIndex);
                    mLastTouchY = event.getY(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                    context.viewport.startMove(mLastTouchX, mLastTouchY);
                } else {
                    // Another finger went up and the active pointer's index may have changed, so
                    // its position is read again and the pan origin is reset.
                    final int activePointerIndex = event.findPointerIndex(mActivePointerId);
                    mLastTouchX = event.getX(activePointerIndex);
                    mLastTouchY = event.getY(activePointerIndex);
                    context.viewport.startMove(mLastTouchX, mLastTouchY);
                }
                break;
            }
        }

        return wasActionProcessed;
    }

    /**
     * Draws an elbow connector: horizontal to the midpoint x, vertical to the target y, then
     * horizontal to just past the target. From (0,0) to (100,50) at density 2 the points are
     * (50,0), (50,50) and (112,50). The 6 dp tail flips sign when the line runs leftward, so it
     * extends past the target in the direction of travel.
     */
    public void drawConnection(Canvas canvas, float type, float fromX, float fromY, float toX, float toY, Float connectionColor) {
        mConnectionPath.moveTo(fromX, fromY);
        float xTail = 6 * M42Context.getInstance().viewport.screenDensity;

        if (fromX > toX) {
            xTail *= -1;
        }

        float middleX = (fromX + ((toX - fromX) / 2f));
        mConnectionPath.lineTo(middleX, fromY);
        mConnectionPath.lineTo(middleX, toY);

        mConnectionPath.lineTo(toX + xTail, toY);
        mPaint.setColor(connectionColor.intValue());
        // Forces full opacity, whatever alpha the color value held.
        mPaint.setAlpha(0xFF);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStrokeWidth(5);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Rounds the bends with a radius of 14.
        mPaint.setPathEffect(mCornerPathEffect);

        canvas.drawPath(mConnectionPath, mPaint);
        // The path and paint are shared between calls, so the path is emptied and the effect
        // removed after each draw.
        mConnectionPath.reset();
        mPaint.setPathEffect(null);
    }

    /**
     * Queues a node connection; nothing is drawn until the next draw call.
     */
    public void addConnection(float fromX, float fromY, float toX, float toY, float connectionColor) {
        mConnections.add(CONNECTION_TYPE_NODE);
        mConnections.add(fromX);
        mConnections.add(fromY);
        mConnections.add(toX);
        mConnections.add(toY);
        mConnections.add(connectionColor);
    }

    /**
     * Same layout as addConnection, tagged with the root type.
     */
    public void addRootConnection(float fromX, float fromY, float toX, float toY, float connectionColor) {
        mConnections.add(CONNECTION_TYPE_ROOT);
        mConnections.add(fromX);
        mConnections.add(fromY);
        mConnections.add(toX);
        mConnections.add(toY);
        mConnections.add(connectionColor);
    }
}
