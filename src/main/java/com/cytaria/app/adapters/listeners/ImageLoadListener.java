package com.cytaria.app.adapters.listeners;

import com.cytaria.app.adapters.CommentViewHolder;

/**
 * Callback for a loaded CommentViewHolder and for a chosen URL.
 */
public interface ImageLoadListener {
	public void onDataLoaded(CommentViewHolder data);
	public void onUrlSelected(String url);
}
