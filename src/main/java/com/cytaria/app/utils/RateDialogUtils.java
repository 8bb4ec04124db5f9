/*
 * Configures a dialog through the b.a.a.a_2 builder chain with 10, INCREMENTAL, DARK, a
 * RateDialogListener for site coloring and the rate_app string.
 */
package com.cytaria.app.utils;

import android.app.Activity;

import com.cytaria.app.R;

/**
 * Rate dialog helper
 */
public class RateDialogUtils {

    public static void showRateDialog (final Activity activity, final short siteId) {
        b.a.a.a_2.a(activity)
                .b(10)
                .a(b.a.a.j.INCREMENTAL)
                .a(b.a.a.c_2.DARK)
                .a(new RateDialogListener(siteId, activity))
                .a(R.string.rate_app)
                .a();
    }

}
