package com.cytaria.app.utils.gcm;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Kicks off the registration process
 */
public final class GcmRegistrar {
    static AsyncTask<Void, Void, Void> registrationTask;

    /**
     * Registers with GCM if there is no registration id yet, else registers
     * the id with the app server if that has not been done.
     */
    public static void checkRegistration(final Context context) {

        // Get current device registration ID
        final String regId = com.google.android.a.c_2.d(context);
        if (regId.equals("")) {
            com.google.android.a.c_2.a(context, new String[]{"YOUR_GCM_SENDER_ID"});
        } else {
            if (!com.google.android.a.c_2.g(context)) {
                // Try to register again, but not in the UI thread.
                registrationTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        boolean registered =
                                DeviceRegistrar.register(context, regId);

                        // All attempts to register with the app server
                        // failed, so unregister the device from GCM.
                        if (!registered) {
                            com.google.android.a.c_2.a(context);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        registrationTask = null;
                    }
                };
                registrationTask.execute(null, null, null);
            }
        }
    }

}
