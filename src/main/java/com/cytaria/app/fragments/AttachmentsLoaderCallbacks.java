/*
 * Loader callbacks that query the attachments provider for the fragment's articleId and, when rows
 * arrive, open the gallery through a GalleryLaunchTask on a new thread. imageUrl names the image
 * to start on, and GalleryLaunchTask rewrites this field in place while finding the start
 * position.
 */
package com.cytaria.app.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.cytaria.app.R;
import com.cytaria.app.utils.UriUtils;

class AttachmentsLoaderCallbacks implements LoaderCallbacks {

    final ArticleDetailsFragment fragment;
    String imageUrl;

    public AttachmentsLoaderCallbacks(ArticleDetailsFragment fragment, String imageUrl) {
        this.fragment = fragment;
        this.imageUrl = imageUrl;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Uri.Builder builder = UriUtils.contentUri(fragment.getString(R.string.attachments_provider)).buildUpon();
        builder.appendQueryParameter("rid", fragment.articleId + "");
        return new CursorLoader(fragment.getSherlockActivity(), builder.build(), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        handleCursor(loader, (Cursor) cursor);
    }

    public void handleCursor(Loader<Cursor> loader, Cursor cursor) {
        // With no attachment rows the gallery is not opened at all.
        if (cursor.getCount() != 0) new Thread(new GalleryLaunchTask(this, cursor)).start();
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}
