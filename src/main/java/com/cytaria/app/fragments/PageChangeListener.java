package com.cytaria.app.fragments;

/**
 * Notified with the new page number and the total page count.
 */
public interface PageChangeListener {
    public void onPageChanged(int newPageNumber, int totalPageCount);
}
