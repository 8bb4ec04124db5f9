/*
 * Handles the reply to an asynchronous article-detail request by writing the article to several
 * content providers and then calling GCMIntentService.handleNotification again. It shares static
 * state with GCMIntentService. Building a callback increments pendingRequests, and both outcomes
 * ask the shared spiceManager to stop. A failure, or a non-null result, resets the counter to 0.
 * On success, the article metadata, table of contents, content and attachments are stored before
 * the notification step runs, so that step's database lookups find the article.
 */
package com.cytaria.app.utils.gcm;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.cytaria.app.R;
import com.cytaria.app.database.ContentArticleJSON;
import com.cytaria.app.utils.UriUtils;
import com.cytaria.app.database.InitArticleJSON;

class ArticleFetchCallback implements com.octo.android.robospice.request.listener.RequestListener<ContentArticleJSON> {
    private Context context;
    private Bundle arguments = null;

    public ArticleFetchCallback(Context context, Bundle arguments) {
        this.context = context;
        this.arguments = arguments;

        // Each callback counts itself as in flight, and handleNotification returns without
        // starting another fetch once this counter exceeds 1.
        ++GCMIntentService.pendingRequests;
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        spiceException.printStackTrace();
        // The counter is cleared outright rather than decremented, so the next push can start a
        // fresh fetch.
        GCMIntentService.pendingRequests = 0;
        try {
            GCMIntentService.spiceManager.shouldStop();
        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestSuccess(ContentArticleJSON result) {

        try {
            // Stopping is requested before anything is stored, so it happens even if storing
            // throws; any exception from shouldStop is ignored.
            GCMIntentService.spiceManager.shouldStop();
        } catch (Exception e) {
        }
        if (result != null) {
            try {
                // The type is overwritten with the static articleType that handleNotification took
                // from the head of its queue, so the stored row matches the (id, type) lookup that
                // handleNotification repeats.
                result.post.type = GCMIntentService.articleType;
                result.post.updateIconType();
                if (result.post.author != null) {
                    context.getContentResolver().insert(UriUtils.contentUri(context.getString(R.string.listarticles_provider)), result.post.getContentValues(context, GCMIntentService.articleType));
                }

                GCMIntentService.articleAuthor = result.post.author.name;

                // When the post has an index, its table-of-contents rows are inserted and the
                // article row selected by "rid = <id>" is flagged as having one.
                if (result.post.customFields.index != null) {
                    for (ContentValues value : result.getTableOfContents()) {
                        context.getContentResolver().insert(UriUtils.contentUri(context.getString(R.string.tableofcontents_provider)), value);
                    }
                    ContentValues updateContent = new ContentValues();
                    updateContent.put("has_a_table_of_content", InitArticleJSON.HAS_A_TABLE_OF_CONTENTS);
                    context.getContentResolver().update(UriUtils.contentUri(context.getString(R.string.listarticles_provider)), updateContent, "rid = " + result.post.id, null);
                }

                // This content row lets the articles/contents join in handleNotification match on
                // re-entry, instead of triggering a content-only fetch.
                context.getContentResolver().insert(UriUtils.contentUri(context.getString(R.string.contents_provider)), result.getContentValues());
                try {
                    // Attachment insert failures are swallowed so that they do not block the
                    // notification.
                    context.getContentResolver().bulkInsert(UriUtils.contentUri(context.getString(R.string.attachments_provider)), result.post.getAttachmentsContentValues());
                } catch (Exception e) {
                }

                // We complete the notification data with the missing article
                GCMIntentService.articleTitle = result.post.title;

                // We need to adjust our notification data
                GCMIntentService.notificationBuilder.setContentTitle(context.getString(R.string.new_article));
                // The empty Bundle passed next has no "remove", "url_promo" or "update" key, so
                // handleNotification goes down its pending-article branch and finds the article
                // just stored.
                GCMIntentService.notificationBuilder.setTicker(context.getString(R.string.new_article) + " : " + GCMIntentService.articleTitle);

                // Let's process the notification
                GCMIntentService.handleNotification(context, new Bundle());
            } catch (Exception e) {
                e.printStackTrace();
                com.a.a.d_2.a(e);
            }
            // The counter is reset for any non-null result, even when storing threw above.
            GCMIntentService.pendingRequests = 0;

        }
    }
}
