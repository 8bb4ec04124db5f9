/*
 * List adapter that puts an optional pager header at row 0 in front of the rows of an
 * ArticleListCursorAdapter. When a header is present, every cursor position is shifted down by
 * one. A headerType of 0 removes the header by dropping the header adapter. The header view is
 * inflated once and then reused, and its indicator is coloured by headerType. The page last
 * reported through onPageSelected is reapplied only when the header is rebuilt.
 */
package com.cytaria.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.cytaria.app.R;
import com.cytaria.app.adapters.holders.ArticleViewHolder;
import com.cytaria.app.ui.fonts.RobotoTextView;
import com.cytaria.app.database.InitArticleJSON;
import com.viewpagerindicator.UnderlinePageIndicator;

import uk.co.senab.bitmapcache.CacheableImageView;

public class ArticleListAdapter extends BaseAdapter implements OnPageChangeListener {
	/**
	 * Values returned by getItemViewType: the header type applies only to position 0, and only
	 * while a header adapter is set.
	 */
	private final short viewTypeItem = 0; 
	private final short viewTypeHeader = 1;
	
	private Context context;
	
	private ArticleListCursorAdapter cursorAdapter;
	private PagerAdapter headerAdapter;
	private ViewPager pager;
	
	/**
	 * Single cached header instance, returned for every header request. setHeaderAdapter resets it
	 * to null when a different adapter arrives, which forces a rebuild.
	 */
	private RelativeLayout headerView;
	private short headerType;
	/**
	 * Written by onPageSelected and read only when the header is inflated, so the indicator starts
	 * on the last selected page.
	 */
	private int pagerPosition;
	
	public ArticleListAdapter(Context context, ArticleListCursorAdapter cursorAdapter, PagerAdapter headerAdapter, short headerType) {
		this.cursorAdapter = cursorAdapter;
		this.context = context;
		this.headerAdapter = headerAdapter;
		this.headerType = headerType;
		
		// With no header, list positions map one-to-one onto cursor positions.
		if (this.headerType == 0)
			this.headerAdapter = null;
	}

	public void setCursor(Cursor c) {
		cursorAdapter.changeCursor(c);
	}
	
	public Cursor getCursor() {
		return cursorAdapter.getCursor();
	}
	
	@Override
	public int getCount() {
		// For example, 10 cursor rows with a header give 11 list rows.
		return cursorAdapter.getCount() + (headerAdapter != null ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		// Position 0 with a header yields an empty string. Otherwise the shifted cursor row is
		// used: with a header, position 3 reads row 2.
		return (position == 0 && headerAdapter != null ? "" : cursorAdapter.getThumbnailUrl(headerAdapter != null ? position - 1 : position));
	}
	
	public void setHeaderAdapter(ArticlePagerAdapter adapter, short headerType) {
		this.headerType = headerType;
		
		if (this.headerType == 0)
			this.headerAdapter = null;
		else {
			// Another adapter needs a header built anew, with its own pages and colour.
			if (adapter != this.headerAdapter)
				headerView = null;
			this.headerAdapter = adapter;
		}
		// Makes the list query count and views again, because the header row may have appeared,
		// vanished or changed.
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return ((position == 0 && headerAdapter != null && headerType != 0) ? viewTypeHeader : viewTypeItem);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ArticleViewHolder holder;
		
		switch (getItemViewType(position)) {
			case viewTypeHeader:
				// Inflated only on the first call after a reset; later calls return the same
				// object.
				if (headerView == null) {
					headerView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.listarticles_une, parent, false);
					pager = (ViewPager) headerView.findViewById(R.id.pager);
					pager.setAdapter(headerAdapter);
					
					UnderlinePageIndicator indicator = (UnderlinePageIndicator) headerView.findViewById(R.id.indicator);
					indicator.setViewPager(pager);
					indicator.setSelectedColor(getIndicatorColor());
					// 0xFFFFFF has a zero alpha byte, so the indicator background is fully
					// transparent.
					indicator.setBackgroundColor(0xFFFFFF);
					indicator.setFades(false);
					indicator.setCurrentItem(pagerPosition);
					
					// Giving the header a distinct id keeps it from passing the articleItem check
					// when it is offered back as a convertView.
					headerView.setId(R.id.alaune);
				}
				
				view = headerView;
				break;
			default:
				// Only row views carrying the articleItem id are recycled; anything else gets a
				// freshly inflated row with a new holder.
				if (convertView != null && convertView.getId() == R.id.articleItem) {
					view = convertView;
					holder = (ArticleViewHolder) convertView.getTag();
				} else {
					LayoutInflater inflater = LayoutInflater.from(context);
					view = inflater.inflate(R.layout.listarticles_item, null);
					
					holder = new ArticleViewHolder();
					holder.title = (RobotoTextView) view.findViewById(R.id.articleTitle);
					holder.subtitle = (RobotoTextView) view.findViewById(R.id.articleCategory);
					holder.date = (RobotoTextView) view.findViewById(R.id.articleDate);
					holder.excerpt = (RobotoTextView) view.findViewById(R.id.articleExcerpt);
					holder.thumbnail = (CacheableImageView) view.findViewById(R.id.articleThumbnail);
					
					view.setTag(holder);
				}

				// The view passed here is never null, so CursorAdapter.getView moves the cursor to
				// the shifted row and calls bindView on this view without using newView.
				view = cursorAdapter.getView(headerAdapter != null ? position - 1 : position, view, parent);
				break;
		}
		
		return view;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		pagerPosition = position;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	public int getCurrentPage() {
		// Returns 0 until the header has been inflated.
		return (pager != null ? pager.getCurrentItem() : 0);
	}
	
	private int getIndicatorColor() {
		int color;
		
		// Types other than the four listed all fall to the default colour.
		switch (headerType) {
			case InitArticleJSON.TYPE_FRANDROID:
				color = context.getResources().getColor(R.color.indicator_une_frandroid);
				break;
				
			case InitArticleJSON.TYPE_FRAWIN:
				color = context.getResources().getColor(R.color.indicator_une_frawin);
				break;
			
			case InitArticleJSON.TYPE_IADDICT:
				color = context.getResources().getColor(R.color.indicator_une_iaddict);
				break;
				
			case InitArticleJSON.TYPE_HUMANOID:
				color = context.getResources().getColor(R.color.indicator_une_humanoid);
				break;
				
			default:
				color = context.getResources().getColor(R.color.indicator_une_fratizen);
				break;
		}
		
		return color;
	}
}
