/*
 * Checks that the rate prompt appears on the tenth launch, drawn in the default site's colour. The
 * prompt library's launch count is seeded at 8, so the first launch here makes nine with no dialog
 * and the second shows the prompt. The prompt's first text is the rate_app string, and its
 * container background uses actionbar_frawin.
 */
package com.cytaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.cytaria.app.start.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RatePromptJobTest extends AppTest {

	@Test
	public void theTenthLaunchShowsThePromptInTheSiteColour() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Default site "3" is the one whose bar colour, actionbar_frawin, the prompt's container
		// must take.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.preferences_default_sites_key), "3").commit();
		// Eight launches counted before: the prompt library keeps its count in its own preferences.
		app.getSharedPreferences("b.a.a", Context.MODE_PRIVATE).edit().putInt("launches", 8).commit();
		Host.launch();
		assertNull(ShadowDialog.getLatestDialog());
		Host.launch();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		TextView text = (TextView) ((android.view.ViewGroup) prompt.findViewById(R.id.dar_container)).getChildAt(0);
		assertEquals(app.getString(R.string.rate_app), text.getText().toString());
		assertEquals(app.getResources().getColor(R.color.actionbar_frawin), ((ColorDrawable) prompt.findViewById(R.id.dar_container).getBackground()).getColor());
	}
}
