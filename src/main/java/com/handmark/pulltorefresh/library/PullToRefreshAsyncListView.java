package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import org.b.a.b_2;

/**
 * Pull-to-refresh wrapper around the list view org.b.a.b_2, which loads its rows' items in the
 * background.
 */
public class PullToRefreshAsyncListView extends PullToRefreshAdapterViewBase<b_2> {

	public PullToRefreshAsyncListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected b_2 createRefreshableView(Context context, AttributeSet attrs) {
		b_2 lv = new b_2(context, attrs);

		// Set it to this so it can be used in ListActivity/ListFragment
		lv.setId(android.R.id.list);
		return lv;
	}

	/**
	 * Ends the refresh when loading the articles failed.
	 */
	public void stopLoading() {
		onRefreshComplete();
	}
}
