/*
 * Drives the push side of the app without a device. deliver idles the main looper so the GCM
 * receive broadcast reaches the app's receiver, then runs each GCMIntentService start that the
 * receiver queued. The service fetches the announced posts from the local server, stores them and
 * posts notification 0. Each test first resets the service's static fields, because they outlive a
 * single test within the JVM. The tests cover registration at launch, a known device, retries
 * while the server is down, and single, inbox, filtered, promo, update and remove-all messages.
 * They read back the notification's extras and intents and the saved notification lists.
 */
package com.cytaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;

import com.cytaria.app.activities.DetailsArticlesActivity;
import com.cytaria.app.database.DBHelper;
import com.cytaria.app.start.Host;
import com.cytaria.app.utils.PreferencesUtils;
import com.cytaria.app.utils.gcm.GCMIntentService;
import com.cytaria.app.utils.gcm.GcmRegistrar;
import com.cytaria.app.network.spiceservices.JacksonSpringAndroidWithoutNotificationSpiceService;
import com.google.android.a.c_2;
import com.octo.android.robospice.SpiceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/** Registering for push at start, and the push messages' notifications. */
public class PushJobsTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The preferences file holding the registration id and onServer flag. Tests seed it to make
	 * the device look already registered.
	 */
	private final SharedPreferences gcm = app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);

	/** The push service's static state as a new process has it. */
	@Before
	public void newProcess() {
		// Static fields keep their values across tests, so without this reset one test's pending
		// articles or request count would carry into the next. A fresh SpiceManager also replaces
		// any manager from an earlier test.
		ReflectionHelpers.setStaticField(GCMIntentService.class, "pendingArticles", null);
		ReflectionHelpers.setStaticField(GCMIntentService.class, "pendingRequests", 0);
		ReflectionHelpers.setStaticField(GCMIntentService.class, "spiceManager",
				new SpiceManager(JacksonSpringAndroidWithoutNotificationSpiceService.class));
	}

	/** The device's part: runs the push service that the receiver started with each intent. */
	private void deliver() {
		// Idling delivers the broadcast to its receiver, which queues service starts. Robolectric
		// only records those starts, so each GCMIntentService start is built and run by hand,
		// while starts of other services are consumed and dropped.
		ShadowLooper.idleMainLooper();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
			if (started.getComponent().getClassName().equals(GCMIntentService.class.getName()))
				Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
	}

	/** A push message with the given extras, as the push service broadcasts it. */
	private void push(String... extras) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		// Extras come as alternating key and value pairs, so an odd count throws on the last key.
		for (int i = 0; i < extras.length; i += 2)
			message.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(message);
		deliver();
	}

	private Notification shown() {
		// Every message kind uses notification id 0, so each one replaces the last. A null result
		// means none is showing.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	private static String text(Notification notification, String extra) {
		// String.valueOf turns a missing extra into "null" instead of throwing.
		return String.valueOf(notification.extras.getCharSequence(extra));
	}

	private static CharSequence[] lines(Notification notification) {
		// Null maps to null so that waits can poll before anything is shown. Text lines exist only
		// in the inbox style.
		return notification == null ? null : notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
	}

	private static boolean stored(int rid) {
		return query(R.string.listarticles_provider, "rid = " + rid).getCount() > 0;
	}

	private static String title(int rid) {
		Cursor article = query(R.string.listarticles_provider, "rid = " + rid);
		article.moveToFirst();
		// The "- " prefix matches how the inbox lines show titles. The single-article checks add
		// the same prefix to the notification text before comparing.
		return "- " + article.getString(article.getColumnIndex("title"));
	}

	@Test
	public void theStartRegistersTheDeviceWithTheServer() throws Exception {
		Host.launch();
		// Runs any push service the launch queued before the registration is awaited.
		deliver();
		waitUntil(() -> c_2.g(app));
		// The local server keeps the posted fields by registration id, so this map holds exactly
		// what the app sent.
		Map<String, String> device = StandInServer.devices.get(c_2.d(app));
		assertTrue(requested("https://api.example/cgm/register_device"));
		assertEquals("1.0", device.get("app_version"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), device.get("phone_android_version"));
		assertTrue(device.get("phone_model").startsWith(Build.MODEL));
		// Default preferences send level "0". With pref_notifications_feature_key set to false,
		// the retry test expects "1".
		assertEquals("0", device.get("message_level"));
	}

	@Test
	public void aRegisteredDeviceIsNotPostedAgainAndLeavesTheServerWhenUnregistered() throws Exception {
		// A stored id flagged onServer, plus a matching entry on the server, must lead the check
		// to post nothing within two seconds.
		gcm.edit().putString("regId", "known").putBoolean("onServer", true).commit();
		StandInServer.devices.put("known", new HashMap<String, String>());
		GcmRegistrar.checkRegistration(app);
		assertFalse(Host.waitFor(() -> requested("register_device"), 2000));
		c_2.a(app);
		deliver();
		waitUntil(() -> !c_2.g(app));
		// Unregistering must remove the known id's entry from the server.
		assertFalse(StandInServer.devices.containsKey("known"));
	}

	@Test
	public void registeringRetriesWhileTheServerIsDown() throws Exception {
		gcm.edit().putString("regId", "known").commit();
		prefs.edit().putBoolean(app.getString(R.string.pref_notifications_feature_key), false).commit();
		StandInServer.stop();
		GcmRegistrar.checkRegistration(app);
		// The server is down during the first second of the check, so early attempts fail.
		// Registration must still complete after the restart, within the 30-second wait.
		Thread.sleep(1000);
		StandInServer.start();
		waitUntil(() -> c_2.g(app));
		assertEquals("1", StandInServer.devices.get("known").get("message_level"));
	}

	@Test
	public void aNewArticleMessageFetchesTheArticleAndNotifiesIt() throws Exception {
		// The key names the site and the value is a JSON array of posts. Post 110 leads to a
		// get_post request on site one before anything is shown.
		push("frandroid", "[{\"post_id\":110}]");
		waitUntil(() -> shown() != null);
		assertTrue(requested("www.site-one.example/?json=get_post&") && requested("&id=110") && stored(110));
		Notification notification = shown();
		assertEquals(app.getString(R.string.new_article), text(notification, Notification.EXTRA_TITLE));
		assertEquals(title(110), "- " + text(notification, Notification.EXTRA_TEXT));
		// The expanded title adds " sur " and the site name, and the expanded text starts with the
		// collapsed text and a newline.
		assertEquals(app.getString(R.string.new_article) + " sur " + app.getString(R.string.frandroid), text(notification, Notification.EXTRA_TITLE_BIG));
		assertTrue(text(notification, Notification.EXTRA_BIG_TEXT).startsWith(text(notification, Notification.EXTRA_TEXT) + "\n"));
		// The first action's pending intent wraps a chooser. Its EXTRA_INTENT is a SEND carrying
		// the post's URL.
		Intent share = shadowOf(notification.actions[0].actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("www.site-one.example/?p=110"));

		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertArrayEquals(new int[] { 110 }, open.getIntArrayExtra("listArticles"));
		// The notified id stays in notifications_array until the article is opened. Building the
		// details screen from the content intent empties it along with the types list.
		assertEquals(1, PreferencesUtils.loadIntList(prefs, "notifications_array", app).size());
		Robolectric.buildActivity(DetailsArticlesActivity.class, open).setup();
		assertTrue(PreferencesUtils.loadIntList(prefs, "notifications_array", app).isEmpty());
		assertTrue(PreferencesUtils.loadIntList(prefs, "notifications_array_types", app).isEmpty());
	}

	@Test
	public void furtherArticlesMakeAnInboxListingThemAll() throws Exception {
		// Three posts arrive across two sites. The inbox lists 154 first, then 108 before 109, in
		// the same order as the id array and the type array 7, 1, 1.
		push("frandroid", "[{\"featured\":\"featured\",\"post_id\":108},{\"post_id\":109}]", "iaddict", "[{\"post_id\":154}]");
		waitUntil(() -> lines(shown()) != null && lines(shown()).length == 3);
		Notification notification = shown();
		assertEquals(Arrays.asList(title(154), title(108), title(109)).toString(), Arrays.toString(lines(notification)));
		assertEquals(app.getString(R.string.new_articles), text(notification, Notification.EXTRA_TITLE));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertArrayEquals(new int[] { 154, 108, 109 }, open.getIntArrayExtra("listArticles"));
		assertArrayEquals(new short[] { 7, 1, 1 }, open.getShortArrayExtra("listArticlesTypes"));
		// In this mix of types 7 and 1, currentType is 0.
		assertEquals(0, open.getShortExtra("currentType", (short) -1));
		// Fetching a post also stores its table of contents, which has three rows for 109.
		assertEquals(3, query(R.string.tableofcontents_provider, "article_id = 109").getCount());
	}

	@Test
	public void anArticleAlreadyNotifiedIsSkippedAndDismissingClearsTheLists() throws Exception {
		push("frandroid", "[{\"post_id\":110}]");
		waitUntil(() -> shown() != null);
		push("frandroid", "[{\"post_id\":110},{\"post_id\":108}]");
		waitUntil(() -> lines(shown()) != null);
		// 110 was already notified, so the second message adds only 108, giving two lines and two
		// saved ids rather than three.
		assertEquals(2, lines(shown()).length);
		assertEquals(2, PreferencesUtils.loadIntList(prefs, "notifications_array", app).size());
		// Sending the delete intent acts as the user's dismissal. Its receiver runs once the main
		// looper is idled and must empty both saved lists.
		shown().deleteIntent.send();
		ShadowLooper.idleMainLooper();
		assertTrue(PreferencesUtils.loadIntList(prefs, "notifications_array", app).isEmpty());
		assertTrue(PreferencesUtils.loadIntList(prefs, "notifications_array_types", app).isEmpty());
	}

	@Test
	public void thePreferencesChooseWhatIsNotified() throws Exception {
		prefs.edit().putBoolean(app.getString(R.string.preferences_notifications_activated_key), false).commit();
		push("frandroid", "[{\"post_id\":110}]", "iaddict", "[{\"featured\":\"featured\",\"post_id\":154}]");
		// With notifications off, posts are still fetched and stored but nothing is shown. Waiting
		// for the last post, 154, means all of them were handled.
		waitUntil(() -> stored(154));
		assertNull(shown());

		prefs.edit().putBoolean(app.getString(R.string.preferences_notifications_activated_key), true)
				.putBoolean(app.getString(R.string.preferences_notifications_sites_frandroid), false).commit();
		push("frandroid", "[{\"post_id\":108}]", "iaddict", "[{\"post_id\":155}]");
		waitUntil(() -> shown() != null);
		// Only site one's switch is off: 108 is still stored, but the notification shows 155
		// alone.
		assertTrue(stored(108));
		assertEquals(title(155), "- " + text(shown(), Notification.EXTRA_TEXT));

		// Only featured articles, and none by a partner site's account (named as the site's resource).
		DBHelper.getInstance(app).getDatabase().execSQL("UPDATE articles SET author = ? WHERE rid = 110",
				new Object[] { app.getResources().getResourceEntryName(R.string.frawin) });
		// 110 was stored by the first message of this test, so the author written just above
		// applies to it before this message names it again.
		prefs.edit().putBoolean(app.getString(R.string.preferences_notifications_sites_frandroid), true)
				.putBoolean(app.getString(R.string.pref_notifications_feature_key), false).commit();
		push("frandroid", "[{\"featured\":\"featured\",\"post_id\":110},{\"post_id\":109}]", "iaddict", "[{\"featured\":\"featured\",\"post_id\":156}]");
		waitUntil(() -> lines(shown()) != null);
		assertTrue(stored(109));
		assertEquals(title(156), lines(shown())[0].toString());
		assertEquals(2, lines(shown()).length);
	}

	@Test
	public void promoUpdateAndRemoveAllMessages() throws Exception {
		// A promo message brings its own title and URL, and tapping it opens that URL.
		push("url_promo", "http://www.global.example/special/", "title", "Offre du jour");
		waitUntil(() -> shown() != null);
		assertEquals("Offre du jour", text(shown(), Notification.EXTRA_TITLE));
		assertEquals("http://www.global.example/special/", shadowOf(shown().contentIntent).getSavedIntent().getDataString());
		// An update message replaces notification 0, and tapping it leads to the app's own market
		// page.
		push("update", "1");
		waitUntil(() -> text(shown(), Notification.EXTRA_TITLE).equals(app.getString(R.string.update_title)));
		assertEquals("market://details?id=com.cytaria.app", shadowOf(shown().contentIntent).getSavedIntent().getDataString());

		SQLiteDatabase db = DBHelper.getInstance(app).getDatabase();
		// These rows are inserted directly so that remove-all has something to delete.
		db.execSQL("INSERT INTO articles (rid) VALUES (110)");
		db.execSQL("INSERT INTO contents (articleId) VALUES (110)");
		push("remove", "all");
		// Remove-all ends by killing the process. Robolectric only records the kill, so the test
		// waits on that record.
		waitUntil(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		// A new DBHelper opens its own connection to confirm that both tables were emptied.
		db = new DBHelper(app).getDatabase();
		for (String table : new String[] { "articles", "contents" })
			assertEquals(0, db.query(table, null, null, null, null, null, null).getCount());
	}
}
