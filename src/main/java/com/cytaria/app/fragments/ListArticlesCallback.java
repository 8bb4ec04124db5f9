/*
 * Handles the outcome of a list-page request for a ListArticlesFragment, reading and writing the
 * fragment's fields directly. On failure it may show an error view with a retry button, displays a
 * message, stops the loading indicators and rolls the page number back. On success it records the
 * update time, then stores the received articles and their attachments and starts any needed
 * content fetches on a background thread. At the end it restarts the fragment's loader 0 on the UI
 * thread so the list reads the provider again.
 */
package com.cytaria.app.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.cytaria.app.R;
import com.cytaria.app.activities.HomeActivity;
import com.cytaria.app.database.InitArticleJSON;
import com.cytaria.app.database.fakeclasses.ListInitArticlesJSON;
import com.cytaria.app.utils.HttpUtils;
import com.cytaria.app.utils.PreferencesUtils;
import com.cytaria.app.utils.SiteUtils;
import com.cytaria.app.utils.UriUtils;

import java.util.Calendar;

class ListArticlesCallback implements com.octo.android.robospice.request.listener.RequestListener<ListInitArticlesJSON> {
    final ListArticlesFragment fragment;

    ListArticlesCallback(ListArticlesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRequestFailure(SpiceException spiceException) {
        // A null adapter means no list has been shown yet, so the error layout replaces the empty
        // view; when articles are already on screen only the message below appears.
        if (fragment.articlesAdapter == null) {
            LayoutInflater inflater = LayoutInflater.from(fragment.getSherlockActivity());
            View emptyView = inflater.inflate(R.layout.listarticles_error, null);
            emptyView.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((HomeActivity) fragment.getSherlockActivity()).tracker.trackEvent("error_loading_content", "retry_button_clicked", SiteUtils.getSiteName(fragment.getSherlockActivity(),
                            fragment.currentType), 0L);
                    // Puts the fragment's normal empty view back before refetching, so the error
                    // layout goes away while the list and cover requests run again.
                    fragment.listView.setEmptyView(fragment.emptyView);
                    fragment.fetchArticles();
                    fragment.fetchAlaune();
                }
            });
            fragment.listView.setEmptyView(emptyView);
        }
        // Clears any message still queued so repeated failures don't stack alerts.
        Crouton.cancelAllCroutons();
        if (spiceException.getMessage().equals("Network is not available")) {
            // No internet access
            Crouton.makeText(fragment.getSherlockActivity(), fragment.getString(R.string.error_network_unavailable), Style.ALERT).show();
        } else {
            // A cancelled request gets no message, and any other failure gets the generic
            // communication error.
            if (!spiceException.getMessage().contains("Request has been cancelled"))
                Crouton.makeText(fragment.getSherlockActivity(), fragment.getString(R.string.error_communication), Style.ALERT).show();
        }
        spiceException.printStackTrace();
        // Clearing the flag and invalidating the menu lets the menu be rebuilt for the finished
        // request; invalidateOptionsMenu is only called while the fragment is attached.
        fragment.refreshing = false;
        if (fragment.isAdded()) fragment.getSherlockActivity().invalidateOptionsMenu();
        fragment.listView.stopLoading();
        fragment.swipeContainer.setRefreshing(false);
        // Keeps currentPage on the last page that did load, so a later load asks for the failed
        // page again.
        fragment.currentPage = fragment.previousPage; // Revert current page number

    }

    @Override
    public void onRequestSuccess(final ListInitArticlesJSON json) {
        try {
            fragment.refreshing = false;

            // An empty page ends here: no timestamp is saved, nothing is inserted and the loader
            // is not restarted; only the menu is refreshed.
            if (json.getPosts().size() == 0) {
                fragment.getSherlockActivity().invalidateOptionsMenu();
                return;
            }

            // Save last update time
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.getSherlockActivity());
            Editor edit = preferences.edit();
            // The key is per site type, so currentType 3 writes "articles_lastUpdate_3"; the value
            // is the current epoch time in milliseconds.
            edit.putLong("articles_lastUpdate_" + fragment.currentType, Calendar.getInstance().getTimeInMillis());
            PreferencesUtils.commitEditor(edit);

            // Launch inserts
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (InitArticleJSON article : json.getPosts()) {
                        // Stops the whole loop as soon as the fragment is detached, because every
                        // step below reaches the content resolver through its activity.
                        if (!fragment.isAdded())
                            return;
                        // Each article has its own try, so a failure on one is dropped and the
                        // loop moves on to the next.
                        try {
                            // Inside a single-site list the article is stamped with that site's
                            // type, while with type 0 the type from the JSON is kept; the type
                            // chosen here also keys the content and list queries below.
                            if (fragment.currentType != 0)
                                article.type = fragment.currentType;
                            article.updateIconType();
                            // Writes the article row first, then all of its attachments in one
                            // bulk insert.
                            fragment.getSherlockActivity().getContentResolver()
                                    .insert(UriUtils.contentUri(fragment.getString(R.string.listarticles_provider)), article.getContentValues(fragment.getSherlockActivity()));
                            fragment.getSherlockActivity().getContentResolver()
                                    .bulkInsert(UriUtils.contentUri(fragment.getString(R.string.attachments_provider)), article.getAttachmentsContentValues());

                            // If content is not in database, then fetch it
                            Cursor c = fragment.getSherlockActivity().getContentResolver()
                                    .query(UriUtils.contentUri(fragment.getString(R.string.contents_provider)), new String[] { "articleId" }, "articleId = " + article.id
                                            + " AND type = " + article.type, null, null);
                            // No stored content for this id and type, so it is requested once.
                            if (c.getCount() == 0) {
                                fragment.fetchArticleOnce(article.id, article.type);
                            } else {
                                // Fetch content on WiFi if article is not
                                // completely loaded
                                Cursor cursor = fragment.getSherlockActivity().getContentResolver()
                                        .query(UriUtils.contentUri(fragment.getString(R.string.listarticles_provider)), new String[] { "current_page" }, "rid = " + article.id + " AND type = "
                                                + article.type, null, null);
                                cursor.moveToFirst();
                                // Stored content with current_page above -1 is only refetched on
                                // WiFi. The list row was inserted just above, so moveToFirst is
                                // expected to find it.
                                if (HttpUtils.isWifiConnected(fragment.getSherlockActivity()) && cursor.getInt(cursor.getColumnIndex("current_page")) > -1) {
                                    fragment.fetchArticleOnce(article.id, article.type);
                                }
                                cursor.close();
                            }
                            c.close();
                        } catch (Exception e) {
                        }
                    }

                    // Communicate that list changed to the widget
                    if (fragment.isAdded()) {
                        try {
                            // The refresh broadcast is only sent on Honeycomb or newer, and any
                            // failure while sending it is ignored.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                Intent updateWidget = new Intent();
                                updateWidget.setAction("com.cytaria.app.widget.REFRESH");
                                updateWidget.putExtra("from_app", true);
                                fragment.getSherlockActivity().sendBroadcast(updateWidget);
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Checked again because the fragment may have been detached while the inserts
                    // ran.
                    if (fragment.isAdded()) {
                        // Reload cursor
                        fragment.getSherlockActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Notify the host when the first page of the global list is loaded
                                    if (fragment.currentPage == 1 && fragment.currentType == 0 && fragment.articlesHost != null)
                                        fragment.articlesHost.onFirstPageLoaded();
                                    // Restarting an existing loader makes it query again and see
                                    // the new rows; initLoader is used the first time, when loader
                                    // 0 does not exist yet.
                                    if (fragment.getLoaderManager().getLoader(0) != null) {
                                        fragment.getLoaderManager().restartLoader(0, null, fragment);
                                    } else {
                                        fragment.getLoaderManager().initLoader(0, null, fragment);
                                    }
                                } catch (Exception e) {
                                }
                            }

                        });
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    }
}
