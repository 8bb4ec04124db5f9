/*
 * Receives two events: one when there are no articles, and one when the first page has loaded.
 */
package com.cytaria.app.utils.listener;

public interface Callback {
	void onNoArticles();

	void onFirstPageLoaded();
}
