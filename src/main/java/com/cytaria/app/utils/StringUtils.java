/*
 * Replaces only the last regex match, so replaceLast("a-b-c", "-", "+") gives a-b+c; (?s) lets the
 * lookahead scan across newlines.
 */
package com.cytaria.app.utils;

/**
 * String helpers
 */
public class StringUtils {
    
    public static String replaceLast(final String text, final String regex, final String replacement) {
        return text.replaceFirst("(?s)"+regex+"(?!.*?"+regex+")", replacement);
    }

}
