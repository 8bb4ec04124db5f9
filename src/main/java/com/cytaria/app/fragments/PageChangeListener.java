package com.cytaria.app.fragments;

/**
 * Notified with the chosen site type and its position in the site menu.
 */
public interface PageChangeListener {
    public void onPageChanged(int siteType, int position);
}
