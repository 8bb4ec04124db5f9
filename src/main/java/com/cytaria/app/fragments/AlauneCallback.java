/*
 * Receives the RoboSpice ListAlaune result for the fragment's current type. On success, while the
 * fragment is attached, it stores the current time under "alaune_lastUpdate_" plus the type (type
 * 3 gives alaune_lastUpdate_3) and passes the list to an AlauneSyncTask on a new thread; failures
 * are only printed.
 */
package com.cytaria.app.fragments;

import android.preference.PreferenceManager;

import com.cytaria.app.database.fakeclasses.ListAlaune;
import com.cytaria.app.utils.PreferencesUtils;

import java.util.Calendar;

class AlauneCallback implements com.octo.android.robospice.request.listener.RequestListener<ListAlaune> {
    final ListArticlesFragment fragment;

    AlauneCallback(ListArticlesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {
        e.printStackTrace();
    }

    @Override
    public void onRequestSuccess(ListAlaune alaune) {
        if (fragment.isAdded()) {
            PreferencesUtils.commitEditor(PreferenceManager.getDefaultSharedPreferences(fragment.getSherlockActivity()).edit().
                    putLong("alaune_lastUpdate_" + fragment.currentType, Calendar.getInstance().getTimeInMillis()));

            new Thread(new AlauneSyncTask(this, alaune)).start();
        }
    }
}
