/*
 * Clears the stored integer lists of pending notifications and their types when the
 * notification-delete broadcast arrives, so later notifications start from empty lists.
 */
package com.cytaria.app.utils.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.cytaria.app.utils.PreferencesUtils;

public class NotificationDeleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Only this action clears anything, and both lists are cleared together.
		if (intent.getAction().equals("com.cytaria.app.utils.gcm.notifications.notification_delete")) {
			
			// clear notification list
			PreferencesUtils.clearIntList(PreferenceManager.getDefaultSharedPreferences(context), "notifications_array", context);
			PreferencesUtils.clearIntList(PreferenceManager.getDefaultSharedPreferences(context), "notifications_array_types", context);
		}
	}

}
