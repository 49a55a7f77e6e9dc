/*
 * Hosts the event list for one device and channel, picking EventFragmentOld or EventFragment
 * through _OldStyle. On a fresh start it reads the device UID and channel from the intent, fills
 * the chosen fragment's static device, client and tunnel fields, and only then adds the fragment
 * in a code-built container. If the static device field is empty while state is being restored,
 * the saved state is dropped so the fragment is built afresh.
 */
package com.jaldemex.casacam;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;

public class EventListActivity extends AppCompatActivity {
    /**
     * Picks the fragment class, the static fields that are checked and filled, and the
     * savedInstanceState check in onCreate.
     */
    public static boolean _OldStyle = true;
    /**
     * Fixed id of the container built in code; fragment transactions use it to find where to place
     * the fragment.
     */
    private final static int CONTENT_VIEW_ID = 10101010;
    public static Activity _this = null;
    private EventFragment mEventFragment = null;
    private EventFragmentOld mEventFragmentOld = null;

    private String mDevUID;
    private int mSelectedChannel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // After the process was killed, the static device fields are empty: the fragment is
            // then not restored but added afresh below, with the fields filled.
            if ((_OldStyle ? EventFragmentOld.mDevice : EventFragment.mDevice) == null)
                savedInstanceState = null;
            super.onCreate(savedInstanceState);
            // Keeps the screen on while this activity is shown.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setContentView(R.layout.event_view);
            _this = this;

            Bundle bundle = this.getIntent().getExtras();
            // The intent must carry extras with "dev_uid" and "camera_channel"; without extras
            // this throws, and the catch below closes the activity.
            mDevUID = bundle.getString("dev_uid");
            mSelectedChannel = bundle.getInt("camera_channel");

            FrameLayout fragmentContainer = new FrameLayout(this);
            fragmentContainer.setId(CONTENT_VIEW_ID);
            // Replaces the layout set above; the fragment container becomes the whole content
            // view.
            setContentView(fragmentContainer, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // This runs only on a fresh start. On recreation in the same process, the fragment
            // manager restores the fragment, and the static device and tunnel fields keep the
            // values they already hold.
            if (savedInstanceState == null) {
                Tools.Log.Print(Log.VERBOSE, "List event from : " + mDevUID);
                if (_OldStyle) {
                    mEventFragmentOld = new EventFragmentOld();
                    // The device is looked up from the intent's UID and channel; the client and
                    // tunnel are then taken from that device's UID, before the fragment's views
                    // and fetches run.
                    EventFragmentOld.mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);
                    EventFragmentOld._Client = CameraSet.GetMetaClient(EventFragmentOld.mDevice.UID);
                    EventFragmentOld._Tunnel = (P2PTunnel) EventFragmentOld._Client.GetTunnel();
                    getFragmentManager().beginTransaction()
                            .add(fragmentContainer.getId(), mEventFragmentOld)
                            .commit();
                } else {
                    Log.i("elv--", "new machine");
                    mEventFragment = new EventFragment();
                    EventFragment.mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);
                    EventFragment._Client = CameraSet.GetMetaClient(EventFragment.mDevice.UID);
                    EventFragment._Tunnel = (P2PTunnel) EventFragment._Client.GetTunnel();
                    getFragmentManager().beginTransaction()
                            .add(fragmentContainer.getId(), mEventFragment)
                            .commit();
                }

            }
            // Sets the same container again, this time without explicit layout parameters.
            setContentView(fragmentContainer);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
            // Without a device there is nothing to list.
            finish();
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when it still points to this instance, since a newer instance may already
        // have replaced it.
        if (_this == this)
            _this = null;
    }
}
