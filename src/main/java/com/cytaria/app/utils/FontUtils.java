package com.cytaria.app.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

/**
 * Class for applying font to elements
 */
public class FontUtils {

    /**
     * Apply the font to the whole text
     *
     * @param context The current context
     * @param text The text to apply font on
     * @return A new Spannable with the font
     */
    public static SpannableString applyFont(final Context context, final String text) {
        final SpannableString spannableString = new SpannableString(text);
        final FontSpan font = new FontSpan(context, "Maven Pro Bold");
        // The span covers the whole text, and EXCLUSIVE_EXCLUSIVE means text later inserted at
        // either end does not take the font.
        spannableString.setSpan(font, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

}
