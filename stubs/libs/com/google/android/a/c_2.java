// Stand-in for the GCM client registrar. It keeps the registration id and the registered-on-server
// flag in shared preferences. No push service runs here, so registering makes the id on the device
// and delivers it to the app's receiver in a REGISTRATION intent, as the push service would;
// unregistering delivers an "unregistered" REGISTRATION intent the same way.
package com.google.android.a;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class c_2 {
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private c_2() {
    }

    /** The registration id, or "" when not registered. */
    public static String d(Context context) {
        return preferences(context).getString("regId", "");
    }

    /** Registers the device for the given senders. */
    public static void a(Context context, String... senderIds) {
        deliver(context, "registration_id", UUID.randomUUID().toString());
    }

    /** Unregisters the device. */
    public static void a(Context context) {
        deliver(context, "unregistered", context.getPackageName());
    }

    /** Whether the app's server knows the registration id. */
    public static boolean g(Context context) {
        return preferences(context).getBoolean("onServer", false);
    }

    public static void a(Context context, boolean onServer) {
        preferences(context).edit().putBoolean("onServer", onServer).commit();
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString("regId", registrationId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    private static void deliver(Context context, String extra, String value) {
        Intent intent = new Intent(REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(extra, value);
        context.sendBroadcast(intent);
    }
}
