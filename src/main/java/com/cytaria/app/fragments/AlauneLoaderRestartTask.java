/*
 * Runs on the UI thread after a sync to reload the fragment's loader 2: restartLoader when it
 * already exists so the data is queried again, otherwise initLoader to create it. Exceptions are
 * swallowed.
 */
package com.cytaria.app.fragments;

class AlauneLoaderRestartTask implements Runnable {
    final AlauneSyncTask parent;

    AlauneLoaderRestartTask(AlauneSyncTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        try {
            if (parent.parent.fragment.getLoaderManager().getLoader(2) != null)
                parent.parent.fragment.getLoaderManager().restartLoader(2, null, parent.parent.fragment);
            else
                parent.parent.fragment.getLoaderManager().initLoader(2, null, parent.parent.fragment);
        } catch (Exception ignore) {
        }
    }
}
