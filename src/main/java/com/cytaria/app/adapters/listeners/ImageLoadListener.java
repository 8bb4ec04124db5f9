package com.cytaria.app.adapters.listeners;

import com.cytaria.app.adapters.CommentViewHolder;

/**
 * Callback for the comment popup's choices: reply to a comment, or list the links in its message.
 */
public interface ImageLoadListener {
	public void onReplySelected(CommentViewHolder holder);
	public void onLinksSelected(String message);
}
