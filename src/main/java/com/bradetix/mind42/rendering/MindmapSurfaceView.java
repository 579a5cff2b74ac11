/*
 * Ties a MindmapRenderThread's life to the surface's. surfaceCreated starts a new thread on the
 * holder, surfaceChanged passes the size on, and surfaceDestroyed stops the thread and waits for
 * it. Touches go to the thread while one exists. A new thread is made for every surface because a
 * Thread can be started only once.
 */
package com.bradetix.mind42.rendering;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the mind map: a MindmapRenderThread draws on the surface while it lives, and gets the
 * view's touches and the surface's size, which surfaceChanged reports after every creation.
 */
public class MindmapSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private MindmapRenderThread mRenderThread;

    public MindmapSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers this view for the holder's callbacks; without this no render thread would ever
        // start.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mRenderThread = new MindmapRenderThread(getContext(), holder);
        mRenderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Size changes that come while no thread lives are dropped.
        if (mRenderThread != null) {
            mRenderThread.onSizeChanged(width, height);
        }
    }

    /**
     * Waits for the thread to end, so nothing draws on a surface that is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mRenderThread == null) {
            return;
        }
        mRenderThread.setRunning(false);
        boolean retry = true;
        // join can be interrupted before the thread has ended, so the loop joins again until it
        // returns normally. The interrupt itself is not kept.
        while (retry) {
            try {
                mRenderThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // Try again
            }
        }
        mRenderThread = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a thread, the plain View handling applies.
        return mRenderThread != null ? mRenderThread.onTouchEvent(event) : super.onTouchEvent(event);
    }
}
