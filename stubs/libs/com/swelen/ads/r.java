// Stand-in for the Swelen ad SDK's banner view: no ad is ever served, so once in a window it
// reports failure to its listener.
package com.swelen.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class r extends FrameLayout {
    /** Error code reported when no ad is available. */
    private static final int NO_AD = 1;

    private m listener;

    public r(Activity activity, String slotId) {
        super(activity);
    }

    public void setAdListener(m listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.a(this, NO_AD);
        }
    }
}
