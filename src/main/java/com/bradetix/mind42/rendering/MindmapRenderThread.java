/*
 * Runs the drawing loop for the mind map on a surface and feeds touch input into the shared
 * viewport. run() first paints blank white frames until the shared context holds a mind map. It
 * then lays the map out once, centers the root node, and redraws through WorkspaceManager until
 * setRunning(false) clears the flag. Touch events arrive on another thread and pass through the
 * pinch and fling detectors and then WorkspaceManager, all under the context lock, so they change
 * the same viewport matrix and scroller that each frame reads.
 */
package com.bradetix.mind42.rendering;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.widget.OverScroller;

import com.bradetix.mind42.kernel.M42Context;

public class MindmapRenderThread extends Thread {
    private static final String TAG = "MindmapRenderThread";
    private Context mContext;
    /**
     * Volatile so that setRunning(false), called from another thread, is seen by both loops in
     * run().
     */
    private volatile boolean mIsRunning;
    private SurfaceHolder mSurfaceHolder;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private WorkspaceManager mWorkspaceManager;
    /**
     * Scratch rectangles for flings: the first holds the viewport bounds when the fling happens,
     * the second a copy taken as the scroller starts.
     */
    private RectF mCurrentViewport, mScrollerStartViewport;

    public MindmapRenderThread(Context context, SurfaceHolder surfaceHolder) {
        this.mContext = context;
        this.mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.mGestureDetector = new GestureDetector(context, new GestureListener());

        this.mSurfaceHolder = surfaceHolder;
        this.mCurrentViewport = new RectF();
        this.mScrollerStartViewport = new RectF();
        this.mWorkspaceManager = new WorkspaceManager();
        // Installs the automatic layout in the shared context; run() calls it once the mind map
        // appears.
        this.mWorkspaceManager.init();

        this.mIsRunning = false;
    }

    @Override
    public void run() {
        mIsRunning = true;
        M42Context context = M42Context.getInstance();
        boolean isMindmapReady = false;


        // Waits for a mind map, checking every 200 ms, and draws plain white frames meanwhile so
        // the surface is not left blank. An interrupt only prints the trace, and the wait goes on.
        while (mIsRunning && !isMindmapReady) {
            Canvas canvas = mSurfaceHolder.lockCanvas();
            if (canvas != null) {
                synchronized (mSurfaceHolder) {
                    canvas.drawColor(Color.WHITE);
                }
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }

            context.lock();
            isMindmapReady = context.mindmap != null;
            context.unlock();

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached with no mind map only when the thread was stopped before one appeared.
        if (context.mindmap == null) {
            Log.e(TAG, "Undefined mindmap, aborting rendering thread");
        } else {
            // The scroller is created here, and draw() polls it every frame, so the render loop
            // must not start before this point.
            context.viewport.scroller = new OverScroller(mContext);

            // Automatic layout pass
            context.lock();
            context.automaticLayout.layout();
            // Centers without animation, because the animated path throws when it is not on the
            // main thread, and this thread is not.
            context.viewport.centerOnNode(context.rootController.model, false, null);
            context.unlock();

            // Redraws back to back without sleeping. WorkspaceManager.draw takes the context lock
            // again inside, so the lock must let the same thread enter twice.
            while (mIsRunning) {
                Canvas canvas = mSurfaceHolder.lockCanvas();
                if (canvas != null) {
                    synchronized (mSurfaceHolder) {
                        context.lock();
                        mWorkspaceManager.draw(canvas);
                        context.unlock();
                    }
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * The scale detector runs first so viewport.isScaling is already set when WorkspaceManager
     * checks it; the gesture detector then sees flings. All run under the context lock, and the
     * method always returns true.
     */
    public boolean onTouchEvent(MotionEvent event) {
        M42Context context = M42Context.getInstance();
        context.lock();
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        mWorkspaceManager.onTouchEvent(event);
        context.unlock();

        return true;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void setRunning(boolean isRunning) {
        this.mIsRunning = isRunning;
    }

    /**
     * Records the screen size. If the content size is smaller than the screen on either axis, both
     * axes are replaced: a size of 800 by 2000 on a 1080 by 1920 screen becomes 1080 by 1920,
     * which shrinks the height too.
     */
    public void onSizeChanged(int w, int h) {
        Viewport viewport = M42Context.getInstance().viewport;
        viewport.screenSize.set(w, h);
        if (viewport.size.x < w || viewport.size.y < h) {
            viewport.size.set(viewport.screenSize);
        }
    }

    /**
     * Turns a pinch into a change of the canvas matrix that zooms around the fingers' focus and
     * also pans by how far that focus moved since the last event.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        Matrix transformationMatrix = new Matrix();
        float lastFocusX, lastFocusY, currentFocusX, currentFocusY, dx, dy;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // WorkspaceManager ignores touches while this flag is set, so a pinch does not also
            // drag.
            M42Context.getInstance().viewport.isScaling = true;

            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();

            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Viewport viewport = M42Context.getInstance().viewport;
            // Keeps the total zoom as a running product; steps of 1.1 then 0.9 give 0.99.
            viewport.scaleFactor *= detector.getScaleFactor();
            viewport.scalePivotPoint.x = detector.getFocusX();
            viewport.scalePivotPoint.y = detector.getFocusY();

            transformationMatrix.reset();
            currentFocusX = detector.getFocusX();
            currentFocusY = detector.getFocusY();

            // Scale relative to the current focus
            transformationMatrix.postTranslate(-currentFocusX, -currentFocusY);
            transformationMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor());

            // Then also translate by the delta (current focus - last focus)
            dx = currentFocusX - lastFocusX;
            dy = currentFocusY - lastFocusY;
            // With a factor of 1 and the focus moving from (100,100) to (110,100), the matrix
            // translates by (-110,-100) and then by (120,100). The content therefore shifts 10
            // pixels right and follows the fingers.
            transformationMatrix.postTranslate(currentFocusX + dx, currentFocusY + dy);

            // postConcat applies this step after everything already in the matrix, which puts it
            // in screen coordinates.
            viewport.canvasMatrix.postConcat(transformationMatrix);

            // Storing the focus makes the next onScale pan only by that event's own movement.
            lastFocusX = currentFocusX;
            lastFocusY = currentFocusY;

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            M42Context.getInstance().viewport.isScaling = false;
            super.onScaleEnd(detector);
        }
    }

    /**
     * Starts an inertial scroll on the shared scroller; WorkspaceManager.draw polls it each frame
     * and passes its position to viewport.doMove.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Viewport v = M42Context.getInstance().viewport;
            mCurrentViewport.set(v.positionMin.x, v.positionMin.y, v.positionMax.x, v.positionMax.y);
            // Sets the move origin to the finger's last point, so doMove measures later scroller
            // positions against it.
            v.startMove(e2.getX(), e2.getY());
            fling((int) velocityX, (int) velocityY);
            return true;
        }

        /**
         * Maps the viewport bounds to scroller pixels. startX is how far the left edge lies across
         * the positionMin.x to positionMax.x range, scaled to size.x. startY is measured downward
         * from positionMax.y in the same way. Both are truncated to int.
         */
        public void fling(int velocityX, int velocityY) {
            Viewport v = M42Context.getInstance().viewport;
            mScrollerStartViewport.set(mCurrentViewport);
            int startX = (int) (v.size.x * (mScrollerStartViewport.left - v.positionMin.x) / (v.positionMax.x - v.positionMin.x));
            int startY = (int) (v.size.y * (v.positionMax.y - mScrollerStartViewport.bottom) / (v.positionMax.y - v.positionMin.y));

            // Stops any fling still running, so the new one starts from startX and startY.
            v.scroller.forceFinished(true);
            // The scroll range runs from 0 to content size minus screen size on each axis, and
            // overscroll of half the screen is allowed past either end.
            v.scroller.fling(
                    startX,
                    startY,
                    velocityX,
                    velocityY,
                    0,
                    (int) (v.size.x - v.screenSize.x),
                    0,
                    (int) (v.size.y - v.screenSize.y),
                    (int) (v.screenSize.x / 2),
                    (int) (v.screenSize.y / 2));
        }
    }
}
