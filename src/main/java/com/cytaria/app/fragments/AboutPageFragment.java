/*
 * Shows the same about layout as an embedded page rather than a dialog. The short type passed to
 * newInstance is kept in the arguments and read back in onCreateView to choose the theme and the
 * contact button's selector. The saved WebView is filled from the bundled about.html asset in
 * onActivityCreated, after the view exists.
 */
package com.cytaria.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cytaria.app.R;
import com.cytaria.app.ui.fonts.RobotoButton;
import com.cytaria.app.utils.IntentUtils;
import com.cytaria.app.utils.ThemeUtils;

public class AboutPageFragment extends ActivityResultFragment implements View.OnClickListener {

    private WebView webView;


    public static AboutPageFragment newInstance(short type) {
        AboutPageFragment aboutFragment = new AboutPageFragment();
        Bundle args = new Bundle();
        args.putShort("type", type);
        aboutFragment.setArguments(args);
        return aboutFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        short type = getArguments().getShort("type");
        // The theme comes from getTheme with a fixed second argument of "0", not from
        // getDefaultTheme as in the dialog form.
        Context themeWrapper = new ContextThemeWrapper(getActivity(),
                ThemeUtils.getTheme(type, "0"));
        LayoutInflater themeInflater = inflater.cloneInContext(themeWrapper);
        View rootView = themeInflater.inflate(R.layout.about, null, false);
        RobotoButton contactButton = (RobotoButton) rootView.findViewById(R.id.contact);
        contactButton.setBackgroundResource(ThemeUtils.getListSelector(type));
        contactButton.setOnClickListener(this);
        webView = (WebView) rootView.findViewById(R.id.webview);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        webView.loadUrl("file:///android_asset/about.html");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact:
                // This startActivity is the ActivityResultFragment override: the contact intent is
                // started for a result through the host activity, and not at all if the fragment
                // is detached.
                startActivity(IntentUtils.createContactIntent(getActivity()));
                break;
        }
    }
}
