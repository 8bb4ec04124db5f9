package com.cytaria.app.utils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Device helpers
 */
public class DeviceUtils {

    /**
     * A large or extra large screen counts as a tablet.
     */
    public static boolean isTablet(final Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int dpToPx(final int dp, final Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The title gives way to the table of contents only on tablets, so only tablets show it again.
     */
    public static boolean shouldShowTitle(final Context context) {
        return isTablet(context);
    }
}
