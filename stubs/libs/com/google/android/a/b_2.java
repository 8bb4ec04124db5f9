// Stand-in for the GCM client broadcast receiver: hands each push intent it receives to the intent
// service that a(Context) names.
package com.google.android.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class b_2 extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, a(context));
        context.startService(intent);
    }

    /** Class name of the app's intent service. */
    protected abstract String a(Context context);
}
