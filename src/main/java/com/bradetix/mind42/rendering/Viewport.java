/*
 * Keeps the pan and zoom state of the mind map on screen, chiefly the canvas matrix the renderer
 * applies each frame. Drags and flings call startMove and then doMove to shift it. Centering
 * computes a delta that is either applied at once or spread over a 300 ms animation. The animation
 * runs only on the main thread and reports its end or cancel to a single listener.
 */
package com.bradetix.mind42.rendering;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.os.Looper;
import android.util.Log;
import android.widget.OverScroller;

import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.M42NodeController;
import com.bradetix.mind42.models.M42NodeView;
import com.bradetix.mind42.utils.M42NodeUtils;
import com.bradetix.mind42.utils.Vector2;

/**
 * The viewport where mindmap is rendered
 */
public class Viewport implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
    private static final int ANIMATION_CENTERING_DURATION = 300; // ms
    private static final float DEFAULT_SCALE_FACTOR = 1.0f;
    /**
     * Static scratch pair for mapping a node position through the matrix; each call to
     * centerOnNode overwrites it.
     */
    private static final float[] sWorkingSrc = new float[2];

    public float scaleFactor;
    public Vector2 screenSize;  // Visible size of screen
    public Vector2 position;
    public Vector2 size;
    public Vector2 scalePivotPoint;
    public boolean isScaling;
    public boolean isFlinging;
    public float screenDensity;
    public OverScroller scroller;
    public Matrix canvasMatrix;
    /**
     * Bounds of the scrollable area, read by the fling code.
     */
    public Vector2 positionMin, positionMax;

    private ValueAnimator mAnimator;
    private M42AnimationListener mCurrentAnimationListener;
    /**
     * Translation the running animation has already applied, so each frame adds only the
     * remainder.
     */
    private Vector2 mAnimationTranslateDone;
    private Vector2 mLastStartMovePosition;
    /**
     * Last computed offset, shared by doMove and the centering code.
     */
    private Vector2 mDeltaVector;

    public interface  M42AnimationListener {
        int STATUS_FINISHED = 0;
        int STATUS_CANCEL = 1;
        void onAnimationFinished(int status);
    }

    public Viewport() {
        mAnimationTranslateDone = new Vector2();
        this.screenSize = new Vector2();
        this.position = new Vector2();
        this.size = new Vector2();
        this.scalePivotPoint = new Vector2();
        this.mLastStartMovePosition = new Vector2();
        this.mDeltaVector = new Vector2();
        this.canvasMatrix = new Matrix();
        this.positionMin = new Vector2();
        this.positionMax = new Vector2();
    }

    public void reset() {
        this.scaleFactor = DEFAULT_SCALE_FACTOR;
        this.screenSize.zero();
        this.position.zero();
        this.size.zero();
        this.scalePivotPoint.zero();
        this.mLastStartMovePosition.zero();
        this.mDeltaVector.zero();
        this.isScaling = false;
        this.isFlinging = false;
        this.screenDensity = 1.0f;
        this.canvasMatrix.reset();
        this.positionMin.zero();
        this.positionMax.zero();

        // Cancelling fires onAnimationCancel, so a pending listener receives STATUS_CANCEL.
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
    }

    public void startMove(float x, float y) {
        mLastStartMovePosition.set(x, y);
    }

    /**
     * Pans by the motion since the last point. With the last point at (100,100) and a move to
     * (130,90), the delta is (-30,10), so position and matrix both shift by (30,-10) and the
     * content follows the finger. The new point becomes the base for the next call.
     */
    public void doMove(float x, float y) {
        mDeltaVector.set(mLastStartMovePosition);
        mDeltaVector.substract(x, y);
        position.substract(mDeltaVector);
        mLastStartMovePosition.set(x, y);

        canvasMatrix.postTranslate(-mDeltaVector.x, -mDeltaVector.y);
    }

    public void centerOnNode(M42Node node, boolean animOn, M42AnimationListener listener) {
        centerOnNode(node, 0, 0, animOn, listener);
    }

    public void centerOnNode(M42Node node, float xOffset, float yOffset, boolean animOn, M42AnimationListener listener) {
        M42NodeController controller = M42NodeUtils.getControllerForNode(node);
        M42NodeView view = controller.view;
        sWorkingSrc[0] = view.position.x;
        sWorkingSrc[1] = view.position.y;
        // Turns the node's layout position into screen coordinates under the current pan and zoom.
        canvasMatrix.mapPoints(sWorkingSrc);
        // Half the node size is added so that the node's center, not its corner, lands at the
        // screen center. yOffset is subtracted, so it acts opposite in sign to xOffset.
        centerOnPosition(sWorkingSrc[0], sWorkingSrc[1], view.size.x / 2f + xOffset, view.size.y / 2f - yOffset, animOn, listener);

        Log.i("Viewport", String.format("Centering on node %s with an offset of %s", node.toStringShort(), mDeltaVector));
    }

    public void centerOnPosition(float x, float y, float xOffset, float yOffset, boolean animOn, M42AnimationListener listener) {
        // Offset from the screen center. On a 1000 by 2000 screen, a node at (300,900) sized 200
        // by 100 gives (-100,-50), and translating by (100,50) puts its center at (500,1000).
        mDeltaVector.x = x - screenSize.x / 2f + xOffset;
        mDeltaVector.y = y - screenSize.y / 2f + yOffset;

        if (!animOn) {
            canvasMatrix.postTranslate(-mDeltaVector.x, -mDeltaVector.y);
        } else {
            // Animation is tied to the main thread; any other caller gets an
            // IllegalStateException.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                throw new IllegalStateException("Trying to animate while not in main thread");
            }

            mAnimationTranslateDone.zero();
            // The old animation is cancelled before its listener is replaced, so the previous
            // caller receives STATUS_CANCEL.
            if (mAnimator != null && mAnimator.isRunning()) {
                mAnimator.cancel();
            }

            // Values from 0 to 100 act as a percentage of the delta.
            mAnimator = ValueAnimator.ofInt(0, 100).setDuration(ANIMATION_CENTERING_DURATION);
            mAnimator.addUpdateListener(this);
            mAnimator.addListener(this);
            mCurrentAnimationListener = listener;
            mAnimator.start();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int pos = (Integer) animation.getAnimatedValue();
        // Moves to the target fraction minus what is already done, so skipped frames lose no
        // distance. With a delta of 200, values of 40 then 100 translate by 80 then 120.
        float translateX = (mDeltaVector.x / 100.f) * pos - mAnimationTranslateDone.x;
        float translateY = (mDeltaVector.y / 100.f) * pos - mAnimationTranslateDone.y;
        mAnimationTranslateDone.add(translateX, translateY);

        canvasMatrix.postTranslate(-translateX, -translateY);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (mCurrentAnimationListener != null) {
            mCurrentAnimationListener.onAnimationFinished(M42AnimationListener.STATUS_FINISHED);
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        if (mCurrentAnimationListener != null) {
            mCurrentAnimationListener.onAnimationFinished(M42AnimationListener.STATUS_CANCEL);
            // The end callback that follows a cancel has no one left to tell.
            mCurrentAnimationListener = null;
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
