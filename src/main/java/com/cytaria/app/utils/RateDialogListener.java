/*
 * Callback of type b.a.a.b_2 that, when handed a dialog view, paints its dar_container background
 * with the action bar color of the stored site; the other two callbacks do nothing.
 */
package com.cytaria.app.utils;

import android.app.Activity;
import android.view.View;

import com.cytaria.app.R;
import com.cytaria.app.database.InitArticleJSON;

final class RateDialogListener implements b.a.a.b_2 {

    /**
     * Both fields are set once at construction; activity only supplies resources for the color
     * lookup.
     */
    final short siteId;
    final Activity activity;

    RateDialogListener(final short siteId, final Activity activity) {
        this.siteId = siteId;
        this.activity = activity;
    }

    @Override
    public void a(final b.a.a.a_2 dialog, final View dialogView) {
        int backgroundColor;
        // Unknown site ids fall through to the humanoid action bar color.
        switch(siteId) {
            case InitArticleJSON.TYPE_FRANDROID: backgroundColor = activity.getResources().getColor(R.color.actionbar_frandroid); break;
            case InitArticleJSON.TYPE_FRATIZEN: backgroundColor = activity.getResources().getColor(R.color.actionbar_fratizen); break;
            case InitArticleJSON.TYPE_IADDICT: backgroundColor = activity.getResources().getColor(R.color.actionbar_iaddict); break;
            case InitArticleJSON.TYPE_FRAWIN: backgroundColor = activity.getResources().getColor(R.color.actionbar_frawin); break;
            default: backgroundColor = activity.getResources().getColor(R.color.actionbar_humanoid); break;
        }

        dialogView.findViewById(R.id.dar_container).setBackgroundColor(backgroundColor);
    }

    @Override
    public void a() {
    }

    @Override
    public void b() {
    }

}
