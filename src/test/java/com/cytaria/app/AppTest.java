package com.cytaria.app;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.cytaria.app.database.DBHelper;
import com.cytaria.app.start.AppRunner;
import com.cytaria.app.start.Host;
import com.cytaria.app.utils.UriUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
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
}
