package com.torsavio.cloud;

import android.graphics.Bitmap;

import com.jaldemex.casacam.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.DeviceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MetaClientTest {
    private DeviceServer server;
    private MetaClient.Client client;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.startDevice();
    }

    @After
    public void tearDown() throws Exception {
        if (client != null) {
            client.Release();
        }
        server.stop();
    }

    @Test
    public void streamGivesDecodedBitmapsOfTheChannel() throws Exception {
        client = new MetaClient.Client(TestEnv.context(), TestEnv.UID, TestEnv.PASSWORD);
        final AtomicReference<Bitmap> frame = new AtomicReference<>();
        client.AddVideoCallback(new AbstractObject.IVideoDataCallback() {
            @Override
            protected boolean OnDecodedData(int ch, int type, Object raw, int len, long pts) {
                if (ch == 1 && type == AbstractObject.DECODED_BITMAP) {
                    frame.set((Bitmap) raw);
                }
                return true;
            }
        });
        client.StartStream(1);
        TestEnv.waitFor("a decoded frame", 10000, () -> frame.get() != null);
        Bitmap bitmap = frame.get();
        assertEquals(DeviceServer.WIDTH, bitmap.getWidth());
        assertEquals(DeviceServer.HEIGHT, bitmap.getHeight());
        int pixel = bitmap.getPixel(8, DeviceServer.HEIGHT - 8), expected = DeviceServer.COLOURS[1];
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue("colour " + Integer.toHexString(pixel), Math.abs((pixel >> shift & 0xff) - (expected >> shift & 0xff)) < 12);
        }
        assertTrue(client.GetSnapshot(1) != null);
    }
}
