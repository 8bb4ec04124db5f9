/*
 * Checks the About entry of the home screen's menu at two screen sizes. At the default size it
 * opens as a dialog; with the +large qualifier it starts AboutActivity, which the test then builds
 * from the recorded intent. Both paths end in the shared helper, which takes the root view of the
 * dialog's window or of the activity's layout. The helper checks the bundled page its WebView
 * loaded, then taps the contact button and inspects the mail chooser that the tap starts.
 */
package com.cytaria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.cytaria.app.activities.AboutActivity;
import com.cytaria.app.start.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class AboutJobsTest extends AppTest {

	/** The bundled page is shown; the contact button's chooser holds the mail with the app version and device lines. */
	private static void showsThePageAndMailsContact(Activity activity, View about) throws Exception {
		// The root view passed in must hold both the WebView and the contact button. That lets one
		// helper serve the dialog's decor view and the About screen's layout alike.
		assertEquals("file:///android_asset/about.html", shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
		about.findViewById(R.id.contact).performClick();
		// The started intent is read from the activity passed in, so callers must pass the one
		// that owns the contact button: home for the dialog, the About screen on a tablet.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { activity.getString(R.string.mailContact) }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail body starts with two blank lines, a rule of twelve dashes, the signature
		// string, a blank line, then the version line. The value 1.0 matches the app_version that
		// the push registration test expects.
		assertTrue(text, text.startsWith("\n\n------------\n" + activity.getString(R.string.sentFromContact) + "\n\nVersion : 1.0\n"));
		assertTrue(text, text.contains("\nDevice : " + Build.MODEL + " (" + Build.BRAND + " " + Build.DEVICE + " / " + Build.PRODUCT + ")\n"));
	}

	@Test
	public void onAPhoneTheAboutItemShowsTheDialog() throws Exception {
		Activity home = Host.launch().get();
		shadowOf(home).clickMenuItem(R.id.about);
		// The dialog can appear after the click returns, so this polls for up to five seconds.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(home.getString(R.string.about), shadowOf(dialog).getTitle());
		showsThePageAndMailsContact(home, dialog.getWindow().getDecorView());
	}

	@Test
	@Config(qualifiers = "+large")
	public void onATabletTheAboutItemOpensTheAboutScreen() throws Exception {
		Activity home = Host.launch().get();
		shadowOf(home).clickMenuItem(R.id.about);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The +large qualifier alone turns the menu item from a dialog into a started
		// AboutActivity. The start is only recorded, so the next line builds the activity from the
		// intent.
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		// The screen text must open on the bar showing the About title.
		assertTrue(Host.screenText(about).startsWith("[bar] " + home.getString(R.string.about)));
		showsThePageAndMailsContact(about, Host.layout(about));
	}
}
