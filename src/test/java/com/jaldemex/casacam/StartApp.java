/*
 * Walks the app screen by screen by following each started intent into an activity built with
 * open(). Every step waits for its screen to be loaded: the device status, a live frame and its
 * quality, and the first recordings, so the printout never shows a half-loaded screen. show() and
 * print() write the visible text and image descriptions of each screen's view tree to standard
 * output.
 */
package com.jaldemex.casacam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DeviceServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not a test; it asserts nothing): starts the device stand-in with one
 * device, launches the launcher activity as a launcher does, adds the device, opens its live view
 * and its event list, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        DeviceServer server = TestEnv.startDevice();
        System.out.println("Device stand-in on port " + server.getPort() + " with " + TestEnv.UID + " (password " + TestEnv.PASSWORD + ")");
        // The package's launch intent resolves the launcher activity, so the first screen is
        // whatever the manifest declares. Its next started intent must be MainActivity for the
        // cast to hold.
        Intent launch = TestEnv.context().getPackageManager().getLaunchIntentForPackage(TestEnv.context().getPackageName());
        Activity splash = open(launch);
        MainActivity main = (MainActivity) open(shadowOf(splash).getNextStartedActivity());
        show(main, "Device list");

        main.findViewById(R.id.btn_add_device).performClick();
        // Unlike the tests, a nickname is entered here along with the UID and password.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_uid)).setText(TestEnv.UID);
        ((EditText) dialog.findViewById(R.id.edt_name)).setText("Garden");
        ((EditText) dialog.findViewById(R.id.edt_password)).setText(TestEnv.PASSWORD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = main.findViewById(R.id.device_list);
        // Compares with connstus_connected from resources rather than a literal, so the wait
        // matches whatever text the app shows for that state.
        TestEnv.waitFor("the device online", 10000, () -> list.getChildCount() > 0
                && ((TextView) list.getChildAt(0).findViewById(R.id.txt_status)).getText().toString().equals(main.getString(R.string.connstus_connected)));
        show(main, "Device list after adding " + TestEnv.UID);

        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity live = open(shadowOf(main).getNextStartedActivity());
        ImageView monitor = live.findViewById(R.id.monitor);
        TestEnv.waitFor("a live frame", 15000, () -> monitor.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) monitor.getDrawable()).getBitmap() != null);
        TestEnv.waitFor("the quality", 5000, () -> ((TextView) live.findViewById(R.id.txtResolution)).length() > 0);
        Bitmap frame = ((BitmapDrawable) monitor.getDrawable()).getBitmap();
        show(live, "Live view (frame " + frame.getWidth() + "x" + frame.getHeight() + ")");
        // Leaves the live view and waits until it is finishing before the events button is used.
        live.onBackPressed();
        TestEnv.waitFor("the live view to close", 10000, live::isFinishing);

        list.getChildAt(0).findViewById(R.id.btn_events).performClick();
        Activity events = open(shadowOf(main).getNextStartedActivity());
        ListView eventList = events.findViewById(R.id.eventListView);
        TestEnv.waitFor("the recordings", 20000, () -> eventList.getChildCount() > 0);
        show(events, "Event list");
        TestEnv.stop(server);
    }

    /**
     * Resolves the intent's component to an activity class by name and runs it through create,
     * start and resume. asSubclass throws ClassCastException if the class is not an Activity, and
     * a null component throws NullPointerException.
     */
    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        return controller.get();
    }

    /**
     * Prints a header with the title and the activity's class, then the visible tree under the
     * window's decor view.
     */
    private static void show(Activity activity, String title) {
        System.out.println("\n=== " + title + " (" + activity.getClass().getSimpleName() + ") ===");
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * A view that is not visible is skipped together with its whole subtree. Non-empty TextViews
     * print their class and text; ImageViews print their content description in brackets, if one
     * is set. Children of any AbsListView get an extra "  | " so list rows stand out; for example,
     * a status TextView in a ListView at indent "" prints as "  | TextView: Online".
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            String inner = view instanceof AbsListView ? indent + "  | " : indent;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), inner);
            }
        }
    }
}
