/*
 * Sends startActivity calls to the host activity's startActivityForResult with request code 0,
 * only while attached.
 */
package com.cytaria.app.fragments;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragment;

public class ActivityResultFragment extends SherlockFragment {

    @Override
    public void startActivity(Intent intent) {
        if (isAdded())
            getActivity().startActivityForResult(intent, 0);
    }
}
