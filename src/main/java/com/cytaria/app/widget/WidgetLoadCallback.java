/*
 * Listens for a widget article-list request. On either outcome it asks the spice manager to stop
 * and clears the provider's static loading flags, which its constructor sets, so that new loads
 * are accepted again. On success it inserts each article and its attachments through the content
 * providers, forcing the widget's site type when that type is non-zero, and then tells every
 * widget list to reload. On failure it shows an error toast.
 */
package com.cytaria.app.widget;

import android.content.Context;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.cytaria.app.R;
import com.cytaria.app.database.InitArticleJSON;
import com.cytaria.app.database.fakeclasses.ListInitArticlesJSON;
import com.cytaria.app.utils.UriUtils;

class WidgetLoadCallback implements RequestListener<ListInitArticlesJSON> {

	private Context context;
	private short type;
	final WidgetProvider provider;
	
	/**
	 * Creating the callback marks a load as running, which blocks REFRESH broadcasts until the
	 * request ends.
	 */
	public WidgetLoadCallback(WidgetProvider provider, Context context, short type) {
		this.provider = provider;
		this.context = context;
		this.type = type;
		WidgetProvider.articlesLoading = true;
	}

	@Override
	public void onRequestFailure(SpiceException spiceException) {

		try {
			provider.spiceManager.shouldStop();
		} catch (Exception e) { }

		WidgetProvider.firstLaunchLoading = false;
		WidgetProvider.articlesLoading = false;
		
		Toast.makeText(context, R.string.error_widget_loading_comments, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestSuccess(ListInitArticlesJSON listArticlesJSON) {

		try {
			provider.spiceManager.shouldStop();
		} catch (Exception e) { }

		WidgetProvider.firstLaunchLoading = false;
		WidgetProvider.articlesLoading = false;
		
		// create object in database
		for (InitArticleJSON article : listArticlesJSON.getPosts()) {
			try {
				// A type of 0 keeps the type the server sent with the article.
				if (type != 0)
					article.type = type;
				
				article.updateIconType();
				context.getContentResolver().insert(UriUtils.contentUri(context.getString(R.string.listarticles_provider)), article.getContentValues(context));
				context.getContentResolver().bulkInsert(UriUtils.contentUri(context.getString(R.string.attachments_provider)), article.getAttachmentsContentValues());
			} catch (Exception ex) {
				ex.printStackTrace();
				// A failing article shows the error toast, but the loop goes on with the remaining
				// articles.
				onRequestFailure(null);
			}
		}
		
		Toast.makeText(context, R.string.widget_loading_over, Toast.LENGTH_SHORT).show();
		// This makes each list factory run onDataSetChanged and re-query the new rows.
		provider.refreshWidgetList(context);
	}
}
