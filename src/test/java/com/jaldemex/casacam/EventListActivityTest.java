package com.jaldemex.casacam;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.DeviceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventListActivityTest {
    private DeviceServer server;
    /**
     * Controller of the list activity; tests drive its lifecycle to make it reload or to rebuild
     * it.
     */
    private ActivityController<EventListActivity> controller;
    /**
     * Event list of the first activity instance, looked up once in setUp; the recreation test
     * looks up the new instance's own list instead.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.startDevice();
        TestEnv.addDevice(TestEnv.PASSWORD);
        // _Channel is static and outlives each test, and the delete test writes it, so it is reset
        // before the activity starts and reads it.
        SearchEventActivity._Channel = -1;
        Intent intent = new Intent(TestEnv.context(), EventListActivity.class).putExtra("dev_uid", TestEnv.UID).putExtra("camera_channel", 0);
        controller = Robolectric.buildActivity(EventListActivity.class, intent).setup();
        list = controller.get().findViewById(R.id.eventListView);
        // getChildCount counts rows that have been laid out, so this waits until the device's
        // answer has been displayed, not merely received.
        TestEnv.waitFor("the recordings", 20000, () -> list.getChildCount() > 0);
    }

    @After
    public void tearDown() throws Exception {
        TestEnv.stop(server);
    }


    /**
     * First checks the unfiltered count, then searches the last two hours on spinner position 3.
     * Every returned event must carry channelDisplay 3 and start no earlier than the _StartTime
     * the search stored.
     */
    @Test
    public void showsTheLastDayAndSearchNarrowsIt() throws Exception {
        assertEquals(DeviceServer.PAGE + 1, list.getAdapter().getCount());
        controller.get().findViewById(R.id.btn_EventSearch).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        SearchEventActivity search = Robolectric.buildActivity(SearchEventActivity.class, intent).setup().get();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        long now = System.currentTimeMillis();
        ((EditText) search.findViewById(R.id.edt_start)).setText(format.format(new Date(now - 2 * 3600 * 1000L)));
        ((EditText) search.findViewById(R.id.edt_end)).setText(format.format(new Date(now)));
        ((Spinner) search.findViewById(R.id.spn_channel)).setSelection(3);
        // A valid range makes the search screen finish; it stores its criteria in static fields
        // rather than returning a result.
        search.findViewById(R.id.btn_search).performClick();
        assertTrue(search.isFinishing());

        // Cycling the list activity through stop and resume is what makes it query again with the
        // stored criteria.
        controller.pause().stop().restart().start().resume();
        // The upper bound of 20 lets the wait end on the filtered result rather than on a longer
        // list still on screen.
        TestEnv.waitFor("the search result", 20000, () -> list.getAdapter().getCount() > 0 && list.getAdapter().getCount() < 20);
        ListAdapter adapter = list.getAdapter();
        // Requires at least 11 matches, so a nearly empty reply fails as well.
        assertTrue(adapter.getCount() >= 11);
        for (int i = 0; i < adapter.getCount(); i++) {
            assertEquals(3, ((AlertEvent) adapter.getItem(i)).channelDisplay);
            assertTrue(((AlertEvent) adapter.getItem(i)).eventUTCTime >= SearchEventActivity._StartTime);
        }
    }

    /**
     * Sets an end an hour before the start. The search screen must refuse it by staying open and
     * showing tips_end_before_start.
     */
    @Test
    public void searchRefusesAnEndBeforeTheStart() {
        SearchEventActivity search = Robolectric.buildActivity(SearchEventActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.edt_start)).setText("2026/12/10 10:00");
        ((EditText) search.findViewById(R.id.edt_end)).setText("2026/12/10 09:00");
        search.findViewById(R.id.btn_search).performClick();
        // Runs the work queued on the main looper before the latest toast is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(search.isFinishing());
        assertEquals(search.getString(R.string.tips_end_before_start), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Narrows the search so that only one row remains, then confirms its deletion while the
     * device's reply is held back.
     */
    @Test
    public void deleteRemovesTheOnlyRecordingFound() throws Exception {
        AlertEvent first = (AlertEvent) list.getAdapter().getItem(0);
        // A 2000 ms window around the first event's time, on that event's channel. With
        // _isFromSearchEvent set, the reload uses these fields.
        SearchEventActivity._StartTime = first.eventUTCTime - 1000;
        SearchEventActivity._EndTime = first.eventUTCTime + 1000;
        SearchEventActivity._Channel = first.channel;
        EventFragmentOld._isFromSearchEvent = true;
        controller.pause().stop().restart().start().resume();
        TestEnv.waitFor("the one recording", 20000, () -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        // The long-click handler consumes the event and opens the confirmation dialog whose
        // positive button is pressed below.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
        Field devices = DeviceServer.class.getDeclaredField("devices");
        devices.setAccessible(true);
        synchronized (((java.util.Map<?, ?>) devices.get(server)).get(TestEnv.UID)) { // holds back the device's answer
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNotEquals("the screen does not wait for the device", "Delete PlayBack history fail.", ShadowToast.getTextOfLatestToast());
        }
        // Once the monitor is released the reply gets through. The success toast must appear
        // first, then the no-result toast from the reload, because each wait checks only the
        // latest toast.
        TestEnv.waitFor("the delete", 20000, () -> "Delete PlayBack history OK.".equals(ShadowToast.getTextOfLatestToast()));
        String none = controller.get().getString(R.string.txtNoResultFound);
        TestEnv.waitFor("the list without it", 20000, () -> none.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getCount());
        // A short pause and a final drain of the main looper let work posted after the last toast
        // run before tearDown stops the server.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Simulates the process being killed. The activity is destroyed after saving its state, and
     * the static fields of EventFragmentOld, which would survive in the same JVM, are cleared. The
     * new instance must then rebuild its device, client and tunnel from the intent and the saved
     * Bundle.
     */
    @Test
    public void recreatedAfterTheProcessWasKilledListsTheRecordingsAgain() throws Exception {
        Bundle saved = new Bundle();
        controller.pause().stop().saveInstanceState(saved).destroy();
        EventFragmentOld.mDevice = null;
        EventFragmentOld._Client = null;
        EventFragmentOld._Tunnel = null;
        controller = Robolectric.buildActivity(EventListActivity.class, controller.getIntent()).setup(saved);
        ListView restored = controller.get().findViewById(R.id.eventListView);
        TestEnv.waitFor("the recordings again", 20000, () -> restored.getChildCount() > 0);
    }

    @Test
    public void openingARecordingPlaysItAndMarksItPlayed() throws Exception {
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause().stop();
        PlaybackActivity playback = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        ImageView monitor = playback.findViewById(R.id.playback_monitor);
        TestEnv.waitFor("the recording's picture", 15000, () -> monitor.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) monitor.getDrawable()).getBitmap() != null);
        assertEquals(DeviceServer.WIDTH, ((BitmapDrawable) monitor.getDrawable()).getBitmap().getWidth());
        // The played list is keyed by the event's title.
        assertTrue(PlaybackActivity._PlayedList.contains(PlaybackActivity._CurrentEvent.title));
        playback.onBackPressed();
        assertTrue(playback.isFinishing());

        controller.restart().start().resume();
        TestEnv.waitFor("the row", 5000, () -> list.getChildCount() > 0);
        assertEquals(Color.LTGRAY, ((TextView) list.getChildAt(0).findViewById(R.id.li_event_time_text)).getCurrentTextColor());
        assertNotEquals(Color.LTGRAY, ((TextView) list.getChildAt(1).findViewById(R.id.li_event_time_text)).getCurrentTextColor());
    }
}
