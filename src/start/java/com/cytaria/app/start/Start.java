package com.cytaria.app.start;

import android.app.Activity;
import android.widget.ImageView;

import com.cytaria.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The app's start under Robolectric: `mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 * Starts the stand-in server, launches the manifest's launcher activity, prints what its screen
 * shows once the list is there and saves target/start.png.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Host.bindSpiceService();
		Activity home = Host.launch().get();
		Host.waitFor(() -> Host.layout(home).findViewById(R.id.articleItem) != null
				&& ((ImageView) home.findViewById(R.id.articleThumbnail)).getDrawable() != null, 20000);
		System.out.println(Host.screenText(home));
		Host.screenshot(home, "target/start.png");
		System.out.println("Screenshot: target/start.png");
	}
}
