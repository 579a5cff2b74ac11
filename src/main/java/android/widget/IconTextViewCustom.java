/*
 * TextView counterpart of the icon button: every text it is given passes through
 * Iconify.computeCustomTypeface, and construction hands the view to Iconify outside the layout
 * editor.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.joanzapata.android.iconify.Iconify;

public class IconTextViewCustom extends TextView {

    public IconTextViewCustom(Context context) {
        super(context);
        init();
    }

    public IconTextViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconTextViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if(!isInEditMode()) {
            Iconify.addIconsCustomTypeface(this);
        }
        else {
            setText(getText());
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Text from XML attributes is set from within the TextView constructor, so it is converted
        // here as well.
        super.setText(Iconify.computeCustomTypeface(text), type);
    }
}
