// Stand-in for the crash reporter: logs the exceptions handed to it, nothing is sent.
package com.a.a;

import android.util.Log;

public class d_2 {

    public static void a(Throwable throwable) {
        Log.e("CrashReport", "Caught exception", throwable);
    }
}
