package com.belmeto.base.fcm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

// J22: the push service is what the manifest names for Firebase's messaging event, and a message reaches it.
@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {

    static class Received extends FCMMessagingService {
        RemoteMessage message;

        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            super.onMessageReceived(remoteMessage);
            message = remoteMessage;
        }
    }

    @Test
    public void declaredForMessagingEventAndReceivesAMessage() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(event, 0);
        assertEquals(1, services.size());
        assertEquals(FCMMessagingService.class.getName(), services.get(0).serviceInfo.name);

        // A data message as Google Play services hands it over.
        Received service = Robolectric.buildService(Received.class).create().get();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "0:1")
                .putExtra("from", "1234")
                .putExtra("title", "New event");
        service.handleIntent(message);
        assertEquals("0:1", service.message.getMessageId());
        assertEquals("New event", service.message.getData().get("title"));
    }
}
