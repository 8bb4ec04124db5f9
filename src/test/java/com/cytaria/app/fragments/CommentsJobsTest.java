/*
 * Robolectric tests of CommentsActivity: the threaded comment list built from the thread and post
 * fetches, the cache window, the error views with retry, the posting form and the per-row popups.
 * commentsAction() opens one article's details screen and taps its comments item, returning the
 * intent this starts. open() then builds the comments screen from that intent and, when asked,
 * waits for a given row count. StandInServer's static request log, posted forms and
 * disqusHourlyLimit are shared by every test, which is why the limit is restored after each one.
 * The comments field is replaced on each open(), and fragment(), row() and screen() read the
 * latest one.
 */
package com.cytaria.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytaria.app.AppTest;
import com.cytaria.app.R;
import com.cytaria.app.activities.CommentsActivity;
import com.cytaria.app.activities.DetailsArticlesActivity;
import com.cytaria.app.activities.HomeActivity;
import com.cytaria.app.database.Comment;
import com.cytaria.app.start.Host;
import com.cytaria.app.ui.treeview.TreeNode;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.StandInServer;

public class CommentsJobsTest extends AppTest {

	private CommentsActivity comments;

	@After
	public void liftTheLimit() {
		StandInServer.disqusHourlyLimit = 1000;
	}

	/** The article's details screen as the list opens it, then its comments action. */
	private Intent commentsAction(final int id, short type) throws Exception {
		// Single-element arrays make position 0 this article. The type goes both into currentType
		// and into the per-article type array.
		Intent list = new Intent(RuntimeEnvironment.getApplication(), DetailsArticlesActivity.class).putExtra("currentType", type)
				.putExtra("listArticles", new int[] { id }).putExtra("position", 0)
				.putExtra("listArticlesTypes", new short[] { type }).putExtra("useGlobalType", new boolean[] { false });
		DetailsArticlesActivity details = Robolectric.buildActivity(DetailsArticlesActivity.class, list).setup().get();
		// Waits until the article's list row is stored before the comments item is tapped.
		waitUntil(() -> count(R.string.listarticles_provider, "rid = " + id) > 0);
		shadowOf(details).clickMenuItem(R.id.comments);
		return shadowOf(details).getNextStartedActivity();
	}

	private void open(Intent intent, final int rows) throws Exception {
		comments = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
		// A row count of 0 skips the wait, for screens that stay empty, show an error or close.
		if (rows > 0)
			waitUntil(() -> fragment().getListAdapter() != null && fragment().getListAdapter().getCount() == rows);
	}

	private CommentsFragment fragment() {
		return (CommentsFragment) comments.getSupportFragmentManager().findFragmentById(R.id.comments);
	}

	private String screen() {
		return Host.screenText(comments);
	}

	private static int count(int provider, String selection) {
		Cursor rows = query(provider, selection);
		int count = rows.getCount();
		rows.close();
		return count;
	}

	private static int requests(String part) {
		int count = 0;
		// Each logged request that contains the text counts, so fetching the same URL twice counts
		// twice.
		for (String request : StandInServer.requests)
			count += request.contains(part) ? 1 : 0;
		return count;
	}

	private View row(int position) {
		ListView list = (ListView) Host.layout(comments).findViewById(android.R.id.list);
		// A ListView only holds the visible rows as children, so the adapter position is shifted
		// by the first visible position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@SuppressWarnings("unchecked")
	private Comment comment(int position) {
		// The adapter's items are TreeNode wrappers; getData unwraps the Comment.
		return ((TreeNode<Comment>) fragment().getListAdapter().getItem(position)).getData();
	}

	private void fill(String name, String mail, String message) {
		((EditText) comments.findViewById(R.id.senderName)).setText(name);
		((EditText) comments.findViewById(R.id.senderMail)).setText(mail);
		((EditText) comments.findViewById(R.id.senderMessage)).setText(message);
		// Fills all three fields, then presses send; validation and posting follow from that
		// click.
		comments.findViewById(R.id.sendForm).performClick();
	}

	/** The popup of a row's author block, then one of its entries: 0 reply, 1 links. */
	private void popup(int position, int entry) {
		row(position).findViewById(R.id.authorInfos).performClick();
		// The row's author block opens a popup window whose content is a list, so the chosen entry
		// is clicked as a list item.
		ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.performItemClick(popup.getChildAt(entry), entry, entry);
	}

	/** The colour of the notice that the window shows beside the fragment, once it shows this text. */
	private int notice(final int text) throws Exception {
		final ViewGroup content = (ViewGroup) comments.findViewById(android.R.id.content);
		// The notice counts as shown once the content frame has a second child besides the
		// fragment's layout and the screen shows the text.
		waitUntil(() -> content.getChildCount() > 1 && screen().contains(comments.getString(text)));
		return ((ColorDrawable) content.getChildAt(1).getBackground()).getColor();
	}

	@Test
	public void theTreeShowsEachReplyUnderItsParent() throws Exception {
		open(commentsAction(107, (short) 1), 8);
		// The thread is looked up by forum, site host and article id 107.
		assertTrue(requested("comments.example/api/3.0/threads/list.json?forum=siteun&site=www.site-one.example&q=107"));
		// The post list is requested through the global cache URL, with its own URL
		// percent-encoded, exactly twice.
		assertEquals(2, requests("www.global.example/cache?url=http%3A%2F%2Fcomments.example%2Fapi%2F3.0%2Fthreads%2FlistPosts.json%3Fforum%3Dsiteun%26thread%3D900107"));
		ListAdapter rows = fragment().getListAdapter();
		StringBuilder tree = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++)
			tree.append(((TreeNode<?>) rows.getItem(i)).getLevel()).append(comment(i).rid).append(' ');
		// Each entry is the level immediately followed by the rid, so "05001 15002 25004" means
		// 5004 sits under 5002, which sits under 5001. Rows come depth-first: 5004 is listed
		// before 5001's second reply, 5003.
		assertEquals("05001 15002 25004 15003 05005 15006 25007 05008 ", tree.toString());
		// Stored rows keep their level and their top-level ancestor: 5007 sits at level 2 under
		// root 5005.
		assertEquals(1, count(R.string.comments_provider, "rid = 5007 AND level = 2 AND root_parent = 5005"));
		assertEquals(8, count(R.string.comments_provider, "article_id = 107"));
		// The thread id found for the article is saved on its list row.
		assertEquals(1, count(R.string.listarticles_provider, "rid = 107 AND disqus = '900107'"));
		// The first row's text runs from author to relative time to message, and is followed by
		// the next row's author.
		String first = "Chloe Moreau\n" + DateUtils.getRelativeTimeSpanString(comment(0).date.getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS)
				+ "\nTéléphone application à à boîtier logiciel tablette jour appareil.\nHugo Petit\n";
		assertTrue(screen(), screen().contains(first));
		waitUntil(() -> ((ImageView) row(0).findViewById(R.id.authorAvatar)).getDrawable() != null);
		// The avatar is fetched and kept in the image loader's disk cache.
		assertTrue(ImageLoader.getInstance().getDiskCache().get("http://c0.images.example/avatar/0.png").exists());
	}

	@Test
	public void aReplyToADeletedCommentShowsAtTheTopLevel() throws Exception {
		DetailsArticlesActivity details = tapArticle((HomeActivity) Host.launch().get(), 102);
		shadowOf(details).clickMenuItem(R.id.comments);
		open(shadowOf(details).getNextStartedActivity(), 2);
		// Article 102's reply to a deleted comment is shown at level 0, beside the surviving
		// comment.
		assertEquals("5017 0 5018 0", comment(0).rid + " " + comment(0).level + " " + comment(1).rid + " " + comment(1).level);
		assertTrue(screen(), screen().contains("Lea Bernard"));
	}

	@Test
	public void reopenedWithinTenMinutesItReadsTheCacheAndLaterFetchesAgain() throws Exception {
		Intent intent = commentsAction(107, (short) 1);
		open(intent, 8);
		int pages = requests("/cache?url=");
		open(intent, 8);
		// Reopening at once reads the stored comments, so no new cache requests are made.
		assertEquals(pages, requests("/cache?url="));
		// Backdating the last update by 11 minutes (660000 ms) puts it outside the ten-minute
		// window, so the next open fetches again and the page requests double.
		PreferenceManager.getDefaultSharedPreferences(comments).edit().putLong("last_comment_update_107", System.currentTimeMillis() - 11 * 60000).commit();
		open(intent, 8);
		assertEquals(pages * 2, requests("/cache?url="));
		// The thread lookup happens only once; later fetches reuse the thread id saved on the list
		// row.
		assertEquals(1, requests("threads/list.json"));
	}

	@Test
	public void anArticleOfAPartnerSiteShowsTheCrosspostToastAndCloses() throws Exception {
		// Article 175 with type 0 must close at once with the crosspost toast.
		open(commentsAction(175, (short) 0), 0);
		waitUntil(() -> comments.isFinishing());
		assertEquals(comments.getString(R.string.error_crosspost_comments), ShadowToast.getTextOfLatestToast());
		// The condition never holds; this only lets two seconds pass before checking that no
		// comment request went out.
		Host.waitFor(() -> false, 2000);
		assertFalse(requested("comments.example"));
	}

	@Test
	public void theRateLimitAndAFailedFetchShowTheErrorViewWhoseRetryFetchesAgain() throws Exception {
		Intent intent = commentsAction(101, (short) 0);
		// A limit of 0 makes the API call fail, which shows the API error message with a retry
		// button.
		StandInServer.disqusHourlyLimit = 0;
		open(intent, 0);
		waitUntil(() -> screen().contains(comments.getString(R.string.error_loading_comments_api) + "\n" + comments.getString(R.string.retry)));
		StandInServer.disqusHourlyLimit = 1000;
		StandInServer.stop();
		// The limit is lifted but the server is down, so retry fails again, this time with the
		// general loading error.
		comments.findViewById(R.id.button).performClick();
		waitUntil(() -> screen().contains(comments.getString(R.string.error_loading_comments) + "\n" + comments.getString(R.string.retry)));
		StandInServer.start();
		comments.findViewById(R.id.button).performClick();
		// With the server back, retry loads the full eight-row thread.
		waitUntil(() -> fragment().getListAdapter() != null && fragment().getListAdapter().getCount() == 8);
		assertTrue(screen().contains("Hugo Petit"));
	}

	@Test
	public void aThreadWithoutCommentsSaysSoAndKeepsTheForm() throws Exception {
		open(commentsAction(111, (short) 1), 0);
		waitUntil(() -> screen().contains(comments.getString(R.string.no_comment)));
		// With an empty thread the retry button is hidden while the sliding form stays shown.
		assertFalse(comments.findViewById(R.id.button).isShown());
		assertTrue(comments.findViewById(R.id.slidingLayer).isShown());
	}

	@Test
	public void theClassicalTypeAndSiteSevenShowTheClassicalList() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(
				RuntimeEnvironment.getApplication().getString(R.string.preferences_comments_type_key), "1").commit();
		open(commentsAction(107, (short) 1), 8);
		// Comment type "1" in the settings selects the classical fragment.
		assertTrue(fragment() instanceof CommentsClassicalFragment);
		PreferenceManager.getDefaultSharedPreferences(comments).edit().putString(comments.getString(R.string.preferences_comments_type_key), "0").commit();
		// Even with type "0" chosen again, article 154 of type 7 gets the classical fragment; its
		// thread is looked up on site-three's forum.
		open(commentsAction(154, (short) 7), 0);
		assertTrue(fragment() instanceof CommentsClassicalFragment);
		waitUntil(() -> screen().contains(comments.getString(R.string.no_comment)));
		assertTrue(requested("threads/list.json?forum=sitetrois&site=www.site-three.example&q=154"));
	}

	@Test
	public void theFormPostsAndRemembersNameAndMail() throws Exception {
		Intent intent = commentsAction(107, (short) 1);
		open(intent, 8);
		fill("Alice", "alice@example.org", "Bonjour");
		// The notice's background colour is checked as a raw ARGB value for the sent case.
		assertEquals(0xff99cc00, notice(R.string.comment_sent));
		Map<String, String> post = StandInServer.posted.get(0);
		// A new top-level comment carries the thread id 900107 and no parent.
		assertEquals("Alice alice@example.org 900107 siteun null", post.get("author_name") + " " + post.get("author_email") + " " + post.get("thread") + " " + post.get("api_secret") + " " + post.get("parent"));
		// The sent message gets a signature line appended after a blank line.
		assertEquals("Bonjour\n\nEnvoyé depuis un smartphone", post.get("message"));
		assertEquals("", ((EditText) comments.findViewById(R.id.senderMessage)).getText().toString());
		// Reopening refills name and mail from what was last sent; the message field was cleared
		// after sending.
		open(intent, 8);
		assertEquals("Alice", ((EditText) comments.findViewById(R.id.senderName)).getText().toString());
		assertEquals("alice@example.org", ((EditText) comments.findViewById(R.id.senderMail)).getText().toString());
	}

	@Test
	public void tappingACommentRepliesToItAndBackClosesTheFormFirst() throws Exception {
		open(commentsAction(107, (short) 1), 8);
		ListView list = (ListView) comments.findViewById(android.R.id.list);
		// Tapping row 1 replies to it; by the tree order above, row 1 is comment 5002, which is
		// the parent posted below.
		list.performItemClick(row(1), 1, 1);
		assertEquals(comments.getString(R.string.reply_to, "Hugo Petit"), ((TextView) comments.findViewById(R.id.senderTitle)).getText().toString());
		fill("Alice", "alice@example.org", "Oui");
		waitUntil(() -> StandInServer.posted.size() == 1);
		assertEquals("5002", StandInServer.posted.get(0).get("parent"));
		notice(R.string.comment_sent);
		// Entry 0 of row 0's popup starts a reply to that row's author.
		popup(0, 0);
		assertEquals(comments.getString(R.string.reply_to, "Chloe Moreau"), ((TextView) comments.findViewById(R.id.senderTitle)).getText().toString());
		// The first back press only leaves reply mode and returns the form to a new comment; the
		// second one closes the screen.
		comments.onBackPressed();
		assertFalse(comments.isFinishing());
		assertEquals(comments.getString(R.string.add_new_comment), ((TextView) comments.findViewById(R.id.senderTitle)).getText().toString());
		comments.onBackPressed();
		assertTrue(comments.isFinishing());
	}

	@Test
	public void afterAReplyIsSentTheNextCommentIsNoReply() throws Exception {
		HomeActivity home = (HomeActivity) Host.launch().get();
		chooseSite(home, 1);
		DetailsArticlesActivity details = tapArticle(home, 107);
		shadowOf(details).clickMenuItem(R.id.comments);
		open(shadowOf(details).getNextStartedActivity(), 8);
		((ListView) comments.findViewById(android.R.id.list)).performItemClick(row(1), 1, 1);
		fill("Alice", "alice@example.org", "Oui");
		notice(R.string.comment_sent);
		// Once a reply is sent the form returns to a new comment, so the second post below has no
		// parent.
		assertEquals(comments.getString(R.string.add_new_comment), ((TextView) comments.findViewById(R.id.senderTitle)).getText().toString());
		fill("Alice", "alice@example.org", "Bonjour");
		waitUntil(() -> StandInServer.posted.size() == 2);
		assertEquals("5002 null", StandInServer.posted.get(0).get("parent") + " " + StandInServer.posted.get(1).get("parent"));
	}

	@Test
	public void aBlankFieldShakesAndSendsNothingAndAFailedPostAlerts() throws Exception {
		open(commentsAction(107, (short) 1), 8);
		// Each form has exactly one blank field, and whitespace-only text such as " " or " \n"
		// counts as blank.
		String[][] forms = { { " ", "a@example.org", "Oui" }, { "Alice", "", "Oui" }, { "Alice", "a@example.org", " \n" } };
		int[] fields = { R.id.senderName, R.id.senderMail, R.id.senderMessage };
		for (int i = 0; i < forms.length; i++) {
			fill(forms[i][0], forms[i][1], forms[i][2]);
			for (int field : fields)
				assertEquals(field == fields[i], comments.findViewById(field).getAnimation() != null);
			// Clearing the animation keeps it from counting against the next round.
			comments.findViewById(fields[i]).clearAnimation();
		}
		Host.waitFor(() -> false, 1000);
		// One second on, no create request must have gone out for any of the blank forms.
		assertEquals(0, requests("posts/create.json"));
		StandInServer.stop();
		fill("Alice", "a@example.org", "Oui");
		// With the server down a valid form fails to post, and the failure notice has its own
		// colour.
		assertEquals(0xffff4444, notice(R.string.comment_not_sent));
	}

	@Test
	public void theLinksEntryListsTheCommentsLinksAndOpensTheChosenOne() throws Exception {
		open(commentsAction(107, (short) 1), 8);
		// Entry 1 of row 3's popup lists that comment's links in a dialog.
		popup(3, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Liens", shadowOf(dialog).getTitle().toString());
		assertEquals("le site", dialog.getListView().getAdapter().getItem(1));
		dialog.getListView().performItemClick(null, 0, 0);
		Intent link = shadowOf(comments).getNextStartedActivity();
		// Choosing entry 0 opens the first link with ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW + " http://www.site-one.example/news/107", link.getAction() + " " + link.getDataString());
		popup(0, 1);
		// Row 0 has no links, so the same entry only shows a toast.
		assertEquals(comments.getString(R.string.no_link), ShadowToast.getTextOfLatestToast());
	}
}
