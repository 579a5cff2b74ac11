/*
 * A toolbar item that toggles a panel on the shared map overlay: doAction shows or hides it, and
 * cancelAction always hides it. Showing wraps the subclass's displayContent view in a FrameLayout
 * placeholder, adds it to the overlay, and fades it in while sliding it up by its height. Hiding
 * fades it out and slides it down. The hide's end callback detaches the placeholder and drops it,
 * so the next show builds a fresh one. The item's background follows the panel state through
 * updateBackgroundColor.
 */
package com.bradetix.mind42.toolbar;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.view.ToolbarPanelLayoutParams;

public abstract class ToolbarItemPanel extends ToolbarItem {

	protected String mTag;
	protected View mContentView;
	private ViewGroup mPanelPlaceholder;
    private ViewPropertyAnimator mHideAnimation;
    private boolean mIsPanelVisible;

    @Override
    public void doAction() {
        if (!mIsPanelVisible) {
            displayPanel();
        }
        else {
            hidePanel();
        }
    }

    @Override
    public void cancelAction() {
        hidePanel();
    }

    public abstract View displayContent();

    private void displayPanel() {
        M42Context map = M42Context.getInstance();
        RelativeLayout mapOverlay = map.overlayView;
        Context context = map.getContext();

        // A hide still running ends now, so its end callback detaches the old placeholder before
        // a new one is built.
        if (mHideAnimation != null) {
            mHideAnimation.cancel();
        }

        // displayContent is called on every show, but its result only enters a placeholder built
        // below. This field is also the view the hide callback later removes.
        mContentView = displayContent();

        if (mPanelPlaceholder == null) {
            mPanelPlaceholder = new FrameLayout(context);
            mPanelPlaceholder.setLayoutParams(new ToolbarPanelLayoutParams(context));
            mPanelPlaceholder.addView(mContentView);
            mPanelPlaceholder.setAlpha(0);
        }

        mapOverlay.addView(mPanelPlaceholder);
        // translationYBy is relative, so the hide's downward move by the same height brings the
        // placeholder back to its starting offset.
        mPanelPlaceholder.animate().setDuration(M42Constants.PANEL_ANIMATION_DURATION).alpha(1.f).translationYBy(-mPanelPlaceholder.getHeight());

        mIsPanelVisible = true;
        updateBackgroundColor(true);
    }

    /**
     * With no placeholder, only the background and the flag are reset, so cancelling a panel that
     * was never opened runs no animation.
     */
    private void hidePanel() {
        updateBackgroundColor(false);
        mIsPanelVisible = false;

        if (mPanelPlaceholder != null) {
            mHideAnimation = mPanelPlaceholder.animate().setDuration(M42Constants.PANEL_ANIMATION_DURATION).alpha(0).translationYBy(mPanelPlaceholder.getHeight());
            mHideAnimation.setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Remove the placeholder from its parent view
                    M42Context map = M42Context.getInstance();
                    RelativeLayout mapOverlay = map.overlayView;
                    if (mapOverlay != null) {
                        mapOverlay.removeView(mPanelPlaceholder);
                    }

                    // Remove the content view from the placeholder and set the placeholder to null
                    mPanelPlaceholder.removeView(mContentView);
                    mPanelPlaceholder = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
        }
    }
}
