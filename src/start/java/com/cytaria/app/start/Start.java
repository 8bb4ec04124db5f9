package com.cytaria.app.start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: `mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 * Launches the manifest's launcher activity, prints what its screen shows and saves
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host.bindSpiceService();
		Activity home = Host.launch().get();
		Host.waitFor(() -> false, 5000);
		System.out.println(Host.screenText(home));
		Host.screenshot(home, "target/start.png");
		System.out.println("Screenshot: target/start.png");
	}
}
