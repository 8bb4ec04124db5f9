/*
 * Feeds URLs to URLReceiver as outside VIEW intents and checks what each one starts. A site's home
 * opens HomeActivity with its type, and article links open DetailsArticlesActivity with the id and
 * type parsed from the URL. Store links become a market URI, contact pages a mail chooser, and any
 * other link starts nothing and shows a toast. A redirecting link is requested from the local
 * server first, and the article it leads to is then fetched once the details screen starts.
 */
package com.cytaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cytaria.app.activities.DetailsArticlesActivity;
import com.cytaria.app.activities.HomeActivity;
import com.cytaria.app.start.Host;
import com.cytaria.app.utils.receivers.URLReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LinksJobsTest extends AppTest {

	/** A link opened from outside: the VIEW intent on the receiver; returns what it started once it finished. */
	private static Intent open(String url) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(RuntimeEnvironment.getApplication(), URLReceiver.class);
		Activity receiver = Robolectric.buildActivity(URLReceiver.class, view).setup().get();
		// The receiver may resolve a link off the main thread, so the test waits for finish before
		// reading what was started. A null result means nothing was started.
		waitUntil(receiver::isFinishing);
		return shadowOf(receiver).getNextStartedActivity();
	}

	private static void opensArticle(String url, short type, int id) throws Exception {
		Intent article = open(url);
		assertEquals(DetailsArticlesActivity.class.getName(), article.getComponent().getClassName());
		// The id travels as a one-element listArticles array and the type as a short under
		// currentType. The -1 default makes a missing extra fail the check.
		assertArrayEquals(new int[] { id }, article.getIntArrayExtra("listArticles"));
		assertEquals(type, article.getShortExtra("currentType", (short) -1));
	}

	@Test
	public void aRedirectedLinkIsResolvedAndItsArticleOpens() throws Exception {
		// The redirecting URL itself must be requested, and the post it leads to, 123 on site two,
		// is fetched once the details screen is set up.
		Intent intent = open("http://feedproxy.google.com/~r/site-two/~3/aBc/123");
		assertTrue(requested("feedproxy.google.com/~r/site-two/~3/aBc/123"));
		final Activity article = Robolectric.buildActivity(DetailsArticlesActivity.class, intent).setup().get();
		waitUntil(() -> Host.screenText(article).contains("Site Deux") && requested("www.site-two.example/?json=get_post&") && requested("&id=123"));
	}

	@Test
	public void eachKindOfLinkOpensItsScreen() throws Exception {
		for (String home : new String[] { "http://www.site-three.example/", "http://site-three.example/" }) {
			Intent intent = open(home);
			assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
			// Both the www and the bare host of site three lead to type 7.
			assertEquals(7, intent.getShortExtra("type", (short) -1));
		}
		opensArticle("http://www.site-one.example/?p=107", (short) 1, 107);
		opensArticle("http://site-two.example/123/", (short) 3, 123);
		opensArticle("http://www.site-four.example/news/139_mise-a-jour-jeu", (short) 4, 139);

		Intent store = open("http://www.site-one.example/m/com.example.reader");
		// Site one's /m/ path with a package name becomes a market details link. The same path is
		// also requested on the global host, and a toast announces the store.
		assertEquals("market://details?id=com.example.reader", store.getDataString());
		waitUntil(() -> requested("www.global.example/m/com.example.reader"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.openStoreLink), ShadowToast.getTextOfLatestToast());

		for (String contact : new String[] { "http://www.site-two.example/contact/", "http://site-one.example/formulaire-de-contact" }) {
			Intent chooser = open(contact);
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		}
		for (String other : new String[] { "http://www.site-one.example/tag/mobile/", "http://www.site-one.example/m" }) {
			// The toast record is cleared first so that a toast from an earlier link cannot pass
			// the check.
			ShadowToast.reset();
			assertNull(open(other));
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.url_not_supported_message), ShadowToast.getTextOfLatestToast());
		}
	}
}
