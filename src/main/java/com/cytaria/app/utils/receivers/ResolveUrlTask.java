/*
 * Resolves a redirecting URL off the main thread by requesting it and reading its Location header.
 * The target is then passed to URLReceiver.openUrl on the UI thread. Any failure, including a
 * response with no Location header, gives null, and nothing is opened.
 */
package com.cytaria.app.utils.receivers;

import android.os.AsyncTask;

import com.cytaria.app.utils.HttpUtils;

class ResolveUrlTask extends AsyncTask<String, Void, String> {

	final URLReceiver urlReceiver;
	
	ResolveUrlTask (URLReceiver urlReceiver) {	
		this.urlReceiver = urlReceiver;
	}
	
	@Override
	protected String doInBackground(String... params) {
		return getRedirectLocation(params);
	}

	/**
	 * Only the first argument is used.
	 */
	protected String getRedirectLocation(String... url) {
		try {
			return HttpUtils.executeRequest(url[0]).getFirstHeader("Location").getValue();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		onRedirectResolved(result);
	}

	protected void onRedirectResolved(String redirectLocation) {

		super.onPostExecute(redirectLocation);

		// A null result means resolution failed, so no screen is opened.
		if (redirectLocation != null)
			URLReceiver.openUrl(urlReceiver, redirectLocation, true);

	}
}
