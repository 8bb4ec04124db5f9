package com.cytaria.app.utils;

import android.net.Uri;

/**
 * Helpers for uris
 */
public class UriUtils {

    /**
     * Create a new Uri with proper scheme and authority
     *
     * @param authority The content authority
     * @return The content Uri
     */
    public static Uri contentUri (final String authority) {
        return Uri.parse("content://" + authority);
    }
    
}
