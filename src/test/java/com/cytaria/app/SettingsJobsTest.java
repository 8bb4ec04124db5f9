/*
 * Opens the settings from home's menu, changes entries through their list dialogs and checks what
 * the app then does with them. A theme change returns result code 22, on which home finishes and
 * restarts with its own intent on the new background, keeping the site chosen in the side menu.
 * The chosen default site shows on the next launch, and the chosen comments type shows on the
 * comments screen. The last test runs the same notification switches and special link on the
 * fragment screen and on the older PreferencesActivity.
 */
package com.cytaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.cytaria.app.activities.CommentsActivity;
import com.cytaria.app.activities.DetailsArticlesActivity;
import com.cytaria.app.activities.HomeActivity;
import com.cytaria.app.activities.PreferencesActivity;
import com.cytaria.app.activities.PreferencesActivityV11;
import com.cytaria.app.fragments.CommentsClassicalFragment;
import com.cytaria.app.start.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class SettingsJobsTest extends AppTest {

	// Rows of the settings list: categories count as rows.
	private static final int SITE = 1, THEME = 2, COMMENTS = 4, NOTIFIED = 6, FEATURE = 7, SITES = 8, SPECIAL = 9;

	/**
	 * home and settings are kept so that a test can send the settings result back to the home that
	 * started it.
	 */
	private HomeActivity home;
	private Intent settings;

	/** Home's settings menu item, then the screen it starts, with the list its fragment shows. */
	private ListView openSettings() throws Exception {
		home = (HomeActivity) Host.launch().get();
		return settingsList();
	}

	private ListView settingsList() throws Exception {
		shadowOf(home).clickMenuItem(R.id.settings);
		settings = shadowOf(home).getNextStartedActivity();
		// The menu click only records the intent. It is built here as PreferencesActivityV11, and
		// the list is found in the fragment placed at android.R.id.content.
		Activity screen = Robolectric.buildActivity(PreferencesActivityV11.class, settings).setup().get();
		return (ListView) ((PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content)).getView().findViewById(android.R.id.list);
	}

	/**
	 * Row numbers count category headers, so adding a preference or category above a row shifts
	 * its constant.
	 */
	private static void tap(ListView list, int row) {
		// Layout gives the list its child views. getChildAt counts visible children only, so the
		// row must be on screen.
		Host.layout((Activity) list.getContext());
		list.performItemClick(list.getChildAt(row), row, row);
	}

	/** The dialog a row opened, once its window is up, as the user sees it before tapping. */
	private static AlertDialog dialog() throws Exception {
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog is recorded before its window is attached, and list clicks act only after
		// attachment, so this waits up to five seconds.
		assertTrue(Host.waitFor(() -> dialog.getWindow().getDecorView().isAttachedToWindow(), 5000));
		return dialog;
	}

	private static void choose(ListView list, int row, int entry) throws Exception {
		tap(list, row);
		final AlertDialog dialog = dialog();
		// Clicking an entry picks it and closes the dialog, which the wait confirms.
		dialog.getListView().performItemClick(null, entry, entry);
		assertTrue(Host.waitFor(() -> !dialog.isShowing(), 5000));
	}

	private static String summary(ListView list, int row) {
		return String.valueOf(((Preference) list.getItemAtPosition(row)).getSummary());
	}

	@Test
	public void aThemeChangeRestartsTheScreensBelowInIt() throws Exception {
		ListView list = openSettings();
		assertEquals("Cytaria", summary(list, SITE));
		assertEquals("Clair", summary(list, THEME));
		assertEquals("Arborescence", summary(list, COMMENTS));
		// Entry 2 of the theme list is Noir, the black theme.
		choose(list, THEME, 2);
		assertEquals("Noir", summary(list, THEME));
		assertEquals(22, shadowOf((Activity) list.getContext()).getResultCode());

		// Sending code 22 back must make home finish and start itself again with the same intent,
		// so its site and extras survive the restart.
		shadowOf(home).receiveResult(settings, 22, null);
		assertTrue(home.isFinishing());
		Intent restart = shadowOf(home).getNextStartedActivity();
		assertEquals(home.getIntent(), restart);
		home = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
		int black = home.getResources().getColor(R.color.background_listarticles_black);
		assertEquals(black, ((ColorDrawable) home.getWindow().getDecorView().getBackground()).getColor());

		waitUntil(() -> Host.layout(home).findViewById(R.id.articleItem) != null);
		View row = home.findViewById(R.id.articleItem);
		// Climbs from the article view to the ListView's direct child, which is what
		// performItemClick and getPositionForView expect.
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		ListView rows = (ListView) row.getParent();
		rows.performItemClick(row, rows.getPositionForView(row), 0);
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		final Activity article = Robolectric.buildActivity(DetailsArticlesActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		waitUntil(() -> Host.layout(article).findViewById(R.id.contentArticle) != null
				&& shadowOf((WebView) article.findViewById(R.id.contentArticle)).getLastLoadDataWithBaseURL() != null);
		WebView page = (WebView) article.findViewById(R.id.contentArticle);
		// The article page is loaded as data with a base URL, links style_black.css, and is drawn
		// on the same black as the list.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("href=\"style_black.css\""));
		assertEquals(black, shadowOf(page).getBackgroundColor());
	}

	@Test
	public void aThemeChangeBringsTheHomeScreenBackOnTheSiteChosenInTheMenu() throws Exception {
		home = (HomeActivity) Host.launch().get();
		// Position 1 in the side menu is Site Un. After the restart, the bar must show it instead
		// of the default site.
		chooseSite(home, 1);
		choose(settingsList(), THEME, 2);
		shadowOf(home).receiveResult(settings, 22, null);
		home = Robolectric.buildActivity(HomeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertTrue(Host.screenText(home).startsWith("[bar] Site Un"));
	}

	@Test
	public void theChosenDefaultSiteAndCommentsTypeAreUsed() throws Exception {
		ListView list = openSettings();
		// Entry 2 of the site list is Site Deux, and entry 1 of the comments list is Classique.
		choose(list, SITE, 2);
		choose(list, COMMENTS, 1);
		assertEquals("Site Deux", summary(list, SITE));
		assertEquals("Classique", summary(list, COMMENTS));

		// A new launch must open on Site Deux and fetch its recent posts. The comments screen must
		// then use the classic fragment.
		Activity next = Host.launch().get();
		assertTrue(Host.screenText(next).startsWith("[bar] Site Deux"));
		waitUntil(() -> requested("www.site-two.example/?json=get_recent_posts&"));
		Intent comments = new Intent(next, CommentsActivity.class).putExtra("articleId", 123)
				.putExtra("articleType", (short) 3).putExtra("globalType", (short) 3);
		CommentsActivity screen = Robolectric.buildActivity(CommentsActivity.class, comments).setup().get();
		assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.comments) instanceof CommentsClassicalFragment);
	}

	/** Both screens: the fragment's, and the one below API 11 started directly. */
	@Test
	public void notificationSwitchesAndTheSpecialLink() throws Exception {
		// Type 3 gives the older screen the frawin bar colour, read from the private mBackground
		// field of the system action bar container.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class).putExtra("type", (short) 3);
		PreferencesActivity old = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		ColorDrawable bar = ReflectionHelpers.getField(old.findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android")), "mBackground");
		assertEquals(old.getResources().getColor(R.color.actionbar_frawin), bar.getColor());
		// openSettings runs while the array is built, before the body runs, so home is set before
		// the body reads strings from it.
		for (ListView list : new ListView[] { openSettings(), old.getListView() }) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(list.getContext());
			// Clearing the preferences gives both screens the same defaults to start from.
			preferences.edit().clear().commit();
			tap(list, SITES);
			AlertDialog sites = dialog();
			sites.getListView().performItemClick(null, 0, 0);
			// Entry 0 unticks site one in the multi-choice list, and OK saves the choice, leaving
			// frawin on.
			sites.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(Host.waitFor(() -> !sites.isShowing(), 5000));
			assertFalse(preferences.getBoolean(home.getString(R.string.preferences_notifications_sites_frandroid), true));
			assertTrue(preferences.getBoolean(home.getString(R.string.preferences_notifications_sites_frawin), false));

			tap(list, NOTIFIED);
			// Turning notifications off also disables the featured and sites rows.
			assertFalse(preferences.getBoolean(home.getString(R.string.preferences_notifications_activated_key), true));
			assertFalse(((Preference) list.getItemAtPosition(FEATURE)).isEnabled());
			assertFalse(((Preference) list.getItemAtPosition(SITES)).isEnabled());

			tap(list, SPECIAL);
			Intent special = shadowOf((Activity) list.getContext()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, special.getAction());
			// The special row opens special_url in a VIEW intent.
			assertEquals(home.getString(R.string.special_url), special.getDataString());
		}
	}
}
