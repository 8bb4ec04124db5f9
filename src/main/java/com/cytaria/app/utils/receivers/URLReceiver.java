/*
 * Entry activity for incoming links. It reads the intent's data URL, resolves feedproxy.google.com
 * redirects in the background through ResolveUrlTask, and sends every other URL straight to
 * openUrl. openUrl maps one of four known site prefixes to a short site type and strips that
 * prefix. It then opens the home screen for a bare site, the store for "m/..." paths, the article
 * details for an id, or the contact screen; anything else shows a not-supported toast.
 */
package com.cytaria.app.utils.receivers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cytaria.app.R;
import com.cytaria.app.activities.DetailsArticlesActivity;
import com.cytaria.app.activities.HomeActivity;
import com.cytaria.app.utils.HttpUtils;
import com.cytaria.app.utils.IntentUtils;

public class URLReceiver extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		try {
			super.onCreate(savedInstanceState);
	
			// A missing data URL makes contains throw, and the catch below just finishes the
			// activity.
			String url = getIntent().getDataString();
	
			// redirect
			if (url.contains("feedproxy.google.com"))
				new ResolveUrlTask(this).execute(url);
			else
				openUrl(this, url, true);
			
		} catch (Exception e) {
			finish();
		}
	}
	
	/**
	 * When finish is true, the calling activity is closed after routing, and the not-supported
	 * toast is allowed to show.
	 */
	public static void openUrl (final Activity activity, String url, boolean finish) {
		
		// determine type
		final short type;
		
		// Both the www and the bare host forms are stripped. The site types are 1, 3, 7 and 4; an
		// unknown host gives 0 and leaves the URL whole.
		if (url.contains("http://www.site-one.example/") || url.contains("http://site-one.example/")) {
			url = url.replace("http://www.site-one.example/", "").replace("http://site-one.example/", "");
			type = 1;
		} else if (url.contains("http://www.site-two.example/") || url.contains("http://site-two.example/")) {
			url = url.replace("http://www.site-two.example/", "").replace("http://site-two.example/", "");
			type = 3;
		} else if (url.contains("http://www.site-three.example/") || url.contains("http://site-three.example/")) {
			url = url.replace("http://www.site-three.example/", "").replace("http://site-three.example/", "");
			type = 7;
		} else if (url.contains("http://www.site-four.example/") || url.contains("http://site-four.example/")) {
			url = url.replace("http://www.site-four.example/", "").replace("http://site-four.example/", "");
			type = 4;
		} else
			type = 0;

		if (url.length() == 0) {

			// open home activity
			Intent intent = new Intent(activity, HomeActivity.class);
			intent.putExtra("type", type);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);

			if (finish)
				activity.finish();

		} else {

			// get article id
			String[] split = url.split("/");
			String articleId = null;

			try {

				// A first segment of exactly "m" sends the second segment to the store, so "m/abc"
				// passes "abc". The full path is also requested against url_base on a background
				// thread. A bare "m" with no second segment throws into the catch.
				if (split[0].contains("m") && split[0].length() == 1) {

					IntentUtils.openInStore(activity, split[1]);
					
					final String path = url;
					new Thread(new Runnable() {
						@Override
						public void run() {
							HttpUtils.executeGet(activity.getString(R.string.url_base) + path);
						}
					}).start();

					if (finish)
						activity.finish();

				} else {

					// "?p=123" gives articleId "123". Long.parseLong is there only to validate the
					// id: a non-numeric id throws into the catch below.
					if (split[0].contains("?p=")) {
						articleId = split[0].replace("?p=", "");
						Long.parseLong(articleId);
					}
					else {

						// integer value?
						int numericId;
						try {
							// "12345/slug" gives 12345. A non-numeric first segment falls back to
							// the last segment, stripped of "?p=" and of everything from its first
							// underscore, so "news/456_title" gives "456". A literal "-1" segment
							// is handled the same way as a non-numeric one.
							numericId = Integer.parseInt(split[0]);
						} catch (Exception e) {
							numericId = -1;
						}

						if (numericId == -1) {
							
							articleId = split[split.length - 1].replace("?p=", "").replaceAll("_.*", "");
							
						} else
							articleId = numericId + "";
					}

					Intent intent = new Intent(activity, DetailsArticlesActivity.class);
					// The details screen gets one-element arrays, describing a single article at
					// position 0 with the resolved site type. Integer.parseInt throws into the
					// catch if the id is still not numeric.
					intent.putExtra("useGlobalType", new boolean[] { false });
					intent.putExtra("listArticlesTypes", new short[] { type });
					intent.putExtra("currentType", type);
					intent.putExtra("listArticles", new int[] { Integer.parseInt(articleId) });
					intent.putExtra("position", 0);
					activity.startActivity(intent);

					if (finish)
						activity.finish();
				}

			} catch (Exception e) {
				
				e.printStackTrace();

				// The catch also receives routing failures. The contact paths, with or without a
				// trailing slash, open the contact screen instead of the toast.
				if (split[0].equals("contact") || split[0].equals("contact/") || split[0].equals("formulaire-de-contact") || split[0].equals("formulaire-de-contact/")) {
					activity.startActivity(IntentUtils.createContactIntent(activity));
					if (finish)
						activity.finish();
				} else {
					if (finish)
						Toast.makeText(activity, R.string.url_not_supported_message, Toast.LENGTH_LONG).show();
					if (finish)
						activity.finish();
				}
			}
		}
	}
}
