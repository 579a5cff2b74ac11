/*
 * Stand-in for the Iconify icon-font library as this app calls it: a TextView whose text may hold
 * icons written as {name}.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.joanzapata.android.iconify.Iconify;

public class IconTextView extends TextView {

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Iconify.addIconsCustomTypeface(this);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(Iconify.computeCustomTypeface(text), type);
    }
}
