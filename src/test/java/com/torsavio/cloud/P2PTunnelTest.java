package com.torsavio.cloud;

import com.jaldemex.casacam.TestEnv;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.DeviceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class P2PTunnelTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private DeviceServer server;
    private P2PTunnel tunnel;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.startDevice();
    }

    @After
    public void tearDown() throws Exception {
        if (tunnel != null) {
            tunnel.CloseTCPService();
        }
        server.stop();
    }

    private P2PTunnel connect(String password) throws Exception {
        tunnel = new P2PTunnel(TestEnv.context(), TestEnv.UID, password);
        TestEnv.waitFor("the login", 5000, () -> tunnel.GetStatus() != P2PTunnel.STATUS_CONNECTING);
        return tunnel;
    }

    @Test
    public void commandGetsItsReply() throws Exception {
        connect(TestEnv.PASSWORD);
        final AtomicReference<byte[]> reply = new AtomicReference<>();
        tunnel.SetGetCommandCallback(new P2PTunnel.ICommandCallback() {
            @Override
            public void OnData(int cmd, int ch, byte[] data) {
                if (cmd == P2PCommand.IOTYPE_GET_STREAMCTRL_RESP && ch == 2) {
                    reply.set(data);
                }
            }
        });
        tunnel.StartAllCommandCallback();
        assertTrue(tunnel.SendCommand(2, P2PCommand.IOTYPE_GET_STREAMCTRL_REQ, P2PCommand.SMsgAVIoctrlGetStreamCtrlReq.parseContent(2)));
        TestEnv.waitFor("the 803 reply", 5000, () -> reply.get() != null);
        assertEquals(2, reply.get()[4]);
    }

    @Test
    public void eventListFiltersByTimeAndChannelAndPagesAt160() throws Exception {
        connect(TestEnv.PASSWORD);
        long now = System.currentTimeMillis();
        JSONArray all = tunnel.GetEventList(-1, now - DAY, now, 0, 0, 0, 5000);
        assertEquals(DeviceServer.PAGE, all.length());
        for (int i = 1; i < all.length(); i++) {
            assertTrue(all.getJSONObject(i - 1).getLong("utctime") >= all.getJSONObject(i).getLong("utctime"));
        }
        JSONArray two = tunnel.GetEventList(2, now - 2 * 3600 * 1000L, now - 3600 * 1000L, 0, 0, 0, 5000);
        assertEquals(6, two.length());
        for (int i = 0; i < two.length(); i++) {
            JSONObject record = two.getJSONObject(i);
            assertEquals(3, record.getInt("channel"));
            long time = record.getLong("utctime");
            assertTrue(time >= now - 2 * 3600 * 1000L && time <= now - 3600 * 1000L);
            assertEquals(time, new P2PCommand.STimeDay(Tools.Base64ToBytes(record.getString("time_buffer"))).getTimeInMillis(true));
        }
        assertEquals(1, two.getJSONObject(5).getInt("endflag"));
    }

    @Test
    public void deletePlaybackRemovesExactlyThatRecording() throws Exception {
        connect(TestEnv.PASSWORD);
        long now = System.currentTimeMillis();
        JSONArray before = tunnel.GetEventList(-1, now - 3600 * 1000L, now, 0, 0, 0, 5000);
        JSONObject victim = before.getJSONObject(2);
        P2PCommand.STimeDay time = new P2PCommand.STimeDay(victim.getLong("utctime"));
        assertTrue(tunnel.DeletePlayback(victim.getInt("channel") - 1, time, 1, 5000));
        assertFalse("deleted twice", tunnel.DeletePlayback(victim.getInt("channel") - 1, time, 1, 5000));
        JSONArray after = tunnel.GetEventList(-1, now - 3600 * 1000L, now, 0, 0, 0, 5000);
        assertEquals(before.length() - 1, after.length());
        for (int i = 0; i < after.length(); i++) {
            assertTrue(after.getJSONObject(i).getLong("utctime") != victim.getLong("utctime")
                    || after.getJSONObject(i).getInt("channel") != victim.getInt("channel"));
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        connect("wrong");
        assertEquals(P2PTunnel.STATUS_WRONG_PASSWORD, tunnel.GetStatus());
        assertFalse(tunnel.IsConnected(0));
        assertNull(tunnel.GetEventList(-1, 0, System.currentTimeMillis(), 0, 0, 0, 1000));
    }

    @Test
    public void absentServerIsOffline() throws Exception {
        server.stop();
        connect(TestEnv.PASSWORD);
        assertEquals(P2PTunnel.STATUS_OFFLINE, tunnel.GetStatus());
        assertFalse(tunnel.SendCommand(0, 1118, new byte[8]));
    }

    @Test
    public void statisticsComeFromTheStream() throws Exception {
        connect(TestEnv.PASSWORD);
        tunnel.SetFPSCalcInterval(500);
        tunnel.StartStream(0);
        TestEnv.waitFor("the frame rate", 5000, () -> tunnel.GetFPS() > 0);
        assertTrue(tunnel.GetBPS() > 0);
        assertEquals(1, tunnel.GetOnLineUserCount());
        assertEquals(0, tunnel.GetFailFPS());
    }
}
