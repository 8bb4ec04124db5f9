/*
 * Builds a horizontal shake from four 100 ms translate steps chained by start offsets, so the
 * whole shake runs for 400 ms.
 */
package com.cytaria.app.utils;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 * Class containing all animations
 */
public class AnimationUtils {

    /**
     * Get a shake animation set
     *
     * @return A shake animation set
     */
    public static AnimationSet createShakeAnimation () {
        // Passing true makes all four steps share the set's interpolator.
        final AnimationSet set = new AnimationSet(true);
        set.setFillEnabled(true);

        Animation animation = new TranslateAnimation(-5, 5, 0, 0);
        animation.setDuration(100);
        set.addAnimation(animation);

        // Offsets of 100, 200 and 300 ms start each step as the previous one ends; after the first
        // 5 px swing the steps alternate direction with 10 px swings.
        animation = new TranslateAnimation(10, -10, 0, 0);
        animation.setDuration(100);
        animation.setStartOffset(100);
        set.addAnimation(animation);

        animation = new TranslateAnimation(-10, 10, 0, 0);
        animation.setDuration(100);
        animation.setStartOffset(200);
        set.addAnimation(animation);

        animation = new TranslateAnimation(10, -10, 0, 0);
        animation.setDuration(100);
        animation.setStartOffset(300);
        set.addAnimation(animation);

        return set;
    }

}
