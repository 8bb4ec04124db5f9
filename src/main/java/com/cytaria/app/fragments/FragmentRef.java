/*
 * Holds a final reference to one ArticleDetailsFragment, given at construction.
 */
package com.cytaria.app.fragments;

public class FragmentRef {

    final ArticleDetailsFragment fragment;

    public FragmentRef(ArticleDetailsFragment fragment) {
        this.fragment = fragment;
    }
}
