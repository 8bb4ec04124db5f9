/*
 * List fragment form that turns each startActivity call into startActivityForResult with request
 * code 0.
 */
package com.cytaria.app.fragments;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockListFragment;

public class ActivityResultListFragment extends SherlockListFragment {

    @Override
    public void startActivity(Intent intent) {
        startActivityForResult(intent, 0);
    }
}
