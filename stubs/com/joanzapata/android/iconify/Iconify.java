/*
 * Stand-in for the Iconify icon-font library as this app calls it: the served android-iconify
 * lacks its custom-typeface members. Icons are characters drawn in a typeface: the IconValue
 * constants are plain Unicode symbols in the default typeface, and custom glyphs ("nm-link") are
 * the characters registered with setCustomTypeface, drawn in that typeface.
 */
package com.joanzapata.android.iconify;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Iconify {

    private static final Pattern ICON_TOKEN = Pattern.compile("\\{([a-z0-9_-]+)\\}");

    private static final Map<String, Character> sCustomGlyphs = new HashMap<>();

    private static Typeface sCustomTypeface = Typeface.DEFAULT;

    public enum IconValue {
        /**
         * Some constants share one character here (fa_comment with fa_envelope_o, fa_key with
         * fa_lock, fa_book with fa_th_list), so each pair draws alike, while the library's Font
         * Awesome glyphs for them differ.
         */
        fa_bell('\u2407'), fa_bold('B'), fa_bolt('\u26A1'), fa_book('\u2637'), fa_bug('\u2623'),
        fa_check('\u2714'), fa_clipboard('\u2398'), fa_clock_o('\u231A'), fa_comment('\u2709'),
        fa_envelope_o('\u2709'), fa_eur('\u20AC'), fa_exclamation_triangle('\u26A0'),
        fa_flag('\u2691'), fa_frown_o('\u2639'), fa_heart('\u2665'), fa_info('i'),
        fa_info_circle('\u2139'), fa_italic('I'), fa_key('\u26BF'), fa_lightbulb_o('\u2600'),
        fa_lock('\u26BF'), fa_money('\u00A4'), fa_paste('\u2398'), fa_pencil_square_o('\u270E'),
        fa_phone('\u260E'), fa_picture_o('\u25A3'), fa_plus('+'), fa_question_circle('?'),
        fa_refresh('\u21BB'), fa_scissors('\u2702'), fa_shield('\u26E8'), fa_shopping_cart('\u26DF'),
        fa_sliders('\u2630'), fa_smile_o('\u263A'), fa_star('\u2605'), fa_star_o('\u2606'),
        fa_tag('\u2302'), fa_th_large('\u229E'), fa_th_list('\u2637'), fa_thumbs_down('\u261F'),
        fa_thumbs_up('\u261D'), fa_trash_o('\u2716'), fa_trophy('\u2655'), fa_underline('U'),
        fa_usd('$'), fa_user('\u263B');

        final char character;

        IconValue(char character) {
            this.character = character;
        }
    }

    /**
     * Registers the typeface of the custom glyphs, whose names start with prefix.
     */
    public static void setCustomTypeface(Context context, Typeface typeface, String prefix, Map<String, Character> glyphs) {
        sCustomTypeface = typeface;
        for (Map.Entry<String, Character> glyph : glyphs.entrySet()) {
            if (glyph.getKey().startsWith(prefix)) {
                sCustomGlyphs.put(glyph.getKey(), glyph.getValue());
            }
        }
    }

    public static void addIconsCustomTypeface(TextView textView) {
        textView.setTypeface(sCustomTypeface);
        textView.setText(textView.getText());
    }

    /**
     * Replaces each {name} of a custom glyph ("{nm-check}") or an IconValue ("{fa-star}") by its
     * character; other text is kept.
     */
    public static CharSequence computeCustomTypeface(CharSequence text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = ICON_TOKEN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            Character glyph = glyph(matcher.group(1));
            String replacement = glyph == null ? matcher.group() : String.valueOf(glyph);
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    static Typeface customTypeface() {
        return sCustomTypeface;
    }

    static Character glyph(String name) {
        Character glyph = sCustomGlyphs.get(name);
        if (glyph == null) {
            try {
                glyph = IconValue.valueOf(name.replace('-', '_')).character;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return glyph;
    }
}
