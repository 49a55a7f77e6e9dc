package com.jaldemex.casacam;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.DeviceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private DeviceServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.startDevice();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.stop(server);
    }

    /**
     * Fills the UID and password in the latest dialog and confirms, leaving the name field empty.
     */
    private void add(String uid, String password) {
        main.findViewById(R.id.btn_add_device).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_uid)).setText(uid);
        ((EditText) dialog.findViewById(R.id.edt_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Text of a view in the first row, or "" while the list is still empty, so wait conditions can
     * be polled before any row exists.
     */
    private String rowText(int id) {
        ListView list = main.findViewById(R.id.device_list);
        return list.getChildCount() == 0 ? "" : ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsAnAddedDeviceAndItsStatus() throws Exception {
        add(TestEnv.UID, TestEnv.PASSWORD);
        TestEnv.waitFor("the device online", 10000, () -> rowText(R.id.txt_status).equals("Online"));
        assertEquals(TestEnv.UID, rowText(R.id.txt_uid));
        assertEquals(TestEnv.UID, rowText(R.id.txt_name));

        ListView list = main.findViewById(R.id.device_list);
        list.getChildAt(0).findViewById(R.id.btn_events).performClick();
        Intent events = shadowOf(main).getNextStartedActivity();
        assertEquals(EventListActivity.class.getName(), events.getComponent().getClassName());
        assertEquals(TestEnv.UID, events.getStringExtra("dev_uid"));
        // A tap on the row itself, rather than on its events button, opens the live view.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(LiveViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsInTheListUntilTheDeviceIsAddedAgain() throws Exception {
        // The wrong-password status stays in the row until the same UID is added again with the
        // right password, which must replace it and bring the device online.
        add(TestEnv.UID, "nope");
        TestEnv.waitFor("the refusal", 10000, () -> rowText(R.id.txt_status).equals("Wrong password"));
        add(TestEnv.UID, TestEnv.PASSWORD);
        TestEnv.waitFor("the device online", 10000, () -> rowText(R.id.txt_status).equals("Online"));
    }

    @Test
    public void emptyUidIsRefused() {
        // A UID of only spaces counts as empty: a toast is shown and nothing is stored.
        add("  ", TestEnv.PASSWORD);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.tips_uid_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), DatabaseManager.GetAll());
    }

    @Test
    public void pushWhileInFrontTellsWhichDevice() {
        TestEnv.addDevice(TestEnv.PASSWORD);
        Intent push = new Intent().putExtra("uid", TestEnv.UID).putExtra("alert", "Motion");
        // The push names the device by UID, and the toast shows its stored nickname.
        IOTCGCMService.onCustomMessage(main, push, 0, 1700000000L);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Alarm from Garden", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectivityBroadcastsResetAndCloseEveryCamera() throws Exception {
        TestEnv.addDevice(TestEnv.PASSWORD);
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        // The client is fetched only after this first no-network broadcast, because the end of the
        // test shows that such a broadcast replaces the cached client.
        NetworkReceiverBroadcast(cm, null);
        MetaClient.Client client = CameraSet.GetMetaClient(TestEnv.UID);
        P2PTunnel tunnel = (P2PTunnel) client.GetTunnel();
        TestEnv.waitFor("the connection", 5000, () -> tunnel.IsConnected(0));
        int port = server.getPort();
        server.stop();
        TestEnv.waitFor("the lost connection", 5000, () -> tunnel.GetStatus() == P2PTunnel.STATUS_OFFLINE);
        // Same port, UID and password, so the existing tunnel can reach the server again.
        server = new DeviceServer(port, -1, Collections.singletonMap(TestEnv.UID, TestEnv.PASSWORD));
        NetworkReceiverBroadcast(cm, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestEnv.waitFor("the reset connection", 5000, () -> tunnel.IsConnected(0));

        NetworkReceiverBroadcast(cm, null);
        // With no network the tunnel is offline at once, without a wait, and CameraSet hands out a
        // different client afterwards.
        assertEquals(P2PTunnel.STATUS_OFFLINE, tunnel.GetStatus());
        assertNotSame(client, CameraSet.GetMetaClient(TestEnv.UID));
    }

    /**
     * Sets what ConnectivityManager reports as active, where null means no network. Then delivers
     * a connectivity broadcast straight to a new receiver, which reads the state just set.
     */
    private void NetworkReceiverBroadcast(ConnectivityManager cm, NetworkInfo network) {
        shadowOf(cm).setActiveNetworkInfo(network);
        new NetworkStateReceiver().onReceive(main, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
