/*
 * Launches the manifest's launcher activity and checks that it is HomeActivity. It then checks
 * that the bar opens on the first name in sites_names and that every site name appears somewhere
 * on the screen.
 */
package com.cytaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cytaria.app.activities.HomeActivity;
import com.cytaria.app.start.Host;

import org.junit.Test;

public class HomeScreenTest extends AppTest {

	@Test
	public void launcherShowsTheHomeScreen() throws Exception {
		Activity home = Host.launch().get();
		assertEquals(HomeActivity.class, home.getClass());
		String screen = Host.screenText(home);
		String[] sites = home.getResources().getStringArray(R.array.sites_names);
		// With no saved preferences, the bar shows the first name in the array.
		assertTrue(screen, screen.startsWith("[bar] " + sites[0]));
		for (String site : sites)
			assertTrue(screen, screen.contains(site));
	}
}
