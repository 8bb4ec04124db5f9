/*
 * Shows the about page as a dialog: newInstance stores a short type in the arguments, and
 * onCreateView reads it back to choose the theme and the button selectors before inflating the
 * about layout. The WebView is found during view creation but only loaded with the bundled
 * about.html asset in onActivityCreated, once the view exists. Clicks go through onClick: the
 * close button, when the layout has one, dismisses the dialog, and the contact button starts the
 * contact intent.
 */
package com.cytaria.app.fragments;

import android.app.DialogFragment;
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

public class AboutDialogFragment extends DialogFragment implements View.OnClickListener {

    private WebView webView;
    private RobotoButton contactButton, closeRateButton;


    /**
     * The type travels in the arguments bundle rather than a constructor, so it survives the
     * system recreating the fragment.
     */
    public static AboutDialogFragment newInstance(short type) {
        AboutDialogFragment aboutFragment = new AboutDialogFragment();
        Bundle args = new Bundle();
        args.putShort("type", type);
        aboutFragment.setArguments(args);
        return aboutFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        short type = getArguments().getShort("type");
        // Wrapping the activity in a ContextThemeWrapper and cloning the inflater with it makes
        // the inflated views take the theme for this type instead of the activity's own.
        Context themeWrapper = new ContextThemeWrapper(getActivity(),
                ThemeUtils.getDefaultTheme(type));
        LayoutInflater themeInflater = inflater.cloneInContext(themeWrapper);
        View rootView = themeInflater.inflate(R.layout.about, null, false);
        webView = (WebView) rootView.findViewById(R.id.webview);

        closeRateButton = (RobotoButton) rootView.findViewById(R.id.closeRate);
        contactButton = (RobotoButton) rootView.findViewById(R.id.contact);

        // The layout may lack the closeRate button, so it is null-checked; the contact button has
        // no check, so the layout must contain it.
        if (closeRateButton != null) {
            closeRateButton.setBackgroundResource(ThemeUtils.getListSelector(type));
            closeRateButton.setOnClickListener(this);
        }
        contactButton.setBackgroundResource(ThemeUtils.getListSelector(type));
        contactButton.setOnClickListener(this);

        // getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
        // title is set only in dialog mode.
        if (getDialog() != null) getDialog().setTitle(getString(R.string.about));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        webView.loadUrl("file:///android_asset/about.html");
    }

    @Override
    public void onClick(View v) {
        // Any other view id falls through and does nothing.
        switch (v.getId()) {
            case R.id.closeRate:
                dismiss();
                break;

            case R.id.contact:
                startActivity(IntentUtils.createContactIntent(getActivity()));
                break;
        }
    }
}
