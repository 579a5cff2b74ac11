/*
 * Immutable pairing of an icon name with its drawable; toString returns the name, so adapters and
 * logs show it.
 */
package com.bradetix.mind42.view;

import com.joanzapata.android.iconify.IconDrawable;

/**
 * Holds an icon drawable and its name.
 */
public class NodeIconItem {

    public final String text;
    public final IconDrawable iconDrawable;

    public NodeIconItem(String text, IconDrawable iconDrawable) {
        this.text = text;
        this.iconDrawable = iconDrawable;
    }

    @Override
    public String toString() {
        return text;
    }
}
