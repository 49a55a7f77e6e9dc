package com.jaldemex.casacam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.MetaClient;
import com.torsavio.partial.CameraSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import standin.DeviceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveViewActivityTest {
    private DeviceServer server;
    private MainActivity main;
    private LiveViewActivity live;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.startDevice();
        TestEnv.addDevice(TestEnv.PASSWORD);
        // MainActivity is started first and serves as the intent's context; the last test also
        // reads its device list.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = new Intent(main, LiveViewActivity.class).putExtra("dev_uid", TestEnv.UID).putExtra("camera_channel", 0);
        live = Robolectric.buildActivity(LiveViewActivity.class, intent).setup().get();
        TestEnv.waitFor("a live frame", 15000, () -> frame() != null);
    }

    @After
    public void tearDown() throws Exception {
        live.onBackPressed();
        TestEnv.waitFor("the live view to close", 10000, () -> frame() == null);
        TestEnv.stop(server);
    }

    /**
     * Bitmap currently on the monitor, or null while the monitor shows anything other than a
     * BitmapDrawable, including nothing.
     */
    private Bitmap frame() {
        ImageView monitor = live.findViewById(R.id.monitor);
        return monitor.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) monitor.getDrawable()).getBitmap() : null;
    }

    /**
     * Samples the pixel 8 px in from the left and bottom edges and compares blue, green and red
     * (shifts 0, 8 and 16) one byte at a time; alpha is ignored. Each byte must differ by less
     * than 12. Example: pixel 0xFF2085C0 against 0x2080C0 gives differences 0, 5 and 0, so it
     * matches, while a difference of 12 in any byte fails.
     */
    private static boolean isColour(Bitmap bitmap, int rgb) {
        int pixel = bitmap.getPixel(8, bitmap.getHeight() - 8);
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((pixel >> shift & 0xff) - (rgb >> shift & 0xff)) >= 12) {
                return false;
            }
        }
        return true;
    }

    /** Taps the channel's button and waits for its own colour. */
    private void switchTo(int ch) throws Exception {
        // Indexes 0 to 3 map to the CH1 to CH4 buttons, so ch is zero-based while the subtitle and
        // wait messages are one-based.
        int[] radios = {R.id.radioCh1, R.id.radioCh2, R.id.radioCh3, R.id.radioCh4};
        live.findViewById(radios[ch]).performClick();
        TestEnv.waitFor("channel " + (ch + 1) + "'s picture", 10000, () -> frame() != null && isColour(frame(), DeviceServer.COLOURS[ch]));
        // The subtitle must end with the nickname and the one-based channel; for example, ch 2
        // gives "Garden - CH3".
        assertTrue(((AppCompatActivity) live).getSupportActionBar().getSubtitle().toString().endsWith("Garden - CH" + (ch + 1)));
    }

    @Test
    public void showsTheStreamAndItsQualityAndSwitchesChannel() throws Exception {
        assertEquals(DeviceServer.WIDTH, frame().getWidth());
        assertTrue(isColour(frame(), DeviceServer.COLOURS[0]));
        TextView quality = live.findViewById(R.id.txtResolution);
        TestEnv.waitFor("the quality", 5000, () -> quality.length() > 0);
        assertEquals("Quality: Medium", quality.getText().toString());

        // The order visits every channel, returns to the first and revisits one already shown, so
        // a stale picture would fail the colour check.
        for (int ch : new int[]{1, 2, 3, 0, 2}) {
            switchTo(ch);
        }
    }

    @Test
    public void soundTurnedOnOnChannelTwoStaysOn() throws Exception {
        // Sound is switched on while the second channel (index 1) is shown. The callback counts
        // only packets tagged with channel 1, so audio from another channel cannot satisfy the
        // wait.
        switchTo(1);
        MetaClient.Client client = CameraSet.GetMetaClient(TestEnv.UID);
        AtomicInteger packets = new AtomicInteger();
        client.AddAudioCallback(new AbstractObject.IAudioDataCallback() {
            @Override
            protected boolean OnRawData(int ch, int media, Object raw, int len, long pts) {
                if (ch == 1) {
                    packets.incrementAndGet();
                }
                return true;
            }
        });
        live.findViewById(R.id.audioButton_portrait).performClick();
        TestEnv.waitFor("channel 2's sound", 10000, () -> packets.get() >= 5);
        assertTrue(client.IsAudioEnable(1));
    }

    @Test
    public void whiteLightFollowsTheDeviceReplies() throws Exception {
        // The tag carries the light's state (0 off, 1 on) and changes only after the device
        // replies, hence a wait after each tap; the button is read only once it is visible.
        ImageView light = live.findViewById(R.id.whiteLight_portrait);
        TestEnv.waitFor("the light state", 5000, () -> light.getVisibility() == android.view.View.VISIBLE);
        assertEquals(0, light.getTag());
        light.performClick();
        TestEnv.waitFor("the light on", 5000, () -> Integer.valueOf(1).equals(light.getTag()));
        Thread.sleep(1600);
        light.performClick();
        TestEnv.waitFor("the light off", 5000, () -> Integer.valueOf(0).equals(light.getTag()));
    }

    @Test
    public void withoutATunnelTapsAreIgnoredAndBackLeaves() throws Exception {
        Intent intent = new Intent(main, LiveViewActivity.class).putExtra("dev_uid", "CAM-GONE").putExtra("camera_channel", 0);
        LiveViewActivity gone = Robolectric.buildActivity(LiveViewActivity.class, intent).setup().get();
        // Lets background work post its results, then runs them on the main looper before tapping.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        gone.findViewById(R.id.whiteLight_portrait).performClick();
        gone.findViewById(R.id.monitor).performLongClick();
        gone.onBackPressed();
        assertTrue(gone.isFinishing());
    }

    @Test
    public void snapshotIsSavedAndTheAlbumShowsIt() throws Exception {
        // Storage permission is granted up front. The directory is listed straight after the tap,
        // so the file must be written synchronously.
        shadowOf(live.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        live.findViewById(R.id.snapshotButton_portrait).performClick();
        File[] files = new File(MainActivity._SaveImageDir).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg") && files[0].length() > 0);

        live.findViewById(R.id.albumButton_portrait).performClick();
        Intent album = shadowOf(live).getNextStartedActivity();
        // The album intent opens the gallery, which must list exactly the one saved image.
        Activity gallery = Robolectric.buildActivity(GridViewGalleryActivity.class, album).setup().get();
        assertEquals(1, ((GridView) gallery.findViewById(R.id.gallery_grid)).getAdapter().getCount());
    }

    @Test
    public void leavingStoresTheSnapshotThatTheListShows() throws Exception {
        live.onBackPressed();
        TestEnv.waitFor("the live view to close", 10000, live::isFinishing);
        assertTrue(com.torsavio.partial.DatabaseManager.Get(TestEnv.UID, 0).Snapshots[0] != null);
        android.widget.ListView list = main.findViewById(R.id.device_list);
        TestEnv.waitFor("the list row", 5000, () -> list.getChildCount() > 0);
        ImageView snapshot = list.getChildAt(0).findViewById(R.id.img_snapshot);
        assertTrue(snapshot.getDrawable() instanceof BitmapDrawable);
        assertEquals(DeviceServer.WIDTH, ((BitmapDrawable) snapshot.getDrawable()).getBitmap().getWidth());
    }
}
