/*
 * Subclass whose single override returns a fixed fully-qualified service class name, whatever
 * context it is given.
 */
package com.cytaria.app;

import android.content.Context;

public class GCMBroadcastReceiver extends com.google.android.a.b_2 {
	 @Override
	 protected String a(Context context) {
		 return "com.cytaria.app.utils.gcm.GCMIntentService";
	 }

}
