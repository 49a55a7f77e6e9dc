package com.torsavio.partial;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.jaldemex.casacam.IOTCGCMService;
import com.jaldemex.casacam.MARSGCMService;
import com.jaldemex.casacam.MainActivity;
import com.jaldemex.casacam.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private NotificationManager notifications;

    @Before
    public void setUp() {
        notifications = TestEnv.context().getSystemService(NotificationManager.class);
        MainActivity.n_mainActivity_Status = 0;
        MainActivity._this = null;
    }

    /** The push notifications (not the services' foreground one). */
    private List<Notification> posted() {
        List<Notification> posted = new ArrayList<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (PushMessage.CHANNEL_ID.equals(notification.getChannelId())) {
                posted.add(notification);
            }
        }
        return posted;
    }

    private static RemoteMessage message(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        bundle.putLong("google.sent_time", 1700000000000L);
        return new RemoteMessage(bundle);
    }

    @Test
    public void iotcMessagePostsANotificationOrTellsTheFrontScreen() {
        IOTCGCMService service = Robolectric.buildService(IOTCGCMService.class).create().get();
        service.onMessageReceived(message("uid", "CAM0001", "alert", "Motion"));
        List<Notification> posted = posted();
        assertEquals(1, posted.size());
        assertEquals("CAM0001", shadowOf(posted.get(0)).getContentTitle());
        assertEquals("Motion", shadowOf(posted.get(0)).getContentText());
        assertEquals(1700000000000L, posted.get(0).when);

        MainActivity.n_mainActivity_Status = 1;
        service.onMessageReceived(message("uid", "CAM0002", "alert", "Door"));
        assertEquals(1, posted().size());
        Intent told = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(MainActivity.class.getName(), told.getAction());
        assertEquals("CAM0002", told.getStringExtra("dev_uid"));
    }

    @Test
    public void messageWithoutAlertPostsNothing() {
        Robolectric.buildService(IOTCGCMService.class).create().get().onMessageReceived(message("uid", "CAM0001", "alert", ""));
        assertEquals(0, posted().size());
    }

    @Test
    public void marsMessageInJsonPostsANotificationTitledWithItsName() {
        MARSGCMService service = Robolectric.buildService(MARSGCMService.class).create().get();
        service.onMessageReceived(message("message", "{\"uuid\":\"CAM0001\",\"name\":\"Garden\",\"alert\":\"Door opened\"}"));
        List<Notification> posted = posted();
        assertEquals(1, posted.size());
        assertEquals("Garden", shadowOf(posted.get(0)).getContentTitle());
        assertEquals("Door opened", shadowOf(posted.get(0)).getContentText());
    }

    @Test
    public void registrationMapsAndUnmapsTheDevice() throws Exception {
        PushServer server = new PushServer(0);
        IOTCPushMessageService2._ServerURL = "http://localhost:" + server.getPort() + "/tpns";
        final List<String> calls = new ArrayList<>();
        GooglePushManager.sharedGooglePushManager().setLis(new GooglePushManager.GooglePushLister() {
            public void onInitGoogleGCMFail() { calls.add("fail"); }
            public void onInitGoogleGCMSuccess() { calls.add("token"); }
            public void onInitGooglePush_DeviceFail(String uid) { calls.add("fail " + uid); }
            public void onInitGooglePush_DeviceSuccess(String uid) { calls.add("mapped " + uid); }
        });
        assertTrue(IOTCPushMessageService2.RegistryGCMByUUID(TestEnv.context(), "sender", "token-1", "com.jaldemex.casacam", "CAM0001", 0));
        TestEnv.waitFor("the mapping", 10000, () -> GooglePushManager.sharedGooglePushManager().isRegisterDevice("CAM0001"));
        assertEquals("token-1", server.tokens.values().iterator().next());
        assertEquals(1, server.mappings.size());
        assertTrue(GooglePushManager.sharedGooglePushManager().isInitToken());
        assertEquals("[token, mapped CAM0001]", calls.toString());

        IOTCPushMessageService2.RemoveDevice("CAM0001");
        TestEnv.waitFor("the unmapping", 10000, server.mappings::isEmpty);

        Robolectric.buildService(IOTCGCMService.class).create().get().onNewToken("token-2");
        assertEquals("token-2", IOTCPushMessageService2._GCMToken);
        server.stop();
    }

    @Test
    public void unknownDeviceIsNull() {
        DatabaseManager.Init(TestEnv.context());
        assertNull(DatabaseManager.Get("NOPE", 0));
        assertFalse(DatabaseManager.Save(new DeviceInfo(null, 0, "x", "y")));
    }
}
