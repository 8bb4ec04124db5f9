/*
 * Header pager adapter that draws one page per cursor row, showing a title plus an image loaded
 * asynchronously. Each page is tagged with its row's _id. A click gathers the rid and type of
 * every row into parallel arrays and hands them, together with the clicked page's tag, to the
 * ArticleClickListener. Because getItemPosition always answers POSITION_NONE, swapping the cursor
 * rebuilds every page.
 */
package com.cytaria.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.cytaria.app.R;

public class ArticlePagerAdapter extends PagerAdapter implements OnClickListener {
	/**
	 * May be null, which gives zero pages. swapCursor replaces it without closing the previous
	 * cursor, so the caller keeps ownership.
	 */
	private Cursor cursor;
	private Context context;
	private ArticleClickListener listener;
	
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

	public ArticlePagerAdapter(Cursor cursor, Context context, ArticleClickListener listener) {
		this.cursor = cursor;
		this.context = context;
		// Resets the view before loading, caches on disk only, scales exactly and fades in over
		// 300 ms. RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
		displayOptions = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading()
			.cacheOnDisc()
			.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
			.build();
		this.listener = listener;
	}
	
	public void swapCursor(Cursor newCursor) {
		this.cursor = newCursor;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (cursor == null ? 0 : cursor.getCount());
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		boolean result = false;
		
		try {
			// A non-RelativeLayout object makes the cast throw ClassCastException, which is caught
			// and yields false.
			result = (view == (RelativeLayout) object);
		} catch (Exception e) {
			
		}
		
		return result;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = LayoutInflater.from(context);
		
		// Pagers use only image pictures
		View view = inflater.inflate(R.layout.listarticles_une_item, container, false);
		
		// A closed cursor still produces an empty, untagged page, so the page count stays
		// consistent.
		if (!cursor.isClosed()) {
			cursor.moveToPosition(position);
			
			TextView text = (TextView) view.findViewById(R.id.txt);
			text.setText(cursor.getString(cursor.getColumnIndex("title")));
			
			imageLoader.displayImage(cursor.getString(cursor.getColumnIndex("img")), (ImageView) view.findViewById(R.id.img), displayOptions);
			
			view.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
		}
		
		// Pages are inserted at child index 0 of the pager.
		container.addView(view, 0);
		view.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
	
	@Override 
	public int getItemPosition(Object object) {
		// Always recreate the items when the data changes
		return POSITION_NONE;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			if (!cursor.isClosed()) {
				// Arrays are sized to the row count. A click can only come from an existing page,
				// so the cursor has at least a first row for the do-while.
				int[] articleIds = new int[cursor.getCount()];
				short[] articleTypes = new short[cursor.getCount()];
				
				cursor.moveToFirst();
				int position = 0;
				
				do {
					articleIds[position] = cursor.getInt(cursor.getColumnIndex("rid"));
					articleTypes[position] = cursor.getShort(cursor.getColumnIndex("type"));
					
					// Type 0 is stored as 1; for example, row types 0, 2, 0 become 1, 2, 1.
					if (articleTypes[position] == 0)
						articleTypes[position] = 1;
					
					position++;
				} while (cursor.moveToNext());
				
				// The arrays hold rid values, while the third argument is the clicked page's _id
				// tag.
				listener.onArticleSelected(articleIds, articleTypes, (Integer) v.getTag());
			}
		}
	}
}
