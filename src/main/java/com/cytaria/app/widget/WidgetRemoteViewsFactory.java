/*
 * Supplies the rows of one widget's article list. onDataSetChanged queries up to 15 newest
 * articles for the widget's site type, or, for type 0, those with no published_on_id. Each row
 * shows a title and a cached thumbnail, and one extra last row opens the article list. An empty
 * result broadcasts FIRST_LAUNCH so the provider fetches articles. Missing thumbnails are
 * downloaded into the cache dir on a background thread and announced with IMAGE_LOADED; the
 * provider then reloads the list, and later rows find the file.
 */
package com.cytaria.app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.cytaria.app.BaseApplication;
import com.cytaria.app.R;
import com.cytaria.app.utils.DeviceUtils;
import com.cytaria.app.utils.FileUtils;
import com.cytaria.app.utils.HttpUtils;
import com.cytaria.app.utils.UriUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	Context context;
	private int appWidgetId;
	private int maxWidth;
	/**
	 * The 100dp thumbnail height converted to pixels, which bitmaps are scaled to.
	 */
	private int imageHeight;
	final WidgetRemoteViewsService service;

	private short type;
	private Cursor cursor;

	public WidgetRemoteViewsFactory(WidgetRemoteViewsService service, Context context, BaseApplication baseApplication, Intent intent) {
		this.service = service;
		
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		maxWidth = intent.getIntExtra("maxWidth", 300);
		imageHeight = DeviceUtils.dpToPx(100, context);
		// Type 0, the default when the provider sent no type, selects articles with no
		// published_on_id.
		type = intent.getShortExtra("type", (short) 0);
	}

	@Override
	public int getViewTypeCount() {
		// The two view types are the article row (widget_item) and the trailing widget_next row.
		return 2;
	}

	@Override
	public void onCreate() { }

	@Override
	public void onDestroy() {
		if (cursor != null)
			cursor.close();
	}

	@Override
	public void onDataSetChanged() {

		// Any previous cursor is closed before it is replaced, so only one stays open per factory.
		if (cursor != null)
			cursor.close();
		
		final String[] projection = new String[] { "rid", "title", "type", "thumbnail" };

		String selection = null;
		
		if (type != 0) 
			selection = "type = " + type;
		else
			selection = "published_on_id IS NULL";

		// The row limit is sent to the content provider as a "limit" query parameter.
		Uri uri = UriUtils.contentUri(service.getString(R.string.listarticles_provider)).buildUpon().appendQueryParameter("limit", "" + 15).build();

		cursor = context.getContentResolver().query(uri, projection, selection, null, "date DESC");
	}

	@Override
	public int getCount() {
		
		int count = 0;

		// A null or closed cursor counts as 0 rows, so the widget's empty view shows.
		if (cursor != null && !cursor.isClosed()) {

			// With rows, one is added for the trailing row, so 15 articles give a count of 16.
			count = cursor.getCount();

			// Every empty count sends FIRST_LAUNCH again; the provider's firstLaunchLoading flag
			// drops the repeats.
			if (count == 0) {

				// start loading articles
				Intent intent = new Intent();
				intent.setAction("com.cytaria.app.widget.FIRST_LAUNCH");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				context.sendBroadcast(intent);
				
			} else
				count += 1;
		}

		return count;
	}

	@Override
	public RemoteViews getViewAt(int position) {

		Intent fillInIntent = new Intent();
		fillInIntent.putExtra("currentType", type);
		
		// The last position is the trailing row: with a count of 16, that is position 15.
		if (position == getCount() - 1) {

			RemoteViews rn = new RemoteViews(context.getPackageName(), R.layout.widget_next);
			// The trailing row's click carries only currentType and loadListArticles set to true.
			fillInIntent.putExtra("loadListArticles", true);
			rn.setOnClickFillInIntent(R.id.widgetNext, fillInIntent);

			return rn;
			
		} else {

			cursor.moveToPosition(position);
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_item);
			
			rv.setTextViewText(R.id.widgetTitle, cursor.getString(cursor.getColumnIndex("title")));
			
			String thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
			
			if (thumbnail != null) {
				
				// The name is derived from the MD5 of the thumbnail URL, so the same URL always
				// maps to the same file. imagePath reaches that file through the files provider.
				final String cacheName = "widget_" + md5(thumbnail);
				
				final Uri imagePath = Uri.parse(UriUtils.contentUri(service.getString(R.string.files_provider)) + "/" + cacheName);
				
				File file = new File(service.getCacheDir(), cacheName);

				fillInIntent.putExtra("position", position);

				if (fillInIntent.getIntArrayExtra("ids") == null) {
					// The ids, types and flags of every queried row, plus this row's position, are
					// passed to the details screen.
					putArticleIds(fillInIntent);
					fillInIntent.putExtra("loadListArticles", false);
				}

				rv.setOnClickFillInIntent(R.id.widgetItem, fillInIntent);

				if (file.exists()) {

					try {

						Bitmap bmp = MediaStore.Images.Media.getBitmap(service.getContentResolver(), imagePath);

						// Scales the bitmap so its height equals imageHeight: a 200px-high image
						// with imageHeight 300 gives a ratio of 1.5.
						float ratio = (float) imageHeight / bmp.getHeight();

						Matrix matrix = new Matrix();
						matrix.postScale(ratio, ratio);

						// The final true argument asks createBitmap to filter the scaled pixels.
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
						rv.setImageViewBitmap(R.id.widgetImage, bmp);
						
					} catch (Exception e) {
						// If decoding or scaling fails, the host loads the image from the provider
						// URI itself.
						rv.setImageViewUri(R.id.widgetImage, imagePath);
					}

				} else {
					
					try {
						// The placeholder shows until the download finishes and the list is
						// reloaded.
						rv.setInt(R.id.widgetImage, "setBackgroundResource", R.drawable.widget_placeholder);
					} catch (Exception e) { }
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							// save image in cache
							FileUtils.saveStreamToCache(context, cacheName, HttpUtils.openStream(thumbnail));

							Intent intent = new Intent();
							intent.setAction("com.cytaria.app.widget.IMAGE_LOADED");
							context.sendBroadcast(intent);
						}
					}).start();
				}
			}

			return rv;
		}
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	/**
	 * Fills parallel arrays with the id and type of every cursor row, and sets useGlobalType to
	 * true for each. The do-while expects at least one row, which holds because item rows exist
	 * only when the count is non-zero. The cursor is moved, but getViewAt has already read this
	 * row's columns.
	 */
	private void putArticleIds(Intent fillInIntent) {

		int[] articleIds = new int[cursor.getCount()];
		short[] articleTypes = new short[articleIds.length];
		boolean[] useGlobalType = new boolean[articleIds.length];

		int i = 0;

		cursor.moveToFirst();
		do {
			articleIds[i] = cursor.getInt(cursor.getColumnIndex("rid"));
			articleTypes[i] = cursor.getShort(cursor.getColumnIndex("type"));
			useGlobalType[i] = true;
			i++;
		} while (cursor.moveToNext());

		fillInIntent.putExtra("listArticles", articleIds);
		fillInIntent.putExtra("listArticlesTypes", articleTypes);
		fillInIntent.putExtra("useGlobalType", useGlobalType);
	}
	
	/**
	 * Returns the 32-digit lowercase hex digest. The 032 pad keeps leading zero digits that
	 * BigInteger would drop. The string is encoded with the platform default charset, and the
	 * result is null if MD5 is unavailable.
	 */
	private String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            return String.format("%1$032x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

	@Override
	public long getItemId(int position) {
		// The id is simply the position, and hasStableIds reports these ids as stable.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
