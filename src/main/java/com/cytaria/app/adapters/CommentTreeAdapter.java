/*
 * Tree adapter that renders Comment nodes as rows showing avatar, author, relative date and HTML
 * message text. Clicking a row's author area records that row's holder and toggles a two-entry
 * popup anchored to it. Choosing an entry forwards either the recorded holder as a reply or the
 * recorded message for links to the ImageLoadListener. The selection fields are shared state that
 * onClick writes and onItemClick reads.
 */
package com.cytaria.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cytaria.app.R;
import com.cytaria.app.adapters.listeners.ImageLoadListener;
import com.cytaria.app.database.Comment;
import com.cytaria.app.ui.fonts.RobotoTextView;
import com.cytaria.app.ui.treeview.TreeAdapter;
import com.cytaria.app.ui.treeview.TreeNode;
import com.cytaria.app.ui.treeview.TreeViewAdapter;

public class CommentTreeAdapter extends TreeViewAdapter<Comment> implements OnClickListener, OnItemClickListener {
	private String label;
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	private ImageLoadListener replyListener;
	
	private IcsListPopupWindow popupMenu;
	/**
	 * Set by the latest author click and kept afterwards, so a menu choice always refers to the
	 * last clicked row.
	 */
	private String selectedMessage = null;
	private CommentViewHolder selectedHolder = null;
	
	public CommentTreeAdapter(Context context, TreeAdapter<Comment> adapter, int currentPosition, String label, ImageLoadListener replyListener) {
		// The context must be an Activity, otherwise the cast throws ClassCastException.
		super((Activity) context, adapter, currentPosition);
		this.label = label;
		this.replyListener = replyListener;
		
		displayOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading()
			.cacheOnDisc()
			.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
			.build();
		
		// One popup per adapter, reused for every row.
		popupMenu = new IcsListPopupWindow(getActivity(), null, R.attr.popupMenuStyle, R.style.Widget_Sherlock_Light_PopupMenu);
		popupMenu.setOnItemClickListener(this);
		
		// Entry order matters: onItemClick treats position 0 as reply and any other position as
		// links.
		String[] strings = {"Répondre", "Liens"};
		
		popupMenu.setAdapter(
				new ArrayAdapter<String>(
						getActivity(),
						android.R.layout.simple_list_item_1,
						strings
						));
		
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) { 
	    // Null observers are ignored instead of being passed to the superclass.
	    if (observer != null) {
	        super.unregisterDataSetObserver(observer);
	    }
	} 

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they change when rows shift.
		return position;
	}
	
	@Override
	public View createView(TreeNode<Comment> node) {
		return bindView(LayoutInflater.from(getActivity()).inflate(R.layout.comments_item, null), node);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public View bindView(View view, TreeNode<Comment> node) {
		CommentViewHolder holder = null;
		
		// A view that already has a tag reuses its holder; an untagged view gets a new holder
		// whose children are looked up once.
		if (view != null && view.getTag() != null) {
			holder = (CommentViewHolder) view.getTag(); 
		} else {
			holder = new CommentViewHolder(this);

			holder.top = view.findViewById(R.id.top);
			holder.authorAvatar = (ImageView) view.findViewById(R.id.authorAvatar);
			holder.authorName = (RobotoTextView) view.findViewById(R.id.authorName);
			holder.date = (RobotoTextView) view.findViewById(R.id.date);
			holder.messageText = (RobotoTextView) view.findViewById(R.id.message);
			holder.authorInfos = view.findViewById(R.id.authorInfos);

			view.setTag(holder);
		}

		// Reset to visible on every bind, so a reused row never stays hidden.
		holder.top.setVisibility(View.VISIBLE);
		holder.authorInfos.setOnClickListener(this);
		// The holder is tagged onto the clickable area, so onClick can find the row's message and
		// rid.
		holder.authorInfos.setTag(holder);
		
		imageLoader.displayImage("http:" + node.getData().avatar_url, holder.authorAvatar, displayOptions);
		holder.authorName.setText(node.getData().author); 
		// Measured against the plain device clock, with no time-zone offset, unlike the article
		// list.
		holder.date.setText(DateUtils.getRelativeTimeSpanString(node.getData().date.getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));
		holder.message = node.getData().message;
		// The raw HTML is kept for the links action, while the display copy is parsed and loses
		// trailing newlines.
		holder.messageText.setText(trimTrailingNewlines(Html.fromHtml(holder.message)));
		holder.rid = node.getData().rid;
		
		return view;
	}
	
	/**
	 * Drops final '\n' characters one at a time, so "Hi\n\n" becomes "Hi". For "\n\n" the loop
	 * empties the text, charAt(-1) then throws, and the caught exception returns the empty
	 * sequence; empty input is returned unchanged the same way.
	 */
	private CharSequence trimTrailingNewlines(CharSequence s) {
	    try {
	    	while (s.charAt(s.length() - 1) == '\n')
	    		s = s.subSequence(0, s.length() - 1);
	    	
            return s;
	    } catch(Exception e) {
	    	return s;
	    }
	}

	@Override
	public void onClick(View v) {
		selectedMessage = ((CommentViewHolder) v.getTag()).message;
		selectedHolder = (CommentViewHolder) v.getTag();
		
		// A click while the popup is open only closes it, but the selection has already been
		// replaced by the clicked row.
		if (popupMenu.isShowing()) {
			popupMenu.dismiss();
		} else {
			popupMenu.setAnchorView(v);
			popupMenu.show();
		}
	}
	
	/**
	 * Returns true only when it actually closed an open popup.
	 */
	public boolean dismissPopup() {
		if (popupMenu != null && popupMenu.isShowing()) {
			popupMenu.dismiss();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With no listener, choices are ignored.
		if (replyListener != null) {
			if (position == 0)
				replyListener.onReplySelected(selectedHolder);
			else
				replyListener.onLinksSelected(selectedMessage);
		}
	}
}
