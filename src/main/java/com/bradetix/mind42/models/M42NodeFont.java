/*
 * Holds a node's font style as the strings stored in JSON: each style flag is "true", "false" or
 * "default", and color is "inherit" or the string setColorValue produces. The boolean getters and
 * setters translate to and from these strings, while the is...Default checks and isColorInherited
 * tell unset values from explicit ones. colorValue is a runtime int excluded from JSON, and
 * setColorValue does not update it.
 */
package com.bradetix.mind42.models;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bradetix.mind42.utils.StringUtils;

public class M42NodeFont {
    public static final String VALUE_DEFAULT = "default";
    public static final String VALUE_INHERIT = "inherit";

    public String color;
    public String bold;
    public String italic;
    public String underlined;

    public String size;

    @JsonIgnore
    public int colorValue;


    public M42NodeFont() {
        reset();
    }

    /**
     * Every flag goes back to default and color to inherit, so no style is explicitly set;
     * colorValue becomes white.
     */
    public void reset() {
        color = VALUE_INHERIT;
        size = VALUE_DEFAULT;
        bold = VALUE_DEFAULT;
        underlined = VALUE_DEFAULT;
        italic = VALUE_DEFAULT;
        colorValue = Color.WHITE;
    }

    @Override
    public String toString() {
        return String.format("color: %s\nsize: %s\nbold: %s\nunderlined: %s\nitalic: %s\n",
                color, size, bold, underlined, italic);
    }

    @JsonIgnore
    public boolean isBoldFont() {
        // Only the exact string "true" counts, so both "false" and "default" read as not bold;
        // isBoldDefault tells those two apart.
        return "true".equals(bold);
    }

    /**
     * Always writes an explicit value; only reset() brings a flag back to default.
     */
    public void setBoldFont(boolean bold) {
        this.bold = bold ? "true" : "false";
    }

    @JsonIgnore
    public boolean isItalicFont() {
        return "true".equals(italic);
    }

    @JsonIgnore
    public void setItalicFont(boolean italic) {
        this.italic = italic ? "true" : "false";
    }

    @JsonIgnore
    public boolean isUnderlinedFont() {
        return "true".equals(underlined);
    }

    @JsonIgnore
    public void setUnderlinedFont(boolean underlined) {
        this.underlined = underlined ? "true" : "false";
    }

    @JsonIgnore
    public void setColorValue(int color) {
        this.color = StringUtils.intColorToHexString(color);
    }

    @JsonIgnore
    public boolean isBoldDefault() {
        return VALUE_DEFAULT.equals(bold);
    }

    @JsonIgnore
    public boolean isItalicDefault() {
        return VALUE_DEFAULT.equals(italic);
    }

    @JsonIgnore
    public boolean isUnderlinedDefault() {
        return VALUE_DEFAULT.equals(underlined);
    }

    @JsonIgnore
    public boolean isColorInherited() {
        return VALUE_INHERIT.equals(color);
    }
}
