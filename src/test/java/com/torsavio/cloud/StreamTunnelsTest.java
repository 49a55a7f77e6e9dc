package com.torsavio.cloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.com.marssemi.dvr.DVRVideoReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** StreamZeroBufClientTunnel and WifiAPTunnel against a local TCP peer. */
@RunWith(RobolectricTestRunner.class)
public class StreamTunnelsTest {
    private final List<String> received = new CopyOnWriteArrayList<>();

    private final AbstractObject.IVideoDataCallback callback = new AbstractObject.IVideoDataCallback() {
        @Override
        protected boolean OnRawData(int ch, int media, Object raw, int len, long pts) {
            received.add(ch + ":" + Arrays.toString(Arrays.copyOf((byte[]) raw, len)));
            return true;
        }

        @Override
        protected void OnError(int ch, int code, String msg) {
            received.add(ch + ":status " + code);
        }
    };

    private static void waitFor(List<String> list, int count) throws InterruptedException {
        for (int i = 0; i < 250 && list.size() < count; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void zeroBufTunnelCutsTheStreamAtStartCodes() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            StreamZeroBufClientTunnel tunnel = new StreamZeroBufClientTunnel(null, "localhost", peer.getLocalPort());
            tunnel.BindVideoCallback(callback);
            tunnel.Start();
            tunnel.Start();
            try (Socket s = peer.accept(); OutputStream out = s.getOutputStream()) {
                peer.setSoTimeout(300);
                assertThrows("one connection however often Start is called", SocketTimeoutException.class, () -> peer.accept().close());
                for (byte[] chunk : new byte[][]{{(byte) 0xAA, (byte) 0xBB, 0, 0, 0, 1, 0x11, 0x22}, {0, 0, 0, 1, 0x33}, {0x44, 0, 0, 0, 1, 0x55},
                        {0, 0, 0, 1, 0x66, 0, 0, 0, 1, 0x77}, {0, 0, 0, 1, 0x08}}) {
                    out.write(chunk);
                    out.flush();
                    Thread.sleep(150);
                }
                waitFor(received, 5);

                StringBuilder sent = new StringBuilder();
                for (int i = 0; i < 50; i++) {
                    sent.append("cmd").append(i).append(';');
                    assertTrue(tunnel.SendCommand(0, "cmd" + i + ";"));
                }
                byte[] got = new byte[sent.length()];
                new DataInputStream(s.getInputStream()).readFully(got);
                assertEquals("commands arrive in the order sent", sent.toString(), new String(got, "UTF-8"));
                tunnel.Stop();
            }
        }
        assertEquals(Arrays.asList("0:[0, 0, 0, 1, 17, 34]", "0:[0, 0, 0, 1, 51, 68]", "0:[0, 0, 0, 1, 85]", "0:[0, 0, 0, 1, 102]", "0:[0, 0, 0, 1, 119]"), received);
        Thread.sleep(100);
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                assertFalse("the receive thread ends at Stop", frame.getClassName().startsWith(StreamZeroBufClientTunnel.class.getName()));
            }
        }
    }

    @Test
    public void wifiApTunnelHandsOnDataAndStatus() throws Exception {
        try (ServerSocket peer = new ServerSocket(8088, 1, InetAddress.getLoopbackAddress())) {
            WifiAPTunnel tunnel = new WifiAPTunnel("localhost");
            tunnel.BindVideoCallback(callback);
            assertTrue(tunnel.Start());
            try (Socket s = peer.accept(); OutputStream out = s.getOutputStream()) {
                out.write(new byte[]{0, 0, 0, 1, 9});
                out.flush();
                waitFor(received, 2);
            }
            waitFor(received, 3);
            assertTrue(tunnel.Stop());
        }
        assertEquals(Arrays.asList("0:status " + DVRVideoReader.STATUS_CONNECTED, "0:[0, 0, 0, 1, 9]", "0:status " + DVRVideoReader.STATUS_STOPPED), received);
    }
}
