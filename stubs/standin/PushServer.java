/*
 * Stand-in for the push notification server (TPNS), which can't be had here: a small HTTP server on
 * this machine for IOTCPushMessageService2's calls. GET cmd=reg_client keeps a phone's token (by
 * udid), reg_mapping maps a device UID to a registered phone, unreg_mapping removes a mapping;
 * POST {"cmd":"sync",...} updates a token. Done work answers "success" or "updated" (HTTP 200;
 * reg_client always "success"), anything it lacks an error text (HTTP 400).
 *
 * Start: PushServer PORT   (then point IOTCPushMessageService2._ServerURL at http://localhost:PORT/tpns)
 */
package standin;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {
    /** udid -> token */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** "appid/uid/udid" */
    public final Set<String> mappings = ConcurrentHashMap.newKeySet();
    private final ServerSocket server;

    public PushServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    serve(client);
                } catch (Exception e) {
                    // a closed server or a broken request
                }
            }
        }, "PushServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket client) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String[] request = in.readLine().split(" ");
        int length = 0;
        for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        Map<String, String> params = new HashMap<>();
        int query = request[1].indexOf('?');
        if (query >= 0) {
            for (String pair : request[1].substring(query + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        if (request[0].equals("POST")) {
            char[] body = new char[length];
            for (int n = 0; n < length; ) {
                n += in.read(body, n, length - n);
            }
            JSONObject json = new JSONObject(new String(body));
            for (String key : new String[]{"cmd", "udid", "token", "appid"}) {
                params.put(key, json.optString(key, ""));
            }
        }
        String answer = answer(params);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(((answer.startsWith("error") ? "HTTP/1.1 400 Bad Request" : "HTTP/1.1 200 OK") + "\r\nContent-Type: text/plain\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private String answer(Map<String, String> p) {
        String cmd = p.getOrDefault("cmd", ""), udid = p.getOrDefault("udid", ""), token = p.getOrDefault("token", "");
        String mapping = p.get("appid") + "/" + p.get("uid") + "/" + udid;
        switch (cmd) {
            case "reg_client":
            case "sync":
                if (udid.isEmpty() || token.isEmpty()) {
                    return "error: token and udid are needed";
                }
                tokens.put(udid, token);
                // The app takes a reg_client answer only if it holds "success", known phone or not.
                return cmd.equals("sync") ? "updated" : "success";
            case "reg_mapping":
                if (!tokens.containsKey(udid) || p.getOrDefault("uid", "").isEmpty()) {
                    return "error: no registered client " + udid;
                }
                return mappings.add(mapping) ? "success" : "updated";
            case "unreg_mapping":
                return mappings.remove(mapping) ? "success" : "error: no mapping " + mapping;
            default:
                return "error: unknown cmd " + cmd;
        }
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(Integer.parseInt(args[0]));
        System.out.println("PushServer on port " + server.getPort());
        Thread.currentThread().join();
    }
}
