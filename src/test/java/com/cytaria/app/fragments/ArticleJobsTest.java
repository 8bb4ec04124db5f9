package com.cytaria.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.cytaria.app.AppTest;
import com.cytaria.app.R;
import com.cytaria.app.activities.DetailsArticlesActivity;
import com.cytaria.app.activities.GalleryActivity;
import com.cytaria.app.activities.HomeActivity;
import com.cytaria.app.adapters.StringArrayAdapter;
import com.cytaria.app.adapters.holders.ArticleViewHolder;
import com.cytaria.app.database.ContentArticleJSON;
import com.cytaria.app.database.InitArticleJSON;
import com.cytaria.app.start.Host;
import com.cytaria.app.utils.UriUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

import standin.StandInServer;

public class ArticleJobsTest extends AppTest {

	private DetailsArticlesActivity details;

	/** The details screen on site one's articles 107 to 111, as a tap on a row opens it. */
	private void open(int position) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsArticlesActivity.class);
		intent.putExtra("currentType", (short) 1);
		intent.putExtra("listArticles", new int[] { 107, 108, 109, 110, 111 });
		intent.putExtra("position", position);
		intent.putExtra("listArticlesTypes", new short[] { 1, 1, 1, 1, 1 });
		intent.putExtra("useGlobalType", new boolean[] { true, true, true, true, true });
		details = Robolectric.buildActivity(DetailsArticlesActivity.class, intent).setup().get();
	}

	private ArticleDetailsFragment fragment(int id) {
		for (Object shown : details.getSupportFragmentManager().getFragments())
			if (shown != null && ((ArticleDetailsFragment) shown).articleId == id)
				return (ArticleDetailsFragment) shown;
		return null;
	}

	/** The html the article's page shows, null before it has one. */
	private String page(int id) {
		ArticleDetailsFragment fragment = fragment(id);
		return fragment == null || shadowOf(fragment.contentWebView).getLastLoadDataWithBaseURL() == null ? null
				: shadowOf(fragment.contentWebView).getLastLoadDataWithBaseURL().data;
	}

	private ViewPager pager() {
		return (ViewPager) details.findViewById(R.id.content);
	}

	/** The intent the share action sends to the target the user picks. */
	private Intent shared() throws Exception {
		Object model = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"), "get",
				ClassParameter.from(Context.class, details), ClassParameter.from(String.class, "share_history.xml"));
		return ReflectionHelpers.callInstanceMethod(model, "getIntent");
	}

	@Test
	public void tappingARowShowsItsArticleSwipingTheNextAndUpGoesHome() throws Exception {
		HomeActivity home = (HomeActivity) Host.launch().get();
		ListView menu = ((MenuFragment) home.getSupportFragmentManager().findFragmentById(R.id.menuFragment)).getListView();
		Host.layout(home);
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		ListView rows = (ListView) ((ListArticlesFragment) home.getSupportFragmentManager().findFragmentById(R.id.listArticlesFragment)).listView.getRefreshableView();
		View[] row = new View[1];
		waitUntil(() -> {
			Host.layout(home);
			for (int i = 0; i < rows.getChildCount(); i++)
				if (rows.getChildAt(i).getTag() instanceof ArticleViewHolder && ((ArticleViewHolder) rows.getChildAt(i).getTag()).id == 109)
					row[0] = rows.getChildAt(i);
			return row[0] != null;
		});
		rows.performItemClick(row[0], rows.getPositionForView(row[0]), 0);
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		details = Robolectric.buildActivity(DetailsArticlesActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		waitUntil(() -> page(109) != null);
		assertTrue(page(109).contains("<div id=\"titleArticle\">Guide avec sommaire</div>"));
		pager().setCurrentItem(pager().getCurrentItem() + 1);
		waitUntil(() -> details.isCurrentPosition(110) && page(110) != null);
		String shown = page(110);
		assertTrue(shown, shown.contains("<div id=\"titleArticle\">Appareil tablette photo clavier</div>"));
		assertTrue(shown, shown.contains(">14/12/2026 10:02<") && shown.contains(">Marie Durand<"));
		assertTrue(shown, shown.contains("<a href=\"vnd.youtube:abcDEF12345\">") && !shown.contains("<iframe"));
		shadowOf(details).clickMenuItem(android.R.id.home);
		assertEquals(HomeActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		assertTrue(details.isFinishing());
	}

	@Test
	public void aFailedFetchShowsTheErrorViewWhoseRetryShowsTheArticle() throws Exception {
		StandInServer.stop();
		open(1);
		waitUntil(() -> fragment(108).stateContainer != null && fragment(108).stateContainer.findViewById(R.id.retry) != null);
		assertTrue(Host.screenText(details).contains(details.getString(R.string.error_communication)));
		StandInServer.start();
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
		assertTrue(requested("www.site-one.example/news/108_photo-mise-a-jour/2?json=1&include=content"));
		assertTrue(requested("www.site-one.example/news/108_photo-mise-a-jour/3?json=1&include=content"));
		String shown = page(108);
		assertTrue(shown.indexOf("batterie.</p>") < shown.indexOf("Deuxi\u00e8me page") && shown.indexOf("Deuxi\u00e8me page") < shown.indexOf("Troisi\u00e8me page"));
		Cursor stored = query(R.string.contents_provider, "articleId = 108");
		stored.moveToFirst();
		assertEquals(1, stored.getString(stored.getColumnIndex("content")).split("Deuxi\u00e8me page").length - 1);
		Cursor row = query(R.string.listarticles_provider, "rid = 108");
		row.moveToFirst();
		assertEquals(-1, row.getInt(row.getColumnIndex("current_page")));
		assertEquals(0, row.getInt(row.getColumnIndex("pages")));
		assertEquals(View.GONE, article.loadNextPagesButton.getVisibility());
	}

	@Test
	public void theTableOfContentsScrollsToTheChosenAnchorAndAPageWithoutOneLeavesIt() throws Exception {
		open(2);
		ActionBar bar = details.getSupportActionBar();
		waitUntil(() -> bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST);
		StringArrayAdapter toc = fragment(109).tableOfContentsAdapter;
		assertEquals(4, bar.getNavigationItemCount());
		assertEquals(details.getString(R.string.introduction), toc.getItem(0));
		assertEquals("top", toc.getEntry(0));
		assertEquals(Arrays.asList("Introduction", "Installation", "Conclusion"), Arrays.asList(toc.getItem(1), toc.getItem(2), toc.getItem(3)));
		Host.layout(details);
		bar.setSelectedNavigationItem(2);
		Host.layout(details);
		waitUntil(() -> "javascript:scrollTo(\"installation\");".equals(shadowOf(fragment(109).contentWebView).getLastLoadedUrl()));
		assertTrue(page(109).contains("<script type='text/javascript' src='humanoid.js'>"));
		pager().setCurrentItem(3);
		waitUntil(() -> bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_STANDARD);
	}

	@Test
	public void theShareIntentCarriesTitleUrlOrSiteBaseAndTheSiteAccount() throws Exception {
		open(3);
		waitUntil(() -> page(110) != null);
		WebView web = fragment(110).contentWebView;
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
		waitUntil(() -> shared().hasExtra(Intent.EXTRA_TEXT));
		assertEquals(Intent.ACTION_SEND, shared().getAction());
		assertEquals("Appareil tablette photo clavier", shared().getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Appareil tablette photo clavier : http://www.site-one.example/news/110_prix-jeu (via @siteun)", shared().getStringExtra(Intent.EXTRA_TEXT));

		ContentValues noUrl = new ContentValues();
		noUrl.putNull("url");
		details.getContentResolver().update(UriUtils.contentUri(details.getString(R.string.listarticles_provider)), noUrl, "rid = 110", null);
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
		waitUntil(() -> shared().getStringExtra(Intent.EXTRA_TEXT).contains("?p="));
		assertEquals("Appareil tablette photo clavier : http://www.site-one.example/?p=110 (via @siteun)", shared().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void anImageLinkOpensTheGalleryOnItWithAttachmentsSwappedInAndIconsLeftOut() throws Exception {
		open(4);
		waitUntil(() -> page(111) != null);
		WebView web = fragment(111).contentWebView;
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.site-one.example/files/img111b.png"));
		waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null);
		Intent images = shadowOf(details).getNextStartedActivity();
		assertEquals(Arrays.asList("http://www.site-one.example/files/img111.png", "http://www.site-one.example/files/img111b.png"),
				images.getStringArrayListExtra("urls"));
		assertEquals(1, images.getIntExtra("current", -1));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, images).setup().get();
		TextView indicator = (TextView) gallery.findViewById(R.id.indicator);
		assertEquals("Page 2 / 2", indicator.getText().toString());
		waitUntil(() -> requested("www.site-one.example/files/img111b.png"));
		((ViewPager) gallery.findViewById(R.id.pager)).setCurrentItem(0);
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
			assertEquals(hosts[i], types[i], (short) article.getContentValues().getAsShort("type"));
		}
	}
}
