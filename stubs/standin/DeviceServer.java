/*
 * Stand-in for the cameras and their P2P server (neither can be had here): a small server on this
 * machine that answers P2PTunnel's messages for the devices (UID and password) it is started with.
 * Each device has four channels. It encodes a plain picture per channel with JCodec (the channel's
 * colour, a white marker that PTZ moves, the time), sends PCM audio while audio is on, takes
 * talk-back audio, answers the light, PIR, alarm and stream-quality commands, keeps recordings per
 * channel (one every ten minutes over the past day and on as time passes) that it lists, deletes
 * and plays back, and refuses a wrong password. A second port serves a raw Annex B stream of
 * channel 0, for StreamZeroBufClientTunnel and the DVR reader.
 *
 * Start: DeviceServer PORT [--raw-port PORT] UID:PASSWORD [UID:PASSWORD ...]
 */
package standin;

import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceServer {
    public static final int CHANNELS = 4, WIDTH = 320, HEIGHT = 240, FRAME_MS = 100, PAGE = 160;
    public static final int RECORD_EVERY_S = 600, PLAYBACK_FRAMES = 50;
    /** The channels' colours (RGB): red, green, blue, yellow. */
    public static final int[] COLOURS = {0xC03030, 0x30A030, 0x3050C0, 0xC0B030};
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111", "000010000010000"};

    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final ServerSocket server, rawServer;
    private volatile boolean running = true;

    static class Device {
        final String password;
        final int[] markerX = new int[CHANNELS], markerY = new int[CHANNELS];
        final boolean[] light = new boolean[CHANNELS], alarm = new boolean[CHANNELS];
        final List<TreeSet<Long>> recordings = new ArrayList<>();
        final long[] filledUntil = new long[CHANNELS];
        final Set<Session> online = ConcurrentHashMap.newKeySet();
        long talkBytes = 0;

        Device(String password) {
            this.password = password;
            long now = System.currentTimeMillis() / 1000;
            for (int ch = 0; ch < CHANNELS; ch++) {
                markerX[ch] = WIDTH / 2 - 12;
                markerY[ch] = HEIGHT / 2 - 12;
                recordings.add(new TreeSet<>());
                filledUntil[ch] = now - 24 * 3600;
            }
        }

        /** Adds the recordings made since the last call: one every ten minutes per channel, staggered by channel. */
        synchronized void fill() {
            long now = System.currentTimeMillis() / 1000;
            for (int ch = 0; ch < CHANNELS; ch++) {
                long offset = ch * 120L, t = (filledUntil[ch] - offset) / RECORD_EVERY_S * RECORD_EVERY_S + offset;
                for (; t <= now; t += RECORD_EVERY_S) {
                    if (t > filledUntil[ch]) {
                        recordings.get(ch).add(t);
                    }
                }
                filledUntil[ch] = now;
            }
        }
    }

    public DeviceServer(int port, int rawPort, Map<String, String> passwords) throws IOException {
        for (Map.Entry<String, String> entry : passwords.entrySet()) {
            devices.put(entry.getKey(), new Device(entry.getValue()));
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = new ServerSocket(port, 50, loopback);
        rawServer = rawPort < 0 ? null : new ServerSocket(rawPort, 50, loopback);
        accept(server, false);
        if (rawServer != null) {
            accept(rawServer, true);
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getRawPort() {
        return rawServer == null ? -1 : rawServer.getLocalPort();
    }

    public void stop() throws IOException {
        running = false;
        server.close();
        if (rawServer != null) {
            rawServer.close();
        }
        for (Device device : devices.values()) {
            for (Session session : device.online) {
                session.close();
            }
        }
    }

    private void accept(ServerSocket socket, boolean raw) {
        daemon(() -> {
            while (running) {
                try {
                    Socket client = socket.accept();
                    daemon(raw ? () -> serveRaw(client) : new Session(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "DeviceServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** The raw stream: Annex B frames of channel 0 until the peer goes. */
    private void serveRaw(Socket client) {
        try (Socket s = client; OutputStream out = s.getOutputStream()) {
            H264Encoder encoder = H264Encoder.createH264Encoder();
            while (running) {
                out.write(encode(encoder, COLOURS[0], WIDTH / 2 - 12, HEIGHT / 2 - 12, System.currentTimeMillis()));
                out.flush();
                Thread.sleep(FRAME_MS);
            }
        } catch (Exception e) {
            // the peer closed
        }
    }

    /** One IDR frame (with SPS and PPS) of the picture. */
    public static byte[] encode(H264Encoder encoder, int rgb, int markerX, int markerY, long timeMs) {
        Picture pic = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
        long local = (timeMs + TimeZone.getDefault().getOffset(timeMs)) / 1000;
        String clock = String.format("%02d:%02d:%02d", local / 3600 % 24, local / 60 % 60, local % 60);
        byte[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
        for (int row = 0; row < HEIGHT; row++) {
            for (int col = 0; col < WIDTH; col++) {
                int c = rgb;
                if (col >= markerX && col < markerX + 24 && row >= markerY && row < markerY + 24) {
                    c = 0xFFFFFF;
                } else if (row >= 16 && row < 36 && col >= 16 && col < 16 + 16 * clock.length()) {
                    int index = (col - 16) / 16, x = (col - 16) % 16 / 4, yy = (row - 16) / 4;
                    char ch = clock.charAt(index);
                    String glyph = DIGITS[ch == ':' ? 10 : ch - '0'];
                    if (x < 3 && glyph.charAt(yy * 3 + x) == '1') {
                        c = 0x000000;
                    }
                }
                int r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
                y[row * WIDTH + col] = (byte) ((299 * r + 587 * g + 114 * b) / 1000 - 128);
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int ci = (row / 2) * (WIDTH / 2) + col / 2;
                    u[ci] = (byte) ((-169 * r - 331 * g + 500 * b) / 1000);
                    v[ci] = (byte) ((500 * r - 419 * g - 81 * b) / 1000);
                }
            }
        }
        ByteBuffer out = encoder.encodeIDRFrame(pic, ByteBuffer.allocate(WIDTH * HEIGHT * 3));
        byte[] data = new byte[out.remaining()];
        out.get(data);
        return data;
    }

    /** One P2PTunnel connection. */
    class Session implements Runnable {
        private final Socket socket;
        private DataOutputStream out;
        private Device device;
        private final Set<Integer> streams = ConcurrentHashMap.newKeySet(), audio = ConcurrentHashMap.newKeySet();
        private final Map<Integer, long[]> playbacks = new ConcurrentHashMap<>();
        private final Map<Integer, H264Encoder> encoders = new ConcurrentHashMap<>();
        private final int[] seq = new int[CHANNELS];

        Session(Socket socket) {
            this.socket = socket;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                out = new DataOutputStream(socket.getOutputStream());
                while (running) {
                    int type = in.readInt(), ch = in.readInt(), len = in.readInt();
                    byte[] data = new byte[len];
                    in.readFully(data);
                    if (type == P2PTunnel.MSG_LOGIN) {
                        login(new String(data, StandardCharsets.UTF_8));
                    } else if (device != null) {
                        handle(type, ch, data);
                    }
                }
            } catch (IOException e) {
                // the peer closed
            } finally {
                if (device != null) {
                    device.online.remove(this);
                }
                close();
            }
        }

        private void login(String credentials) throws IOException {
            String[] parts = credentials.split("\n", 2);
            Device found = devices.get(parts[0]);
            boolean ok = found != null && parts.length == 2 && found.password.equals(parts[1]);
            send(P2PTunnel.MSG_LOGIN, 0, new byte[]{(byte) (ok ? 1 : 0)});
            if (!ok) {
                throw new IOException("refused " + parts[0]);
            }
            device = found;
            device.online.add(this);
            daemon(this::sendMedia);
        }

        private void handle(int type, int ch, byte[] data) throws IOException {
            if (ch < -1 || ch >= CHANNELS) {
                return;
            }
            switch (type) {
                case P2PTunnel.MSG_START: streams.add(ch); break;
                case P2PTunnel.MSG_STOP: streams.remove(ch); break;
                case P2PTunnel.MSG_AUDIO: if (data[0] == 1) audio.add(ch); else audio.remove(ch); break;
                case P2PTunnel.MSG_TALK: break;
                case P2PTunnel.MSG_TALK_DATA: synchronized (device) { device.talkBytes += data.length; } break;
                case P2PTunnel.MSG_PTZ: ptz(ch, data[0]); break;
                case P2PTunnel.MSG_EVENT_LIST: send(type, ch, eventList(ch, ByteBuffer.wrap(data))); break;
                case P2PTunnel.MSG_DELETE:
                    long deleted = new P2PCommand.STimeDay(data).getTimeInMillis(true) / 1000;
                    synchronized (device) {
                        send(type, ch, new byte[]{(byte) (device.recordings.get(ch).remove(deleted) ? 1 : 0)});
                    }
                    break;
                case P2PTunnel.MSG_PLAYBACK:
                    long start = new P2PCommand.STimeDay(data).getTimeInMillis(true);
                    boolean found;
                    synchronized (device) {
                        found = device.recordings.get(ch).contains(start / 1000);
                    }
                    if (found) {
                        playbacks.put(ch, new long[]{start, 0});
                    }
                    send(type, ch, new byte[]{(byte) (found ? 1 : 0)});
                    break;
                case P2PTunnel.MSG_PLAYBACK_STOP: playbacks.remove(ch); break;
                default: command(type, ch, data);
            }
        }

        private void ptz(int ch, int cmd) {
            synchronized (device) {
                int dx = cmd == 3 ? -16 : cmd == 6 ? 16 : 0, dy = cmd == 1 ? -16 : cmd == 2 ? 16 : 0;
                device.markerX[ch] = Math.max(0, Math.min(WIDTH - 24, device.markerX[ch] + dx));
                device.markerY[ch] = Math.max(0, Math.min(HEIGHT - 24, device.markerY[ch] + dy));
            }
        }

        /** The light, PIR, alarm and quality commands; a reply is the request's type plus one. */
        private void command(int type, int ch, byte[] data) throws IOException {
            byte c = (byte) ch, value = data.length > 5 ? data[5] : 0;
            byte[] reply;
            synchronized (device) {
                switch (type) {
                    case P2PCommand.IOTYPE_GET_STREAMCTRL_REQ: reply = new byte[]{c, 0, 0, 0, 2, 0, 0, 0}; break;
                    case 1118: reply = new byte[]{c, 1, 0, 0}; break;
                    case 1120: reply = new byte[]{c, 0, (byte) (device.light[ch] ? 1 : 0), 0}; break;
                    case 1122: device.light[ch] = value == 1; reply = new byte[]{c, 1, value, 0}; break;
                    case 1114: reply = new byte[]{c, 2, 0, 0}; break;
                    case 1106: reply = new byte[]{c, (byte) (device.alarm[ch] ? 1 : 0), 0, 0}; break;
                    case 1108: device.alarm[ch] = value == 1; reply = new byte[]{c, 1, value, 0}; break;
                    default: return;
                }
            }
            send(type + 1, ch, reply);
        }

        private byte[] eventList(int ch, ByteBuffer query) {
            long start = query.getLong(), end = query.getLong();
            TreeSet<long[]> found = new TreeSet<>((a, b) -> a[0] != b[0] ? Long.compare(b[0], a[0]) : Long.compare(a[1], b[1]));
            synchronized (device) {
                device.fill();
                for (int c = 0; c < CHANNELS; c++) {
                    if (ch < 0 || ch == c) {
                        for (long t : device.recordings.get(c).subSet(Math.floorDiv(start + 999, 1000), true, Math.floorDiv(end, 1000), true)) {
                            found.add(new long[]{t, c});
                        }
                    }
                }
            }
            StringBuilder json = new StringBuilder("[");
            int count = 0;
            for (long[] record : found) {
                if (count == PAGE) {
                    break;
                }
                long ms = record[0] * 1000;
                boolean last = count == found.size() - 1;
                json.append(count++ > 0 ? "," : "").append(String.format(
                        "{\"channel\":%d,\"event\":1,\"status\":0,\"time_buffer\":\"%s\",\"utctime\":%d,\"localtime\":%d,\"endflag\":%d}",
                        record[1] + 1, Base64.getEncoder().encodeToString(new P2PCommand.STimeDay(ms).toByteArray()), ms,
                        ms + TimeZone.getDefault().getOffset(ms), last ? 1 : 0));
            }
            return json.append("]").toString().getBytes(StandardCharsets.UTF_8);
        }

        /** Video of the started channels and of playbacks, and audio of the channels with audio on. */
        private void sendMedia() {
            short[] tone = new short[P2PTunnel.AUDIO_SAMPLE_RATE * FRAME_MS / 1000];
            for (int i = 0; i < tone.length; i++) {
                tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / P2PTunnel.AUDIO_SAMPLE_RATE));
            }
            try {
                while (running && !socket.isClosed()) {
                    long now = System.currentTimeMillis();
                    for (int ch = 0; ch < CHANNELS; ch++) {
                        long[] playback = playbacks.get(ch);
                        if (playback != null) {
                            sendVideo(ch, playback[0] + playback[1] * FRAME_MS);
                            if (++playback[1] >= PLAYBACK_FRAMES) {
                                playbacks.remove(ch);
                            }
                        } else if (streams.contains(ch)) {
                            sendVideo(ch, now);
                        }
                        if (audio.contains(ch)) {
                            ByteBuffer pcm = ByteBuffer.allocate(8 + tone.length * 2).putLong(now);
                            pcm.order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(tone);
                            send(P2PTunnel.MSG_AUDIO_DATA, ch, pcm.array());
                        }
                    }
                    Thread.sleep(Math.max(1, FRAME_MS - (System.currentTimeMillis() - now)));
                }
            } catch (Exception e) {
                close();
            }
        }

        private void sendVideo(int ch, long timeMs) throws IOException {
            int x, y;
            synchronized (device) {
                x = device.markerX[ch];
                y = device.markerY[ch];
            }
            byte[] frame = encode(encoders.computeIfAbsent(ch, k -> H264Encoder.createH264Encoder()), COLOURS[ch], x, y, timeMs);
            ByteBuffer data = ByteBuffer.allocate(16 + frame.length).putInt(++seq[ch]).putLong(timeMs).putInt(device.online.size()).put(frame);
            send(P2PTunnel.MSG_VIDEO, ch, data.array());
        }

        private void send(int type, int ch, byte[] data) throws IOException {
            synchronized (this) {
                out.writeInt(type);
                out.writeInt(ch);
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]), rawPort = -1;
        Map<String, String> passwords = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--raw-port")) {
                rawPort = Integer.parseInt(args[++i]);
            } else {
                String[] pair = args[i].split(":", 2);
                passwords.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        DeviceServer server = new DeviceServer(port, rawPort, passwords);
        System.out.println("DeviceServer on port " + server.getPort() + (rawPort >= 0 ? ", raw stream on port " + server.getRawPort() : "") + ", devices " + passwords.keySet());
        Thread.currentThread().join();
    }
}
