/*
 * Callback that receives parallel arrays of article ids and types, plus the id that was picked.
 */
package com.cytaria.app.adapters;

public interface ArticleClickListener {
	public void onArticleSelected(int[] articleIds, short[] articleTypes, int articleId);
}
