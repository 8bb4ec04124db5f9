/*
 * Binds article rows from a cursor into ArticleViewHolder views and supplies a thumbnail source
 * for each row. Two values are fixed at construction: the offset between the Paris and device time
 * zones, used to shift "now" for relative dates, and an image width used for resize requests.
 * getThumbnailUrl returns the author name itself for five known authors; otherwise it returns the
 * thumbnail column, with a size suffix on 10-inch tablets.
 */
package com.cytaria.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cytaria.app.R;
import com.cytaria.app.adapters.holders.ArticleViewHolder;
import com.cytaria.app.ui.fonts.RobotoTextView;
import com.cytaria.app.database.InitArticleJSON;

import java.util.TimeZone;

import uk.co.senab.bitmapcache.CacheableImageView;

public class ArticleListCursorAdapter extends android.support.v4.widget.CursorAdapter {
	private Context context;
	private long timeOffset;
	private int imageWidth;
	
	public ArticleListCursorAdapter(Context context, Cursor c) {
		// Passing true asks the adapter to requery its cursor automatically when the data changes.
		super(context, c, true);
		this.context = context;
		
		// Both zone offsets are sampled once, so a daylight-saving change during the adapter's
		// lifetime is not reflected.
		long time = System.currentTimeMillis();
		TimeZone timeZoneParis = TimeZone.getTimeZone("Europe/Paris");

		// Get offsets in milliseconds to the UTC
		int offsetTimeZoneParis = timeZoneParis.getOffset(time);
		int offsetDefault = TimeZone.getDefault().getOffset(time);
		
		// Milliseconds between Paris and the device zone now, e.g. device at UTC (0 ms) and Paris at
		// UTC+1 (3 600 000 ms) give 3 600 000: dates are Paris times read in the device zone, so
		// "now" moves by as much. Computed once per adapter.
		timeOffset = offsetTimeZoneParis - offsetDefault;
		
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    
		// Tablets of either size use a fixed dimension resource; phones derive the width from the
		// screen.
		if (context.getResources().getBoolean(R.bool.is_10inches_tablet) || context.getResources().getBoolean(R.bool.is_7inches_tablet)) {
			imageWidth = (int) context.getResources().getDimension(R.dimen.listarticles_img_height);
		} else {
			// Display.getSize exists from API 13; older devices fall back to getWidth.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
			    display.getSize(size);
			    imageWidth = size.x;
			} else {
			    imageWidth = display.getWidth();
			}
			
			// Example: a 1080 px screen gives 1080 / 1.5 = 720, minus 20 = 700. An 800 px screen
			// gives 533.33, truncated to 533, then 513.
			imageWidth = ((int) (imageWidth / 1.5)) - 20;
		}
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.listarticles_item_item, parent, false);
		
		ArticleViewHolder holder = new ArticleViewHolder();
		holder.title = (RobotoTextView) view.findViewById(R.id.articleTitle);
		holder.subtitle = (RobotoTextView) view.findViewById(R.id.articleCategory);
		holder.date = (RobotoTextView) view.findViewById(R.id.articleDate);
		holder.excerpt = (RobotoTextView) view.findViewById(R.id.articleExcerpt);
		holder.thumbnail = (CacheableImageView) view.findViewById(R.id.articleThumbnail);
		
		view.setTag(holder);
		
		return view;
	}
	
	@Override
	public Object getItem(int position) {
		return getThumbnailUrl(position);
	}
	
	public String getThumbnailUrl(int position) {
		Cursor data = getCursor();
		// The position is a raw cursor index, and the result of moveToPosition is not checked.
		data.moveToPosition(position);

		String author = data.getString(data.getColumnIndex("author"));
		
		// For these five authors the author string itself is returned instead of an image URL.
		if (author.equals("frawin"))
			return "frawin";
		else if (author.equals("lesardoises"))
			return "lesardoises";
		else if (author.equals("frandroid"))
			return "frandroid";
		else if (author.equals("fratizen"))
			return "fratizen";
		else if (author.equals("iaddict"))
			return "iaddict";
		else {
			// Only 10-inch tablets get the suffix, and 7-inch tablets fall to the plain URL. With
			// a 200 px dimension this appends "?resize=200,200".
			if (context.getResources().getBoolean(R.bool.is_10inches_tablet)) {
				return data.getString(data.getColumnIndex("thumbnail")) + "?resize=" + imageWidth + "," + imageWidth;
			} else {
				return data.getString(data.getColumnIndex("thumbnail"));
			}
		}
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		try {
			// The holder comes from newView or from ArticleListAdapter, whichever created the row.
			ArticleViewHolder holder = (ArticleViewHolder) view.getTag();
			
			holder.title.setText(cursor.getString(cursor.getColumnIndex("title")));
			
			// Only types 3, 1 and 7 set a drawable; other values clear the one a recycled row had.
			switch (cursor.getShort(cursor.getColumnIndex("icon_type"))) {
				case InitArticleJSON.TYPE_FRAWIN:
					holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.article_frawin_states, 0, 0, 0);
					break;
				case InitArticleJSON.TYPE_FRANDROID:
					holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.article_frandroid_states, 0, 0, 0);
					break;
				case InitArticleJSON.TYPE_IADDICT:
					holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.article_iaddict_states, 0, 0, 0);
					break;
		        default:
		        	holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		        	break;
			}
			
			holder.subtitle.setText(cursor.getString(cursor.getColumnIndex("category")));
			// Relative time is measured against now plus timeOffset. An article dated 3 600 000 ms
			// before that shifted now reads as one hour ago.
			holder.date.setText(DateUtils.getRelativeTimeSpanString(cursor.getLong(cursor.getColumnIndex("date")), System.currentTimeMillis() + timeOffset, DateUtils.SECOND_IN_MILLIS));
			
			// Not every row layout has an excerpt view, so it is set only when present.
			if (holder.excerpt != null)
				holder.excerpt.setText(cursor.getString(cursor.getColumnIndex("excerpt")));
			
			// Clears any image left from the row's previous use; this method loads no new image.
			holder.thumbnail.setImageDrawable(null);
			holder.id = cursor.getInt(cursor.getColumnIndex("rid"));
		} catch (Exception e) {
			
		}
	}
}
