/*
 * Robolectric tests that each exercise one small class on its own. The HTTP test runs against a
 * local PushServer and reads results through the application's recorded broadcasts and the task's
 * return value. The seek bar and dialog tests only build views. The last test drives
 * GridViewGalleryActivity through recreation, then stop and restart, and reads
 * MyApplication.isForeground and the started intent.
 */
package com.jaldemex.casacam;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HttpGetTool, MySeekBar, ModifySecurityCodeDialog and MyApplication. */
@RunWith(RobolectricTestRunner.class)
public class FirstCommitPartsTest {
    /**
     * Every broadcast the application has sent in this test, in send order, so index 0 is the
     * first.
     */
    private static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void httpGetBroadcastsTheBodyOnlyOnSuccess() throws Exception {
        // The server is created with port 0 and the port it actually uses is read back through
        // getPort.
        PushServer server = new PushServer(0);
        String url = "http://localhost:" + server.getPort() + "/tpns?cmd=reg_client&token=t&udid=u";
        // get() blocks until the request finishes. On success it yields the response body, which
        // is also broadcast under the given action in the "result" extra.
        assertEquals("success", new HttpGetTool(TestEnv.context(), "got").execute(url).get());
        assertEquals("got", broadcasts().get(0).getAction());
        assertEquals("success", broadcasts().get(0).getStringExtra("result"));

        // An unknown cmd gives null, and so does having no active network. The broadcast count
        // staying at 1 shows that neither failure broadcasts anything.
        assertNull(new HttpGetTool(TestEnv.context(), "got").execute(url.replace("reg_client", "bogus")).get());
        shadowOf(TestEnv.context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(new HttpGetTool(TestEnv.context(), "got").execute(url).get());
        assertEquals(1, broadcasts().size());
        server.stop();
    }

    @Test
    public void seekBarIgnoresTouches() {
        MySeekBar bar = new MySeekBar(TestEnv.context());
        bar.setMax(10);
        long now = SystemClock.uptimeMillis();
        assertFalse(bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 5, 0)));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void securityCodeDialogShowsTitleAndLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built as an anonymous subclass with the activity and its title, then shown.
        ModifySecurityCodeDialog dialog = new ModifySecurityCodeDialog(activity, "Change code") {
        };
        dialog.show();
        assertEquals("Change code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The dialog's custom view holds the code field as its first child; its hint comes from
        // hint_security_code.
        TextView code = (TextView) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals(activity.getString(R.string.hint_security_code), code.getHint().toString());
    }

    @Test
    public void returningFromTheBackgroundRestartsThroughTheSplashScreen() {
        ActivityController<GridViewGalleryActivity> controller = Robolectric.buildActivity(GridViewGalleryActivity.class).setup();
        MyApplication app = (MyApplication) controller.get().getApplication();
        controller.recreate();
        assertNull("a rotation is no return from the background", shadowOf(controller.get()).getNextStartedActivity());
        controller.pause().stop();
        assertFalse(app.isForeground);
        controller.restart().start().resume();
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(app.isForeground);
    }
}
