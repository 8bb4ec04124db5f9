package com.cytaria.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.cytaria.app.activities.DetailsArticlesActivity;
import com.cytaria.app.activities.HomeActivity;
import com.cytaria.app.adapters.holders.ArticleViewHolder;
import com.cytaria.app.database.DBHelper;
import com.cytaria.app.fragments.MenuFragment;
import com.cytaria.app.start.AppRunner;
import com.cytaria.app.start.Host;
import com.cytaria.app.utils.UriUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** A job run from its start: the stand-in server answers, the host binds the spice service. */
@RunWith(AppRunner.class)
public abstract class AppTest {

	@Before
	public void startHost() throws Exception {
		StandInServer.start();
		Host.bindSpiceService();
	}

	/**
	 * Lets the app's last background writes end before the next test, whose app opens its own
	 * database: Robolectric closes each test's one.
	 */
	@After
	public void forgetDatabase() throws Exception {
		StandInServer.stop();
		Thread.sleep(1000);
		Field instance = DBHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Robolectric drops the main looper's messages between tests: a notice left showing would block the next ones.
		Crouton.cancelAllCroutons();
	}

	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		assertTrue(Host.waitFor(condition, 30000));
	}

	protected static boolean requested(String part) {
		for (String request : StandInServer.requests)
			if (request.contains(part))
				return true;
		return false;
	}

	/** The rows of a provider, newest first where it has dates. */
	protected static Cursor query(int provider, String selection) {
		boolean dated = provider == R.string.listarticles_provider || provider == R.string.comments_provider;
		return RuntimeEnvironment.getApplication().getContentResolver().query(
				UriUtils.contentUri(RuntimeEnvironment.getApplication().getString(provider)), null, selection, null, dated ? "date DESC" : null);
	}

	/** Taps the site at that position of the home screen's side menu, once the list shows its rows. */
	protected static void chooseSite(HomeActivity home, int position) throws Exception {
		waitUntil(() -> Host.layout(home).findViewById(R.id.articleItem) != null);
		ListView menu = ((MenuFragment) home.getSupportFragmentManager().findFragmentById(R.id.menuFragment)).getListView();
		Host.layout(home);
		menu.performItemClick(menu.getChildAt(position), position, position);
	}

	/** Taps the article's row in the home screen's list once it shows, then opens the details screen that the tap starts. */
	protected static DetailsArticlesActivity tapArticle(HomeActivity home, int id) throws Exception {
		ListView rows = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.listArticlesFragment).getView().findViewById(android.R.id.list);
		View[] row = new View[1];
		waitUntil(() -> {
			Host.layout(home);
			for (int i = 0; i < rows.getChildCount(); i++)
				if (rows.getChildAt(i).getTag() instanceof ArticleViewHolder && ((ArticleViewHolder) rows.getChildAt(i).getTag()).id == id)
					row[0] = rows.getChildAt(i);
			return row[0] != null;
		});
		rows.performItemClick(row[0], rows.getPositionForView(row[0]), 0);
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(DetailsArticlesActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}
}
