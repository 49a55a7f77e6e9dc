package com.jaldemex.casacam;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;

import java.util.ArrayList;

/**
 * Plays the recording of _CurrentEvent from the device. Back stops it and returns to the event
 * list, which then shows the event as played.
 */
public class PlaybackActivity extends AppCompatActivity {
    public static AlertEvent _CurrentEvent = null;
    /**
     * Titles of the events played so far.
     */
    public static ArrayList<String> _PlayedList = new ArrayList<>();

    private MetaClient.Client mClient = null;
    private P2PTunnel mTunnel = null;
    private AlertEvent mEvent = null;
    private ImageView mMonitor = null;

    private final AbstractObject.IVideoDataCallback mVideoCallback = new AbstractObject.IVideoDataCallback() {
        @Override
        protected boolean OnDecodedData(int ch, int type, Object raw, int len, long pts) {
            if (type != AbstractObject.DECODED_BITMAP || mEvent == null || ch != mEvent.channel) {
                return false;
            }
            final Bitmap bitmap = (Bitmap) raw;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMonitor.setImageBitmap(bitmap);
                }
            });
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
        mMonitor = findViewById(R.id.playback_monitor);
        mEvent = _CurrentEvent;
        final String uid = getIntent().getStringExtra("dev_uid");
        if (mEvent == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.playback_title)).setText(String.format("CH%02d  %tF %<tT", mEvent.channelDisplay, mEvent.eventTime.getTimeInMillis(true)));
        if (!_PlayedList.contains(mEvent.title)) {
            _PlayedList.add(mEvent.title);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                mClient = CameraSet.GetMetaClient(uid);
                if (mClient == null) {
                    return;
                }
                mTunnel = (P2PTunnel) mClient.GetTunnel();
                mClient.AddVideoCallback(mVideoCallback);
                if (!mTunnel.StartPlayback(mEvent.channel, mEvent.eventTime, 10000)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PlaybackActivity.this, R.string.txtNoResponse, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, Tools.GetFunctionName(new Object() {}.getClass())).start();
    }

    @Override
    public void onBackPressed() {
        // The event list's onStop has cleared this flag; set again it keeps the list's rows.
        EventFragmentOld._isFromPlayback = true;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mClient != null) {
            mClient.RemoveVideoCallback(mVideoCallback);
            mTunnel.StopPlayback(mEvent.channel);
        }
    }
}
