/*
 * Robolectric tests that drive the article details screen, DetailsArticlesActivity with one
 * ArticleDetailsFragment per pager page, against StandInServer. Each test first opens the screen:
 * either open() builds it from an intent, or tapArticle() taps a row on a launched home screen.
 * The helpers then find a page's fragment by article id and read the HTML last handed to its
 * WebView through Robolectric's shadow. Loads finish asynchronously, so every check on a page sits
 * behind a waitUntil poll. The shared details field is reassigned by every opening call, and
 * fragment(), page(), pager() and shared() all read whichever screen was opened last.
 */
package com.cytaria.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.cytaria.app.AppTest;
import com.cytaria.app.R;
import com.cytaria.app.activities.DetailsArticlesActivity;
import com.cytaria.app.activities.GalleryActivity;
import com.cytaria.app.activities.HomeActivity;
import com.cytaria.app.adapters.StringArrayAdapter;
import com.cytaria.app.database.ContentArticleJSON;
import com.cytaria.app.database.InitArticleJSON;
import com.cytaria.app.start.Host;
import com.cytaria.app.utils.UriUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

import standin.StandInServer;

public class ArticleJobsTest extends AppTest {

	/**
	 * Set by open() or by a test's tapArticle() call; the other helpers read it, so a test must
	 * open a screen before calling any of them.
	 */
	private DetailsArticlesActivity details;

	/** The details screen on site one's articles 107 to 111, as a tap on a row opens it. */
	private void open(int position) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsArticlesActivity.class);
		// The three arrays line up by index, so the position picks the article: 0 is 107, 1 is
		// 108, 2 is 109, 3 is 110 and 4 is 111. The tests below rely on this, for example open(3)
		// for article 110.
		intent.putExtra("currentType", (short) 1);
		intent.putExtra("listArticles", new int[] { 107, 108, 109, 110, 111 });
		intent.putExtra("position", position);
		intent.putExtra("listArticlesTypes", new short[] { 1, 1, 1, 1, 1 });
		intent.putExtra("useGlobalType", new boolean[] { true, true, true, true, true });
		// setup() takes the activity through creation to a resumed, visible state, so the pager
		// has started building its pages when this returns.
		details = Robolectric.buildActivity(DetailsArticlesActivity.class, intent).setup().get();
	}

	/**
	 * Returns the first non-null fragment whose articleId matches, or null if the pager has not
	 * built that page yet. The cast assumes every non-null fragment the manager holds is an
	 * ArticleDetailsFragment.
	 */
	private ArticleDetailsFragment fragment(int id) {
		for (Object shown : details.getSupportFragmentManager().getFragments())
			if (shown != null && ((ArticleDetailsFragment) shown).articleId == id)
				return (ArticleDetailsFragment) shown;
		return null;
	}

	/** The html the article's page shows, null before it has one. */
	private String page(int id) {
		ArticleDetailsFragment fragment = fragment(id);
		// Yields null unless the fragment exists and its WebView has had a loadDataWithBaseURL
		// call, which is what the waitUntil(page(id) != null) loops test for.
		return fragment == null || shadowOf(fragment.contentWebView).getLastLoadDataWithBaseURL() == null ? null
				: shadowOf(fragment.contentWebView).getLastLoadDataWithBaseURL().data;
	}

	private ViewPager pager() {
		return (ViewPager) details.findViewById(R.id.content);
	}

	/** The intent the share action sends to the target the user picks. */
	private Intent shared() throws Exception {
		// Uses reflection to get ActionBarSherlock's chooser model for the "share_history.xml"
		// history file, which is where the share action keeps its intent. getIntent returns the
		// intent most recently set on that model.
		Object model = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"), "get",
				ClassParameter.from(Context.class, details), ClassParameter.from(String.class, "share_history.xml"));
		return ReflectionHelpers.callInstanceMethod(model, "getIntent");
	}

	@Test
	public void tappingARowShowsItsArticleSwipingTheNextAndUpGoesHome() throws Exception {
		HomeActivity home = (HomeActivity) Host.launch().get();
		chooseSite(home, 1);
		details = tapArticle(home, 109);
		waitUntil(() -> page(109) != null);
		assertTrue(page(109).contains("<div id=\"titleArticle\">Guide avec sommaire</div>"));
		// Moving one page on from 109 shows 110, the next row's article.
		pager().setCurrentItem(pager().getCurrentItem() + 1);
		waitUntil(() -> details.isCurrentPosition(110) && page(110) != null);
		String shown = page(110);
		assertTrue(shown, shown.contains("<div id=\"titleArticle\">Appareil tablette photo clavier</div>"));
		assertTrue(shown, shown.contains(">14/12/2026 10:02<") && shown.contains(">Marie Durand<"));
		// The embedded video has to come out as a vnd.youtube link, with no iframe left in the
		// page.
		assertTrue(shown, shown.contains("<a href=\"vnd.youtube:abcDEF12345\">") && !shown.contains("<iframe"));
		// android.R.id.home is the action bar's Up item. The next two asserts check that pressing
		// it starts HomeActivity and finishes the details screen.
		shadowOf(details).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		assertTrue(details.isFinishing());
	}

	@Test
	public void aOnePageArticleHasNoNextPagesButton() throws Exception {
		details = tapArticle((HomeActivity) Host.launch().get(), 101);
		waitUntil(() -> page(101) != null);
		// Article 101 has a single page, so the next-pages button stays GONE.
		assertEquals(View.GONE, fragment(101).loadNextPagesButton.getVisibility());
	}

	@Test
	public void anArticleWithAnAdScriptAndNoVideoShows() throws Exception {
		details = tapArticle((HomeActivity) Host.launch().get(), 103);
		waitUntil(() -> page(103) != null);
		// Article 103 carries an ad script and no video; its text must still render.
		assertTrue(page(103).contains("Application application photo"));
	}

	/** The launcher's home screen on Site Un, the default site chosen in the settings: so it stays on page 1. */
	private static HomeActivity launchOnSiteOne() throws Exception {
		// commit() writes synchronously, so the default-site setting is stored before the launch
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.preferences_default_sites_key), "1").commit();
		return (HomeActivity) Host.launch().get();
	}

	/** Pulls the list down, as a swipe does, until the list load it starts is stored: each ends with the widget's refresh broadcast. */
	private static void refresh(HomeActivity home) throws Exception {
		// The count is taken before the pull so that a broadcast from an earlier load can't end
		// the wait; the wait needs the count to rise strictly above it.
		int before = refreshes();
		((ListArticlesFragment) home.getSupportFragmentManager().findFragmentById(R.id.listArticlesFragment)).onRefresh();
		waitUntil(() -> refreshes() > before);
	}

	private static int refreshes() {
		int count = 0;
		// Counts every matching broadcast the application has sent since the test began, so the
		// total only grows during a test.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			count += "com.cytaria.app.widget.REFRESH".equals(sent.getAction()) ? 1 : 0;
		return count;
	}

	@Test
	public void loadedPagesAndTheTableOfContentsOutliveAListReload() throws Exception {
		HomeActivity home = launchOnSiteOne();
		// Waits until the list load has stored 109 with its table-of-contents flag, so the list
		// exists before a row is tapped.
		waitUntil(() -> query(R.string.listarticles_provider, "rid = 109 AND has_a_table_of_content = 1").getCount() == 1);
		details = tapArticle(home, 108);
		waitUntil(() -> page(108) != null);
		fragment(108).loadNextPagesButton.performClick();
		waitUntil(() -> page(108).contains("Troisi\u00e8me page"));
		details.finish();
		refresh(home);
		details = tapArticle(home, 108);
		waitUntil(() -> page(108) != null);
		// After the reload the article is already fully paged, so the button stays hidden.
		assertEquals(View.GONE, fragment(108).loadNextPagesButton.getVisibility());
		// Two pieces means the third page's text appears exactly once: "a M b".split("M") gives 2,
		// while a duplicated append would give 3. A trailing empty piece is dropped, so this needs
		// the marker not to end the page.
		assertEquals(2, page(108).split("Troisi\u00e8me page").length);
		details = tapArticle(home, 109);
		// Article 109 switches the action bar to list navigation, which is how its table of
		// contents is shown; that has to survive the reload too.
		waitUntil(() -> details.getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST);
	}

	/** The id of the article's newest content row, 0 before it has one. */
	private static long contentId(int id) {
		Cursor rows = query(R.string.contents_provider, "articleId = " + id);
		long newest = 0;
		while (rows.moveToNext())
			newest = Math.max(newest, rows.getLong(rows.getColumnIndex("_id")));
		rows.close();
		return newest;
	}

	@Test
	public void cachingAgainOnWifiKeepsOneContentAndOneTableOfContents() throws Exception {
		// Registers a connected Wi-Fi network on the connectivity shadow; the wait below shows
		// that the launch then stores content for 109 with no article opened.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		HomeActivity home = launchOnSiteOne();
		waitUntil(() -> contentId(109) > 0);
		long cached = contentId(109);
		refresh(home);
		// A newer content row proves the refresh cached 109 again.
		waitUntil(() -> contentId(109) > cached);
		details = tapArticle(home, 109);
		ActionBar bar = details.getSupportActionBar();
		waitUntil(() -> bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST);
		assertEquals(4, bar.getNavigationItemCount());
		// Four entries are the introduction plus three headings. A single content row means the
		// new cache pass replaced the old row instead of adding one.
		assertEquals(1, query(R.string.contents_provider, "articleId = 109").getCount());
	}

	@Test
	public void aFailedFetchShowsTheErrorViewWhoseRetryShowsTheArticle() throws Exception {
		// With the server down, opening position 1 (article 108) fails and shows the state
		// container with its retry button.
		StandInServer.stop();
		open(1);
		waitUntil(() -> fragment(108).stateContainer != null && fragment(108).stateContainer.findViewById(R.id.retry) != null);
		assertTrue(Host.screenText(details).contains(details.getString(R.string.error_communication)));
		StandInServer.start();
		// The server is back, so pressing retry must load the article and make the WebView
		// visible.
		fragment(108).stateContainer.findViewById(R.id.retry).performClick();
		waitUntil(() -> page(108) != null);
		assertTrue(page(108).contains("Dossier en trois pages"));
		assertEquals(View.VISIBLE, fragment(108).contentWebView.getVisibility());
	}

	@Test
	public void nextPagesAreFetchedAppendedOnceAndEndPaging() throws Exception {
		open(1);
		waitUntil(() -> page(108) != null);
		ArticleDetailsFragment article = fragment(108);
		assertEquals(details.getString(R.string.loadNextPages), article.loadNextPagesButton.getText().toString());
		article.loadNextPagesButton.performClick();
		waitUntil(() -> page(108).contains("Troisi\u00e8me page"));
		// The two later pages are fetched from their own numbered URLs with the same json query.
		assertTrue(requested("www.site-one.example/news/108_photo-mise-a-jour/2?json=1&include=content"));
		assertTrue(requested("www.site-one.example/news/108_photo-mise-a-jour/3?json=1&include=content"));
		String shown = page(108);
		// The order of these markers in the page shows that the second and third pages were
		// appended after the end of page one, in page order.
		assertTrue(shown.indexOf("batterie.</p>") < shown.indexOf("Deuxi\u00e8me page") && shown.indexOf("Deuxi\u00e8me page") < shown.indexOf("Troisi\u00e8me page"));
		Cursor stored = query(R.string.contents_provider, "articleId = 108");
		stored.moveToFirst();
		// split(...).length - 1 counts occurrences, here on the stored content row: exactly one
		// copy of the second page was saved, with the same trailing-marker caveat as above.
		assertEquals(1, stored.getString(stored.getColumnIndex("content")).split("Deuxi\u00e8me page").length - 1);
		Cursor row = query(R.string.listarticles_provider, "rid = 108");
		row.moveToFirst();
		// A current_page of -1 and a pages count of 0 on the list row mark paging as finished.
		assertEquals(-1, row.getInt(row.getColumnIndex("current_page")));
		assertEquals(0, row.getInt(row.getColumnIndex("pages")));
		assertEquals(View.GONE, article.loadNextPagesButton.getVisibility());
	}

	@Test
	public void theTableOfContentsScrollsToTheChosenAnchorAndAPageWithoutOneLeavesIt() throws Exception {
		// Position 2 opens article 109, which has a table of contents.
		open(2);
		ActionBar bar = details.getSupportActionBar();
		waitUntil(() -> bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST);
		StringArrayAdapter toc = fragment(109).tableOfContentsAdapter;
		assertEquals(4, bar.getNavigationItemCount());
		// Entry 0 is the localized introduction label with the anchor "top"; entries 1 to 3 are
		// the article's headings.
		assertEquals(details.getString(R.string.introduction), toc.getItem(0));
		assertEquals("top", toc.getEntry(0));
		assertEquals(Arrays.asList("Introduction", "Installation", "Conclusion"), Arrays.asList(toc.getItem(1), toc.getItem(2), toc.getItem(3)));
		Host.layout(details);
		// Picking entry 2, the "Installation" heading, must make the WebView run a scrollTo call
		// with that heading's lowercase anchor.
		bar.setSelectedNavigationItem(2);
		Host.layout(details);
		waitUntil(() -> "javascript:scrollTo(\"installation\");".equals(shadowOf(fragment(109).contentWebView).getLastLoadedUrl()));
		assertTrue(page(109).contains("<script type='text/javascript' src='humanoid.js'>"));
		// Page 3 is article 110, which has no table of contents, so the bar must return to
		// standard navigation.
		pager().setCurrentItem(3);
		waitUntil(() -> bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Test
	public void theShareIntentCarriesTitleUrlOrSiteBaseAndTheSiteAccount() throws Exception {
		open(3);
		waitUntil(() -> page(110) != null);
		WebView web = fragment(110).contentWebView;
		// Calling the WebView client's page-finished callback by hand stands for the page load
		// completing; the share intent is expected to be filled in after it.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
		waitUntil(() -> shared().hasExtra(Intent.EXTRA_TEXT));
		assertEquals(Intent.ACTION_SEND, shared().getAction());
		assertEquals("Appareil tablette photo clavier", shared().getStringExtra(Intent.EXTRA_SUBJECT));
		// The text reads "title : article url (via @account)", with the site's account taken from
		// site one.
		assertEquals("Appareil tablette photo clavier : http://www.site-one.example/news/110_prix-jeu (via @siteun)", shared().getStringExtra(Intent.EXTRA_TEXT));

		ContentValues noUrl = new ContentValues();
		noUrl.putNull("url");
		// With the article's url column cleared, the callback below must fall back to the site
		// base plus "?p=" and the article id.
		details.getContentResolver().update(UriUtils.contentUri(details.getString(R.string.listarticles_provider)), noUrl, "rid = 110", null);
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
		waitUntil(() -> shared().getStringExtra(Intent.EXTRA_TEXT).contains("?p="));
		assertEquals("Appareil tablette photo clavier : http://www.site-one.example/?p=110 (via @siteun)", shared().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void anImageLinkOpensTheGalleryOnItWithAttachmentsSwappedInAndIconsLeftOut() throws Exception {
		// Position 4 opens article 111, which links two images.
		open(4);
		waitUntil(() -> page(111) != null);
		WebView web = fragment(111).contentWebView;
		// Returning true means the WebView does not navigate; the tap is handled by starting the
		// gallery.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.site-one.example/files/img111b.png"));
		waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
		Intent images = shadowOf(details).getNextStartedActivity();
		assertEquals(Arrays.asList("http://www.site-one.example/files/img111.png", "http://www.site-one.example/files/img111b.png"),
				images.getStringArrayListExtra("urls"));
		// current is the index of the tapped image in urls: img111b.png is the second entry, so 1.
		assertEquals(1, images.getIntExtra("current", -1));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, images).setup().get();
		TextView indicator = (TextView) gallery.findViewById(R.id.indicator);
		// The indicator shows current + 1 over the image count: index 1 of 2 gives "Page 2 / 2".
		assertEquals("Page 2 / 2", indicator.getText().toString());
		waitUntil(() -> requested("www.site-one.example/files/img111b.png"));
		((ViewPager) gallery.findViewById(R.id.pager)).setCurrentItem(0);
		// Moving the gallery pager to item 0 updates the indicator and triggers the request for
		// the first image.
		assertEquals("Page 1 / 2", indicator.getText().toString());
		waitUntil(() -> requested("www.site-one.example/files/img111.png"));
		gallery.onBackPressed();
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void contentRowsTakeTheTypeThatTheirSiteHostMapsTo() {
		String[] hosts = { "site-one", "site-two", "site-three", "site-four" };
		short[] types = { 1, 3, 7, 4 };
		for (int i = 0; i < hosts.length; i++) {
			ContentArticleJSON article = new ContentArticleJSON();
			article.post = new InitArticleJSON();
			article.post.url = "http://www." + hosts[i] + ".example/news/1_a";
			article.post.content = "";
			// The host is the assert message, so a failure names the site. Hosts map to types as
			// follows: site-one is 1, site-two is 3, site-three is 7 and site-four is 4.
			assertEquals(hosts[i], types[i], (short) article.getContentValues().getAsShort("type"));
		}
	}
}
