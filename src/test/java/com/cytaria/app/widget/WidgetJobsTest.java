package com.cytaria.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.cytaria.app.AppTest;
import com.cytaria.app.R;
import com.cytaria.app.activities.DetailsArticlesActivity;
import com.cytaria.app.activities.HomeActivity;
import com.cytaria.app.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import standin.StandInServer;

public class WidgetJobsTest extends AppTest {

	/** Each test's app is a new process: the provider's static state starts anew. */
	@Before
	public void newProcess() {
		// widgetTypes and imageLoadedCount are set by reflection; the two loading flags are
		// assigned directly.
		ReflectionHelpers.setStaticField(WidgetProvider.class, "widgetTypes", null);
		WidgetProvider.articlesLoading = false;
		WidgetProvider.firstLaunchLoading = false;
		ReflectionHelpers.setStaticField(WidgetProvider.class, "imageLoadedCount", 0);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static AppWidgetManager manager() {
		return AppWidgetManager.getInstance(app());
	}

	/**
	 * The launcher's part: binds the id to the provider, which the system tells to update it, and
	 * starts the provider's configuration screen with it; the user picks a site.
	 */
	private static Activity add(int id, int site) {
		ComponentName provider = new ComponentName(app(), WidgetProvider.class);
		// Binding the id to the provider lets the shadow manager create views for it when the
		// provider updates.
		shadowOf(manager()).bindAppWidgetId(id, provider);
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		// Runs the update broadcast's receiver, so the widget has its views before configuration
		// starts.
		ShadowLooper.idleMainLooper();
		Activity screen = Robolectric.buildActivity(WidgetConfigurationActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app(), WidgetConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		// Picks the item at index site in the configuration dialog; in these tests 1 loads
		// site-one and 2 loads site-two.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(site);
		return screen;
	}

	private static View widget(int id) {
		return shadowOf(manager()).getViewFor(id);
	}

	private static ListView list(int id) {
		return (ListView) widget(id).findViewById(R.id.widgetList);
	}

	/** The launcher's part for the list: the factory the service gives for the intent its adapter names, created and read. */
	private static RemoteViewsFactory factory(int id) {
		// The service intent the widget list's adapter was given is read by reflection and passed
		// to the service, as a launcher would.
		Intent intent = ReflectionHelpers.callInstanceMethod(list(id).getAdapter(), "getRemoteViewsServiceIntent");
		RemoteViewsFactory factory = Robolectric.buildService(WidgetRemoteViewsService.class, intent).create().get().onGetViewFactory(intent);
		// onCreate, then onDataSetChanged, the order in which a launcher reads a factory; getCount
		// is only read after the data is loaded.
		factory.onCreate();
		factory.onDataSetChanged();
		return factory;
	}

	/** The list read again, as the launcher does when told it changed, and laid out, each row marked as a collection's child as the service marks it. */
	private static ListView show(int id, RemoteViewsFactory factory) {
		// Reloads the data first, so rows stored since the last read are shown.
		factory.onDataSetChanged();
		list(id).setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return factory.getCount();
			}

			@Override
			public Object getItem(int position) {
				// Only the views and ids are used, so no item is returned.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return factory.getItemId(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				RemoteViews row = factory.getViewAt(position);
				// The private FLAG_WIDGET_IS_COLLECTION_CHILD is set by reflection; RemoteViews
				// applies fill-in click intents only on views marked as collection children.
				ReflectionHelpers.callInstanceMethod(row, "addFlags",
						ClassParameter.from(int.class, ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
				return row.apply(parent.getContext(), parent);
			}
		});
		// A 4000-pixel height gives room for all 16 rows (15 articles and the next-page row) to
		// become children at once.
		widget(id).measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
		widget(id).layout(0, 0, 400, 4000);
		return list(id);
	}

	private static Intent clickRow(ListView list, int position) {
		// The position is also passed as the id. Idling the main looper runs the click, and any
		// activity it starts can then be read.
		list.performItemClick(list.getChildAt(position), position, position);
		ShadowLooper.idleMainLooper();
		return shadowOf(app()).getNextStartedActivity();
	}

	private static Intent click(int id, int view) {
		widget(id).findViewById(view).performClick();
		ShadowLooper.idleMainLooper();
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The list's factory once the first load that its empty list asks for has ended. */
	private static RemoteViewsFactory loaded(int id) throws Exception {
		RemoteViewsFactory rows = factory(id);
		// An empty first read is what starts the first load, and its end is signalled by the
		// widget_loading_over toast.
		assertEquals(0, rows.getCount());
		waitUntil(() -> ShadowToast.showedToast(app().getString(R.string.widget_loading_over)));
		return rows;
	}

	private static int lists(String host) {
		int lists = 0;
		for (String request : StandInServer.requests)
			lists += request.startsWith(host + "/?json=get_recent_posts&") ? 1 : 0;
		return lists;
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void addingAWidgetListsTheSitesStoredArticlesWithTheirThumbnails() throws Exception {
		Activity screen = add(12, 1);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(12, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app());
		// The id list is stored with a trailing comma after each id, and the widget's site index
		// is stored under widget_12.
		assertEquals("12,", preferences.getString("widgets", null));
		assertEquals(1, preferences.getInt("widget_12", -1));
		// The background takes the color resource actionbar_frandroid for site 1.
		assertEquals(app().getResources().getColor(R.color.actionbar_frandroid), ((ColorDrawable) widget(12).getBackground()).getColor());

		// Two first-load broadcasts, each handed to a new provider as a device does: one load.
		Intent firstLaunch = new Intent("com.cytaria.app.widget.FIRST_LAUNCH").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 12);
		new WidgetProvider().onReceive(app(), firstLaunch);
		new WidgetProvider().onReceive(app(), firstLaunch);
		RemoteViewsFactory rows = loaded(12);
		// No second site-one list request may be sent within 2000 ms, so the two broadcasts gave
		// only one load.
		assertFalse(Host.waitFor(() -> lists("www.site-one.example") > 1, 2000));
		ListView list = show(12, rows);
		// 16 children: 15 article rows and the next-page row checked below.
		assertEquals(16, list.getChildCount());
		Cursor stored = query(R.string.listarticles_provider, "type = 1");
		for (int position = 0; position < 15; position++) {
			stored.moveToPosition(position);
			assertEquals(stored.getString(stored.getColumnIndex("title")), ((TextView) list.getChildAt(position).findViewById(R.id.widgetTitle)).getText());
		}
		assertEquals(R.id.widgetNext, list.getChildAt(15).getId());
		ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.widgetImage);
		// Before its image loads, a row has no drawable and shows widget_placeholder as its
		// background.
		assertNull(image.getDrawable());
		assertEquals(R.drawable.widget_placeholder, shadowOf(image.getBackground()).getCreatedFromResId());

		stored.moveToFirst();
		String thumbnail = stored.getString(stored.getColumnIndex("thumbnail"));
		stored.close();
		// Waits for 15 IMAGE_LOADED broadcasts, one per article row.
		waitUntil(() -> shadowOf(app()).getBroadcastIntents().stream().filter(i -> i.getAction().endsWith(".IMAGE_LOADED")).count() >= 15);
		assertTrue(requested("c0.cdn.example/" + thumbnail.replaceFirst("http://", "")));
		// The cache name is "widget_" followed by the MD5 of the URL's bytes as hexadecimal.
		// Signum 1 keeps the BigInteger positive, and %032x pads leading zeros to 32 digits.
		String cached = "widget_" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(thumbnail.getBytes())));
		assertTrue(new File(app().getCacheDir(), cached).exists());
		// Showing the rows again makes them read the cached image.
		Bitmap shown = ((BitmapDrawable) ((ImageView) show(12, rows).getChildAt(0).findViewById(R.id.widgetImage)).getDrawable()).getBitmap();
		assertEquals(150, shown.getHeight());
		assertEquals(new File(app().getCacheDir(), cached).length(),
				app().getContentResolver().openInputStream(Uri.parse("content://" + app().getString(R.string.files_provider) + "/" + cached)).available());
	}

	@Test
	public void aRowOpensItsArticleNextOpensTheListAndTheLogoTheSite() throws Exception {
		// Site index 2 lists the articles of type 3.
		add(12, 2);
		ListView rows = show(12, loaded(12));
		Cursor stored = query(R.string.listarticles_provider, "type = 3");
		stored.moveToPosition(2);
		int rid = stored.getInt(stored.getColumnIndex("rid"));
		stored.close();
		// The third row opens the details activity for type 3 with one page of 15 ids, positioned
		// on that row's article.
		Intent article = clickRow(rows, 2);
		assertEquals(DetailsArticlesActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(3, article.getShortExtra("currentType", (short) 0));
		assertEquals(15, article.getIntArrayExtra("listArticles").length);
		DetailsArticlesActivity details = Robolectric.buildActivity(DetailsArticlesActivity.class, article).setup().get();
		assertTrue(details.isCurrentPosition(rid));

		// Row 15 is the next-page row: its intent asks for the list, so the details activity
		// finishes and starts the home activity.
		Intent next = clickRow(rows, 15);
		assertTrue(next.getBooleanExtra("loadListArticles", false));
		Activity opened = Robolectric.buildActivity(DetailsArticlesActivity.class, next).setup().get();
		assertTrue(opened.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());

		// The logo opens the home activity on the widget's site type.
		Intent home = click(12, R.id.widgetLogo);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(3, home.getShortExtra("type", (short) 0));
	}

	@Test
	public void refreshReloadsTheSiteOnceAtATimeAndAfterAFailure() throws Exception {
		add(12, 1);
		loaded(12);
		ShadowToast.reset();
		// The first refresh is clicked without idling and the second with idling. Only one toast
		// may show, so a refresh made while a load runs is ignored.
		widget(12).findViewById(R.id.widgetRefresh).performClick();
		click(12, R.id.widgetRefresh);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(app().getString(R.string.widget_refresh), ShadowToast.getTextOfLatestToast());
		waitUntil(() -> ShadowToast.getTextOfLatestToast().equals(app().getString(R.string.widget_loading_over)));
		// Two site-one list loads: the first load and one refresh.
		assertEquals(2, lists("www.site-one.example"));

		// A refresh broadcast marked as coming from the app must leave articlesLoading false.
		app().sendBroadcast(new Intent("com.cytaria.app.widget.REFRESH").putExtra("from_app", true));
		ShadowLooper.idleMainLooper();
		assertFalse(WidgetProvider.articlesLoading);
		StandInServer.stop();
		click(12, R.id.widgetRefresh);
		// With the server stopped, the refresh ends with the error_widget_loading_comments toast.
		waitUntil(() -> ShadowToast.getTextOfLatestToast().equals(app().getString(R.string.error_widget_loading_comments)));
		StandInServer.start();
		click(12, R.id.widgetRefresh);
		waitUntil(() -> lists("www.site-one.example") == 1);

		// A new process knows the widget's site again.
		waitUntil(() -> !WidgetProvider.articlesLoading);
		// Only the in-memory site map is cleared. The refresh must still show its toast and load
		// site-one.
		ReflectionHelpers.setStaticField(WidgetProvider.class, "widgetTypes", null);
		ShadowToast.reset();
		click(12, R.id.widgetRefresh);
		assertEquals(app().getString(R.string.widget_refresh), ShadowToast.getTextOfLatestToast());
		waitUntil(() -> lists("www.site-one.example") == 2);
	}

	@Test
	public void eachWidgetKeepsItsSiteWhenAnotherIsAddedOrRemoved() throws Exception {
		// Started without a widget id, the configuration screen finishes at once with
		// RESULT_CANCELED.
		Activity screen = Robolectric.buildActivity(WidgetConfigurationActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		add(2, 1);
		add(12, 2);
		// The logo of widget 2 must name type 1, and its refresh must load only site-one, not
		// widget 12's site-two.
		assertEquals(1, click(2, R.id.widgetLogo).getShortExtra("type", (short) 0));
		click(2, R.id.widgetRefresh);
		waitUntil(() -> ShadowToast.showedToast(app().getString(R.string.widget_loading_over)));
		assertEquals(1, lists("www.site-one.example"));
		assertEquals(0, lists("www.site-two.example"));

		// Deleting widget 2 removes widget_2 and takes its id out of the list, leaving "12,".
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app(), WidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 2));
		ShadowLooper.idleMainLooper();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app());
		assertFalse(preferences.contains("widget_2"));
		assertEquals("12,", preferences.getString("widgets", null));
		ShadowToast.reset();
		// Widget 12 keeps site-two after widget 2 is gone.
		click(12, R.id.widgetRefresh);
		assertEquals(app().getString(R.string.widget_refresh), ShadowToast.getTextOfLatestToast());
		waitUntil(() -> lists("www.site-two.example") == 1);
	}
}
