package com.cytaria.app.network.spiceservices;

import android.app.Notification;

import com.octo.android.robospice.Jackson2SpringAndroidSpiceService;

/**
 * Spice service for the Jackson 2 models. Without a notification the service never goes to the
 * foreground.
 */
public class JacksonSpringAndroidWithoutNotificationSpiceService extends Jackson2SpringAndroidSpiceService {

    @Override
    public Notification createDefaultNotification() {
        return null;
    }
}
