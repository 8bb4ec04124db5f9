// Stand-in for the GCM client intent service base: dispatches the push intents the receiver hands it
// to the callbacks the app overrides.
package com.google.android.a;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class a_2 extends IntentService {
    private final String[] senderIds;

    protected a_2(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (c_2.REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (registrationId != null) {
                c_2.setRegistrationId(context, registrationId);
                c(context, registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String oldId = c_2.d(context);
                c_2.setRegistrationId(context, "");
                d(context, oldId);
            } else if (error != null) {
                // Only an unavailable service is worth retrying, and only when the app agrees.
                if ("SERVICE_NOT_AVAILABLE".equals(error) && a(context, error)) {
                    c_2.a(context, senderIds);
                } else {
                    b(context, error);
                }
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                a(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
            } else {
                a(context, intent);
            }
        }
    }

    /** The device got registrationId. */
    protected abstract void c(Context context, String registrationId);

    /** Registering or unregistering failed with errorId. */
    protected abstract void b(Context context, String errorId);

    /** A push message arrived. */
    protected abstract void a(Context context, Intent intent);

    /** The push service deleted total pending messages. */
    protected abstract void a(Context context, int total);

    /** The device is no longer registered; registrationId is the id it had. */
    protected abstract void d(Context context, String registrationId);

    /** Whether to retry after the recoverable error errorId. */
    protected boolean a(Context context, String errorId) {
        return true;
    }
}
