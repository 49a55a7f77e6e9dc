/*
 * Stand-in for the DVR video library's reader (not available from any registry): connects over TCP
 * to (host, port), hands each chunk it reads to the listener and reports its status changes.
 */
package tw.com.marssemi.dvr;

import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

public class DVRVideoReader {
    public static final int STATUS_ERROR = -1, STATUS_STOPPED = 0, STATUS_CONNECTED = 1;

    private final String host;
    private final int port;
    private DVRVideoListener listener;
    private volatile Socket socket;
    private volatile boolean running;

    public DVRVideoReader(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setDVRVideoListener(DVRVideoListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        Thread thread = new Thread(this::read, "DVRVideoReader");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws java.io.IOException {
        running = false;
        Socket s = socket;
        if (s != null) {
            s.close();
        }
    }

    private void read() {
        int status = STATUS_STOPPED;
        try (Socket s = new Socket(host, port)) {
            socket = s;
            report(STATUS_CONNECTED);
            InputStream in = s.getInputStream();
            byte[] buf = new byte[32 * 1024];
            for (int n; running && (n = in.read(buf)) > 0; ) {
                if (listener != null) {
                    listener.dataReceived(Arrays.copyOf(buf, n));
                }
            }
        } catch (Exception e) {
            status = running ? STATUS_ERROR : STATUS_STOPPED;
        }
        report(status);
    }

    private void report(int status) {
        if (listener != null) {
            listener.statusChanged(status);
        }
    }
}
