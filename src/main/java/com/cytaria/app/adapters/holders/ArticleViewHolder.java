/*
 * Kept as an article row's view tag; ThumbnailLoader reads the row's thumbnail view from it.
 */
package com.cytaria.app.adapters.holders;

import com.cytaria.app.ui.fonts.RobotoTextView;

import uk.co.senab.bitmapcache.CacheableImageView;

public class ArticleViewHolder {
    public RobotoTextView title;
    public RobotoTextView subtitle;
    public RobotoTextView excerpt;
    public RobotoTextView date;

    public int id;

    public CacheableImageView thumbnail;
}
