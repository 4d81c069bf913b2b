package com.capacitorjs.plugins.pushnotifications;

import com.google.firebase.messaging.FirebaseMessagingService;

import common.BundleHolder;

/**
 * Passes every incoming push message and every new registration token straight to
 * PushNotificationsPlugin.
 */
public class a_2 extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(BundleHolder remoteMessage) {
        PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        PushNotificationsPlugin.onNewToken(token);
    }
}
