/*
 * Seeds the database and the cache folder with data on both sides of the age limits. It then calls
 * BaseApplication.onCreate again and checks what the start's housekeeping keeps and drops. Run
 * online, the old dark flag becomes the theme key and shown notifications and their saved lists
 * are cleared. The 11-day article also loses its rows in four tables while the 9-day one keeps
 * them, and the 6-day widget file goes while the 4-day one stays. Run with no active network, the
 * theme still migrates once but nothing is deleted.
 */
package com.cytaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.cytaria.app.database.DBHelper;
import com.cytaria.app.start.Host;
import com.cytaria.app.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** The housekeeping at application start, run again on old and new data. */
public class HousekeepingJobTest extends AppTest {

	/**
	 * This is 86,400,000 milliseconds. It is held as a long so that day offsets subtract from
	 * currentTimeMillis in long arithmetic.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final File oldWidgetFile = new File(app.getCacheDir(), "widget_old");
	private final File newWidgetFile = new File(app.getCacheDir(), "widget_new");

	/**
	 * Counts the rows whose key column equals rid. Because rid is an int joined into the
	 * selection, it needs no quoting.
	 */
	private int count(String table, String column, int rid) {
		return DBHelper.getInstance(app).getDatabase()
				.query(table, null, column + " = " + rid, null, null, null, null).getCount();
	}

	/** An article 11 days old and one 9 days old, each with content, attachment and table of contents; widget files 6 and 4 days old. */
	@Before
	public void oldAndNewData() throws Exception {
		// The start's own housekeeping, on its thread, ends first.
		Host.waitFor(() -> false, 1000);
		long now = System.currentTimeMillis();
		SQLiteDatabase db = DBHelper.getInstance(app).getDatabase();
		for (int rid : new int[] { 1, 2 }) {
			// rid 1 is dated 11 days back and rid 2 is dated 9 days back, so the two sit on
			// opposite sides of the article limit. The other three tables refer to the article by
			// the same number.
			db.execSQL("INSERT INTO articles (rid, date) VALUES (?, ?)", new Object[] { rid, now - (rid == 1 ? 11 : 9) * DAY });
			db.execSQL("INSERT INTO contents (articleId) VALUES (?)", new Object[] { rid });
			db.execSQL("INSERT INTO attachments (rid) VALUES (?)", new Object[] { rid });
			db.execSQL("INSERT INTO table_of_contents (article_id) VALUES (?)", new Object[] { rid });
		}
		assertTrue(oldWidgetFile.createNewFile() && newWidgetFile.createNewFile());
		// Only the modification times matter here: 6 and 4 days put the two files on either side
		// of the widget limit.
		oldWidgetFile.setLastModified(now - 6 * DAY);
		newWidgetFile.setLastModified(now - 4 * DAY);
	}

	@Test
	public void theStartMigratesTheThemeClearsNotificationsAndDeletesOldData() throws Exception {
		prefs.edit().putBoolean(app.getString(R.string.pref_readArticles_dark_key_old), true).commit();
		PreferencesUtils.saveIntList(prefs, Arrays.asList(110, 154), "notifications_array", app);
		PreferencesUtils.saveIntList(prefs, Arrays.asList(1, 7), "notifications_array_types", app);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(0, new Notification());

		// The second onCreate runs on the already created application. The theme is checked right
		// away because its migration finishes before the call returns.
		app.onCreate();
		assertEquals("1", prefs.getString(app.getString(R.string.pref_readArticles_theme_key), null));
		assertFalse(prefs.contains(app.getString(R.string.pref_readArticles_dark_key_old)));
		// The rest runs on its own thread, the table of contents last.
		waitUntil(() -> count("table_of_contents", "article_id", 1) == 0);
		// The wait above ends only when the last table is cleared, so every earlier step,
		// notifications and widget files included, has run by here.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(PreferencesUtils.loadIntList(prefs, "notifications_array", app).isEmpty());
		assertTrue(PreferencesUtils.loadIntList(prefs, "notifications_array_types", app).isEmpty());
		assertFalse(oldWidgetFile.exists());
		assertTrue(newWidgetFile.exists());
		// Table names and their article key columns alternate and are read two at a time. For each
		// table, rid 1 must be gone and rid 2 kept.
		String[] tables = { "articles", "rid", "contents", "articleId", "attachments", "rid", "table_of_contents", "article_id" };
		for (int i = 0; i < tables.length; i += 2) {
			assertEquals(tables[i], 0, count(tables[i], tables[i + 1], 1));
			assertEquals(tables[i], 1, count(tables[i], tables[i + 1], 2));
		}
	}

	@Test
	public void theThemeMigratesOnceAndNothingIsDeletedOffline() throws Exception {
		prefs.edit().putBoolean(app.getString(R.string.pref_readArticles_dark_key_old), false).commit();
		// A null active network is the offline case, in which the deletions are skipped.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.onCreate();
		// A false dark flag becomes "0", where true became "1" in the other test.
		assertEquals("0", prefs.getString(app.getString(R.string.pref_readArticles_theme_key), null));
		prefs.edit().putString(app.getString(R.string.pref_readArticles_theme_key), "1").commit();
		// The second onCreate must not migrate again, so the "1" set by hand stays.
		app.onCreate();
		assertEquals("1", prefs.getString(app.getString(R.string.pref_readArticles_theme_key), null));
		// The wait polls a condition that is never true, so it always takes the full second. This
		// gives any deletion the time to happen before the checks.
		Host.waitFor(() -> false, 1000);
		assertTrue(oldWidgetFile.exists());
		assertEquals(1, count("articles", "rid", 1));
	}
}
