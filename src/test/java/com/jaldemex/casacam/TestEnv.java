package com.jaldemex.casacam;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.DeviceServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the device stand-in on a free port, the app pointed at it, and waiting with the main looper run. */
public final class TestEnv {
    public static final String UID = "CAM0001", PASSWORD = "1234";

    private TestEnv() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in with UID/PASSWORD, points P2PTunnel at it and opens the app's database. */
    public static DeviceServer startDevice() throws Exception {
        Map<String, String> devices = new LinkedHashMap<>();
        devices.put(UID, PASSWORD);
        DeviceServer server = new DeviceServer(0, 0, devices);
        Context context = context();
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(P2PTunnel.PREF_SERVER, "localhost:" + server.getPort()).commit();
        DatabaseManager.Init(context);
        return server;
    }

    public static void addDevice(String password) {
        DatabaseManager.Save(new DeviceInfo(UID, 0, "Garden", password));
    }

    public static void stop(DeviceServer server) throws Exception {
        CameraSet.CloseAll();
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after the time given. */
    public static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
