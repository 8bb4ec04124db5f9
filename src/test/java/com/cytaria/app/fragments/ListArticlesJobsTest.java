package com.cytaria.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.cytaria.app.AppTest;
import com.cytaria.app.R;
import com.cytaria.app.activities.DetailsArticlesActivity;
import com.cytaria.app.activities.HomeActivity;
import com.cytaria.app.adapters.holders.ArticleViewHolder;
import com.cytaria.app.start.Host;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

public class ListArticlesJobsTest extends AppTest {

	/**
	 * Null until launch() runs; the helpers below dereference it.
	 */
	private HomeActivity home;

	/**
	 * Looked up again on each call rather than cached, so it returns whatever fragment the manager
	 * holds under that id at that moment.
	 */
	private ListArticlesFragment list() {
		return (ListArticlesFragment) home.getSupportFragmentManager().findFragmentById(R.id.listArticlesFragment);
	}

	/**
	 * The fragment's listView wraps the real ListView; getRefreshableView gives the inner one that
	 * the tests scroll and read.
	 */
	private ListView rows() {
		return (ListView) list().listView.getRefreshableView();
	}

	private String screen() {
		return Host.screenText(home);
	}

	private void launch() throws Exception {
		home = (HomeActivity) Host.launch().get();
	}

	/**
	 * Returns the title at position skip of the stored articles matching selection (null for all),
	 * in the provider's order, and closes the cursor. For example, skip 15 gives the sixteenth
	 * stored article, the first of page 2 when pages hold 15.
	 */
	private String newestTitle(String selection, int skip) {
		Cursor articles = query(R.string.listarticles_provider, selection);
		articles.moveToPosition(skip);
		String title = articles.getString(articles.getColumnIndex("title"));
		articles.close();
		return title;
	}

	@Test
	public void browseListsTheStoredArticlesAndCachesTheirContent() throws Exception {
		launch();
		waitUntil(() -> Host.layout(home).findViewById(R.id.articleItem) != null);
		// The first load is the network-wide list, page 1 with 15 articles per page.
		assertTrue(requested("www.global.example/?json=get_network_posts&"));
		assertTrue(requested("count=15&page=1"));
		Cursor stored = query(R.string.listarticles_provider, null);
		stored.moveToFirst();
		// The screen text must hold a row's title and category on two consecutive lines.
		String row = stored.getString(stored.getColumnIndex("title")) + "\n" + stored.getString(stored.getColumnIndex("category"));
		assertTrue(screen(), screen().contains(row));
		assertTrue(screen().contains(stored.getString(stored.getColumnIndex("excerpt"))));
		// Article 102 has neither thumbnail nor attachments.
		assertTrue(screen(), screen().contains(newestTitle("rid = 102", 0)));
		// Waits for the first thumbnail to be set, then checks that it was fetched through the
		// image CDN host.
		waitUntil(() -> ((android.widget.ImageView) home.findViewById(R.id.articleThumbnail)).getDrawable() != null);
		assertTrue(requested("c0.cdn.example/c0.images.example/global.example/files/"));
		// Article contents are stored in the background after the list shows, so the test waits
		// for at least one page's worth (15) of content rows.
		waitUntil(() -> query(R.string.contents_provider, null).getCount() >= 15);
		assertTrue(requested("json=get_post&custom_fields=_index&exclude="));
	}

	@Test
	public void sitesOtherThanTheGlobalOneShowTheirCovers() throws Exception {
		launch();
		chooseSite(home, 1);
		// Both conditions are needed: the pager must exist and the newest type 1 article must be
		// on screen.
		waitUntil(() -> Host.layout(home).findViewById(R.id.pager) != null && screen().contains(newestTitle("type = 1", 0)));
		assertTrue(requested("www.site-one.example/?json=get_covers"));
		ViewPager covers = (ViewPager) home.findViewById(R.id.pager);
		// Clicking the last pager child opens the details activity; listArticles[position] in its
		// extras must be article 107.
		covers.getChildAt(covers.getChildCount() - 1).performClick();
		Intent article = shadowOf(home).getNextStartedActivity();
		assertEquals(DetailsArticlesActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(107, article.getIntArrayExtra("listArticles")[article.getIntExtra("position", -1)]);

		// The covers may show while their last rows are still being stored.
		waitUntil(() -> query(R.string.alaune_provider, "rid = 0 AND type = 1").getCount() == 1);
		Cursor shopCover = query(R.string.alaune_provider, "rid = 0 AND type = 1");
		shopCover.moveToFirst();
		// The _id of the cover row with rid 0 is the tag its view carries in the pager.
		final int shop = shopCover.getInt(shopCover.getColumnIndex("_id"));
		// The pager is looked up again and set to page 3 on each try, so the wait still succeeds
		// if the layout changes while the covers load.
		waitUntil(() -> {
			ViewPager shown = (ViewPager) Host.layout(home).findViewById(R.id.pager);
			shown.setCurrentItem(3);
			return list().articlesAdapter.getCurrentPage() == 3 && Host.layout(home).findViewWithTag(shop) != null;
		});
		// The cover with rid 0 opens a web page with ACTION_VIEW instead of an article.
		home.findViewById(R.id.pager).findViewWithTag(shop).performClick();
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent shopPage = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shopPage.getAction());
		assertEquals("http://www.site-one.example/boutique/", shopPage.getDataString());
	}

	@Test
	public void scrollingToTheEndAppendsTheNextPageAndSwipingRefetches() throws Exception {
		launch();
		waitUntil(() -> Host.layout(home).findViewById(R.id.articleItem) != null);
		// Selecting the last row reaches the end of the list, which must request page 2. More than
		// 30 rows means both pages of 15 plus at least one other row.
		rows().setSelection(rows().getCount() - 1);
		waitUntil(() -> requested("count=15&page=2") && rows().getCount() > 30);
		// Back at the top, the rows drawn again show a site's icon only on that site's articles.
		Host.layout(home);
		// Laying out before and after the jump to the top makes the list rebind the top rows, so
		// their holders reflect the current data.
		rows().setSelection(0);
		Host.layout(home);
		// Only children tagged with an ArticleViewHolder are article rows; the others are skipped.
		for (int i = 0; i < rows().getChildCount(); i++)
			if (rows().getChildAt(i).getTag() instanceof ArticleViewHolder) {
				ArticleViewHolder row = (ArticleViewHolder) rows().getChildAt(i).getTag();
				Cursor icon = query(R.string.listarticles_provider, "rid = " + row.id);
				icon.moveToFirst();
				int type = icon.getInt(icon.getColumnIndex("icon_type"));
				icon.close();
				// Icon types 1, 3 and 7 must put a left compound drawable on the title, and any
				// other type none. The message names the row id and type for a failing row.
				assertEquals(row.id + " " + type, type == 1 || type == 3 || type == 7, row.title.getCompoundDrawables()[0] != null);
			}
		// Position 15 of the adapter's cursor is the first article of the appended page and must
		// match the sixteenth stored article.
		Cursor listed = list().articlesAdapter.getCursor();
		listed.moveToPosition(15);
		assertEquals(newestTitle(null, 15), listed.getString(listed.getColumnIndex("title")));

		// List requests are counted before the refresh, so the wait below needs a new request
		// rather than any earlier one.
		int lists = 0;
		for (String request : StandInServer.requests)
			lists += request.contains("get_network_posts") ? 1 : 0;
		list().onRefresh();
		final int before = lists;
		waitUntil(() -> {
			int now = 0;
			for (String request : StandInServer.requests)
				now += request.contains("get_network_posts") ? 1 : 0;
			return now > before;
		});
	}

	@Test
	public void offlineAfterTwoPagesTheLastArticleShowsAtTheEnd() throws Exception {
		launch();
		waitUntil(() -> Host.layout(home).findViewById(R.id.articleItem) != null);
		rows().setSelection(rows().getCount() - 1);
		Host.layout(home);
		// The network goes once page 2 is asked for, before its answer lets the list ask for page 3.
		long end = System.currentTimeMillis() + 30000;
		while (!requested("count=15&page=2") && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// Clearing every network from the shadow connectivity manager makes the app see the device
		// as offline.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
		waitUntil(() -> list().articlesAdapter.getCursor().getCount() > 15);
		// The last row of the cursor now in use, more than 15 rows long, must show on screen once
		// the list is scrolled to its end.
		String last = newestTitle(null, list().articlesAdapter.getCursor().getCount() - 1);
		rows().setSelection(rows().getCount() - 1);
		assertTrue(screen(), screen().contains(last));
	}

	@Test
	public void aFailedListShowsTheErrorViewAndRetryLoadsIt() throws Exception {
		// With the server stopped before launch, the first list load fails and the retry view
		// shows.
		StandInServer.stop();
		launch();
		waitUntil(() -> Host.layout(home).findViewById(R.id.retry) != null && Host.layout(home).findViewById(R.id.retry).isShown());
		assertTrue(screen().contains(home.getString(R.string.error_communication)));
		StandInServer.start();
		Host.layout(home).findViewById(R.id.retry).performClick();
		waitUntil(() -> Host.layout(home).findViewById(R.id.articleItem) != null);
	}

	@Test
	public void choosingASiteListsItsArticlesAndStylesTheBar() throws Exception {
		launch();
		waitUntil(() -> Host.layout(home).findViewById(R.id.articleItem) != null);
		chooseSite(home, 2);
		waitUntil(() -> requested("www.site-two.example/?json=get_recent_posts&") && screen().contains(newestTitle("type = 3", 0)));
		Resources res = home.getResources();
		// The screen text must begin with the bar's title, the name at index 2 of sites_names.
		assertTrue(screen().startsWith("[bar] " + res.getStringArray(R.array.sites_names)[2]));
		// The bar's color is read by reflection from the private mBackground field of the platform
		// view with id action_bar_container. It must equal index 2 of sites_colors_drawables.
		ColorDrawable bar = ReflectionHelpers.getField(home.findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android")), "mBackground");
		assertEquals(res.getIntArray(R.array.sites_colors_drawables)[2], bar.getColor());
	}
}
