/*
 * Holds the views of one comment row together with its raw HTML message and rid.
 * CommentTreeAdapter.bindView fills it and sets it as the tag of both the row and its author area.
 */
package com.cytaria.app.adapters;

import android.view.View;
import android.widget.ImageView;

import com.cytaria.app.ui.fonts.RobotoTextView;

public class CommentViewHolder {
	public String message;

	public View top;
	public View authorInfos;
	public ImageView authorAvatar;
	public RobotoTextView authorName;
	public RobotoTextView date;
	public RobotoTextView messageText;
	public int rid;
	
	final CommentTreeAdapter adapter;
	
	public CommentViewHolder(CommentTreeAdapter adapter) {
		this.adapter = adapter;
	}
}
