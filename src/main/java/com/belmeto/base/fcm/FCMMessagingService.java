/*
 * Each override only calls the FirebaseMessagingService version, so received messages, new tokens
 * and creation all get the base class's handling and nothing more.
 */
package com.belmeto.base.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
