package com.torsavio.partial;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jaldemex.casacam.IOTCGCMService;
import com.jaldemex.casacam.MainActivity;
import com.jaldemex.casacam.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

    /** Forgets the token and its registration, which outlive a test in static fields. */
    @After
    public void tearDown() throws Exception {
        IOTCPushMessageService2._GCMToken = "";
        forgetRegistration();
    }

    /** Forgets the registered flag and the registered devices, as a new process would. */
    private static void forgetRegistration() throws Exception {
        Field init = GooglePushManager.class.getDeclaredField("isInitServerToken");
        init.setAccessible(true);
        init.set(GooglePushManager.sharedGooglePushManager(), false);
        Field devices = GooglePushManager.class.getDeclaredField("devices");
        devices.setAccessible(true);
        ((java.util.Map<?, ?>) devices.get(null)).clear();
    }

    /** The service that firebase-messaging hands a message to: the one PackageManager resolves. */
    @SuppressWarnings("unchecked")
    private static FirebaseMessagingService messagingService() throws Exception {
        Context context = TestEnv.context();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        Class<?> service = Class.forName(context.getPackageManager().resolveService(event, 0).serviceInfo.name);
        return (FirebaseMessagingService) Robolectric.buildService((Class<? extends Service>) service).create().get();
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
    public void iotcMessagePostsANotificationOrTellsTheFrontScreen() throws Exception {
        FirebaseMessagingService service = messagingService();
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
    public void serviceGoesForegroundWithAnIconAndAnIntentThatOpensTheApp() {
        Notification foreground = shadowOf(Robolectric.buildService(IOTCGCMService.class).create().get()).getLastForegroundNotification();
        assertNotNull(foreground.getSmallIcon());
        assertEquals(MainActivity.class.getName(), shadowOf(foreground.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messageWithoutAlertPostsNothing() {
        Robolectric.buildService(IOTCGCMService.class).create().get().onMessageReceived(message("uid", "CAM0001", "alert", ""));
        assertEquals(0, posted().size());
    }

    @Test
    public void marsMessagesPostNotificationsTitledWithTheirNames() throws Exception {
        FirebaseMessagingService service = messagingService();
        service.onMessageReceived(message("message", "{\"uuid\":\"CAM0001\",\"name\":\"Garden\",\"alert\":\"Door opened\"}"));
        service.onMessageReceived(message("uuid", "CAM0002", "name", "Porch", "alert", "Motion", "timestamp", "1700000000"));
        List<Notification> posted = posted();
        assertEquals(2, posted.size());
        assertEquals("Garden", shadowOf(posted.get(0)).getContentTitle());
        assertEquals("Door opened", shadowOf(posted.get(0)).getContentText());
        assertEquals("Porch", shadowOf(posted.get(1)).getContentTitle());
        assertEquals("Motion", shadowOf(posted.get(1)).getContentText());
    }

    /** A PushServer with the app pointed at it. */
    private static PushServer pushServer() throws Exception {
        PushServer server = new PushServer(0);
        IOTCPushMessageService2._ServerURL = "http://localhost:" + server.getPort() + "/tpns";
        DatabaseManager.Init(TestEnv.context());
        return server;
    }

    @Test
    public void startRegistersTheSavedTokenAndMapsEveryStoredDevice() throws Exception {
        PushServer server = pushServer();
        Context context = TestEnv.context();
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("IOTC_REG_GCMID", "token-saved").putString("IOTC_REG_PACKAGE", context.getPackageName()).commit();
        DatabaseManager.Save(new DeviceInfo("CAM0101", 0, "Gate", "1"));
        DatabaseManager.Save(new DeviceInfo("CAM0102", 0, "Yard", "2"));
        Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.waitFor("both mappings", 10000, () -> server.mappings.size() == 2);
        assertEquals("[token-saved]", server.tokens.values().toString());
        assertTrue(GooglePushManager.sharedGooglePushManager().isRegisterDevice("CAM0101"));
        assertTrue(GooglePushManager.sharedGooglePushManager().isRegisterDevice("CAM0102"));

        forgetRegistration();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.waitFor("both mappings again", 10000, () -> GooglePushManager.sharedGooglePushManager().isRegisterDevice("CAM0101")
                && GooglePushManager.sharedGooglePushManager().isRegisterDevice("CAM0102"));
        assertTrue(GooglePushManager.sharedGooglePushManager().isInitToken());
        server.stop();
    }

    @Test
    public void deviceAddedBeforeTheTokenIsMappedWhenTheTokenComes() throws Exception {
        PushServer server = pushServer();
        Robolectric.buildActivity(MainActivity.class).setup();
        DatabaseManager.Save(new DeviceInfo("CAM0201", 0, "Shed", "1"));
        IOTCPushMessageService2.UpdateDevice("CAM0201", 0);
        messagingService().onNewToken("token-new");
        TestEnv.waitFor("the mapping", 10000, () -> GooglePushManager.sharedGooglePushManager().isRegisterDevice("CAM0201"));
        assertEquals("[token-new]", server.tokens.values().toString());
        assertEquals(1, server.mappings.size());
        server.stop();
    }

    @Test
    public void registrationMapsAndUnmapsTheDevice() throws Exception {
        PushServer server = pushServer();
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
