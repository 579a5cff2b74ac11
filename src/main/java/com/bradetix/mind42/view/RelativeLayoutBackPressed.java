/*
 * RelativeLayout that hands the back key to an OnBackPressedListener before the input method sees
 * it, so the listener can react while a soft keyboard is showing. Other keys, and every key while
 * no listener is set, follow normal dispatch.
 */
package com.bradetix.mind42.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class RelativeLayoutBackPressed extends RelativeLayout {
    public interface OnBackPressedListener {
        public boolean onBackPressed();
    }

    private OnBackPressedListener mOnBackPressedListener;

    public RelativeLayoutBackPressed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RelativeLayoutBackPressed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutBackPressed(Context context) {
        super(context);
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        mOnBackPressedListener = listener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        if (mOnBackPressedListener != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            KeyEvent.DispatcherState state = getKeyDispatcherState();

            if (state != null) {
                // The first down press starts tracking and is consumed; the up event counts as a
                // back press only when it was tracked and not canceled.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    state.startTracking(event, this);
                    return true;

                } else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()
                        && state.isTracking(event)) {
                    // The listener's result alone decides whether the event is consumed; the
                    // default handling is skipped here.
                    return mOnBackPressedListener.onBackPressed();
                }
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }
}
