/*
 * Stores integer lists in SharedPreferences as a count under key_size plus one int per index under
 * key_0, key_1 and so on, a layout that load, save and clear all rely on.
 */
package com.cytaria.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.cytaria.app.R;
import com.cytaria.app.database.InitArticleJSON;

import java.util.ArrayList;
import java.util.List;

public class PreferencesUtils {

    public static List<Integer> loadIntList(final SharedPreferences preferences, final String key, final Context context) {
        // A missing count reads as 0 and gives an empty list; a missing element reads as -1.
        final int size = preferences.getInt(key + "_size", 0);
        final List<Integer> list = new ArrayList<Integer>();

        for (int i = 0; i < size; i++) {
            list.add(preferences.getInt(key + "_" + i, -1));
        }

        return list;
    }

    public static boolean saveIntList(final SharedPreferences preferences, final List<Integer> list, final String key, final Context context) {
        final SharedPreferences.Editor editor = preferences.edit();
        // For example, key ids with [5, 9] writes ids_size=2, ids_0=5 and ids_1=9; entries left
        // over from a longer earlier list stay stored but are never read, since loading stops at
        // the count.
        editor.putInt(key + "_size", list.size());

        for (int i = 0; i < list.size(); i++) {
            editor.putInt(key + "_" + i, list.get(i));
        }

        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public static void clearIntList(final SharedPreferences preferences, final String key, final Context context) {
        final int size = preferences.getInt(key + "_size", 0);
        final SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < size; i++) {
            editor.remove(key + "_" + i);
        }
        editor.putInt(key + "_size", 0);
        editor.commit();
    }

    public static void commitEditor(final SharedPreferences.Editor editor) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            // apply, available from API 9, writes asynchronously and reports no result; older
            // versions fall back to the blocking commit.
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Return the right notification value for sites preferences
     *
     * @param context The current context
     * @param siteId The current site
     * @return The notification value
     */
    public static String getNotificationSitesName (final Context context, final short siteId) {
        String result;
        // Only TYPE_FRANDROID has its own value; every other id gets the frawin one.
        switch (siteId) {
            case InitArticleJSON.TYPE_FRANDROID: result = context.getString(R.string.preferences_notifications_sites_frandroid);
                break;
            default: result = context.getString(R.string.preferences_notifications_sites_frawin);
                break;
        }
        return result;
    }

}
