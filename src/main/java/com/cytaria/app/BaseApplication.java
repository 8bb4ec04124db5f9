/*
 * Application subclass that sets up process-wide image caching and runs startup housekeeping.
 * onCreate builds a BitmapLruCache with memory and disk tiers, initialises the shared ImageLoader
 * singleton, and creates an empty article-id list; both are exposed through getters. It then
 * converts an old boolean theme preference into the string-valued key. Finally it starts a
 * background thread that cancels every notification and clears two stored int lists. When a
 * network is available, that thread also deletes cached widget files older than five days and
 * article rows older than ten days from four content providers.
 */
package com.cytaria.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.cytaria.app.utils.UriUtils;
import com.cytaria.app.utils.HttpUtils;
import com.cytaria.app.utils.PreferencesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Custom Application class.
 * 
 */
public class BaseApplication extends Application {

	/**
	 * Created empty in onCreate and returned by reference from getArticleIds, so callers share and
	 * mutate this same list.
	 */
	public ArrayList<Integer> articleIds;
	private uk.co.senab.bitmapcache.BitmapLruCache bitmapCache;

	@Override
	public void onCreate() {
		super.onCreate();

		// The disk cache folder must exist before it is handed to the builder. The boolean result
		// of mkdirs is ignored, which also covers a folder that already exists.
		File dir = new File(getCacheDir(), "image_cache");
		dir.mkdirs();

		uk.co.senab.bitmapcache.BitmapLruCache.Builder cacheBuilder = new uk.co.senab.bitmapcache.BitmapLruCache.Builder(this);
		cacheBuilder.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize();
		cacheBuilder.setDiskCacheEnabled(true).setDiskCacheLocation(dir);

		// These options become the defaults for displayImage calls that pass none.
		// ImageLoader.getInstance() is a singleton, so this init configures it for the whole
		// process before any screen uses it.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(options).build();
		ImageLoader.getInstance().init(config);

		// Until onCreate reaches this line, getBitmapCache returns null.
		bitmapCache = cacheBuilder.build();
		articleIds = new ArrayList<Integer>();
		
		// "Migration" of the theme for the app
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// One-time migration: true becomes "1" and false becomes "0" under the new key. The old
		// key is then removed, so this branch never runs again. commit writes synchronously on the
		// main thread.
		if (prefs.contains(getString(R.string.pref_readArticles_dark_key_old))) {
			boolean dark = prefs.getBoolean(getString(R.string.pref_readArticles_dark_key_old), false);
			
			prefs.edit()
				.putString(getString(R.string.pref_readArticles_theme_key), dark ? "1" : "0")
				.remove(getString(R.string.pref_readArticles_dark_key_old))
				.commit();
		}

		// Flush notifications and later delete useless files
		(new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs off the main thread, so notification, preference and provider work does
					// not block startup.
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancelAll();

					PreferencesUtils.clearIntList(PreferenceManager.getDefaultSharedPreferences(BaseApplication.this), "notifications_array", BaseApplication.this);
					PreferencesUtils.clearIntList(PreferenceManager.getDefaultSharedPreferences(BaseApplication.this), "notifications_array_types", BaseApplication.this);

					// Cleanup is skipped entirely when no network is available.
					if (HttpUtils.isNetworkAvailable(BaseApplication.this)) {
						// Delete old widget files (older than 5 days) and old articles in databases (older than 10 days)
						File[] files = getCacheDir().listFiles(new WidgetFileFilter(BaseApplication.this));

						// Cutoff example: if now is day 20, the cutoff is day 15. A widget file
						// last modified on day 14 is older and gets deleted, while one from day 16
						// stays. The delete result is not checked.
						Calendar fiveDaysBefore = Calendar.getInstance();
						fiveDaysBefore.add(Calendar.DATE,-5);

						for (int i = 0; i != files.length; i++) {
							if (fiveDaysBefore.getTimeInMillis() > files[i].lastModified())
								files[i].delete();
						}

						Calendar tenDaysBefore = Calendar.getInstance();
						tenDaysBefore.add(Calendar.DATE,-10);

						// Selects the rid of every article whose date column, compared in
						// milliseconds, is at or before now minus ten days.
						Cursor data = getContentResolver().query(
								UriUtils.contentUri(getString(R.string.listarticles_provider)),
								new String[] {
										"rid"
								}, "date <= " + tenDaysBefore.getTimeInMillis(), null, null);

						// The do-while reads the first row before testing, so the count check
						// keeps an empty result from being read.
						if (data.getCount() > 0) {
							data.moveToFirst();

							do {
								// Each old article is removed from four providers, and each
								// provider keys on its own column name: rid, articleId, rid,
								// article_id.
								int rid = data.getInt(data.getColumnIndex("rid"));

								// Delete everything
								getContentResolver().delete(
										UriUtils.contentUri(getString(R.string.attachments_provider)), "rid = " + rid, null);
								
								getContentResolver().delete(
										UriUtils.contentUri(getString(R.string.contents_provider)), "articleId = " + rid, null);
								
								getContentResolver().delete(
										UriUtils.contentUri(getString(R.string.listarticles_provider)), "rid = " + rid, null);
								
								getContentResolver().delete(
										UriUtils.contentUri(getString(R.string.tableofcontents_provider)), "article_id = " + rid, null);
								
							} while (data.moveToNext());
						}

						data.close();
						
					}
				}
			}
		)).start();
	}

	public ArrayList<Integer> getArticleIds() {
		return articleIds;
	}

	public uk.co.senab.bitmapcache.BitmapLruCache getBitmapCache() {
		return bitmapCache;
	}

	/**
	 * Casts the application context, so it throws ClassCastException if the running Application is
	 * not a BaseApplication.
	 */
	public static BaseApplication from(Context context) {
		return ((BaseApplication) context.getApplicationContext());
	}
}
