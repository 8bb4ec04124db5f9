/*
 * Stores a fetched ListAlaune through the alaune provider off the UI thread, then reloads the
 * list. It reads the rid values already stored for the current type, inserts each fetched entry
 * while striking its id from that set, deletes rows for the ids left over, and posts
 * AlauneLoaderRestartTask to the UI thread.
 */
package com.cytaria.app.fragments;

import android.database.Cursor;

import com.cytaria.app.R;
import com.cytaria.app.database.Alaune;
import com.cytaria.app.database.fakeclasses.ListAlaune;
import com.cytaria.app.utils.UriUtils;

import java.util.ArrayList;

class AlauneSyncTask implements Runnable {
    final AlauneCallback parent;
    final ListAlaune alaune;

    AlauneSyncTask(AlauneCallback parent, ListAlaune alaune) {
        this.parent = parent;
        this.alaune = alaune;
    }

    @Override
    public void run() {
        try {
            Cursor cursor = parent.fragment.getSherlockActivity().getContentResolver().query(UriUtils.contentUri(parent.fragment.getString(R.string.alaune_provider)),
                    new String[]{"rid"}, ("type = " + parent.fragment.currentType), null, null);
            ArrayList<Integer> ids = new ArrayList<Integer>();
            // Without the count check the do-while would read a row from an empty cursor.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ids.add(cursor.getInt(cursor.getColumnIndex("rid")));
                } while (cursor.moveToNext());
            }
            cursor.close();

            for (Alaune entry : alaune) {
                // Type 0 is stored on the entry as 1, while getContentValues still receives the
                // raw currentType; with currentType 0, entry.type becomes 1 and the call gets 0.
                entry.type = parent.fragment.currentType == 0 ? (short) 1 : parent.fragment.currentType;
                // Boxing with new Integer makes remove(Object) run instead of remove(int index),
                // so the id itself is removed, not the element at that position.
                if (ids.contains(new Integer(entry.post_id)))
                    ids.remove(new Integer(entry.post_id));
                parent.fragment.getSherlockActivity().getContentResolver().insert(UriUtils.contentUri(parent.fragment.getString(R.string.alaune_provider)),
                        entry.getContentValues(parent.fragment.currentType));
            }

            // Remove stored entries that are no longer in the fetched list
            for (int i : ids)
                parent.fragment.getSherlockActivity().getContentResolver().delete(UriUtils.contentUri(parent.fragment.getString(R.string.alaune_provider)),
                        "rid = " + i, null);

            parent.fragment.getSherlockActivity().runOnUiThread(new AlauneLoaderRestartTask(this));
        } catch (Exception e) {
        }
    }
}
