/*
 * Shows the live video of one camera channel and lets the user switch among the four channels that
 * the channel menu and radio buttons offer, take snapshots, toggle speaker and talk-back audio,
 * and drive the camera's light. SetCurrentCH is the hub. It detaches the callbacks from the
 * previous client and tunnel. Then, on a worker thread, it looks up the client for the device UID,
 * attaches the video, audio and command callbacks, and calls InitStream, which starts the stream
 * after a wait and schedules a once-a-second status timer. Decoded frames reach OnVideoFrame
 * through VideoCallback, and light and stream-quality replies reach their handlers through
 * CommandCallback. Many fields are written on worker, timer or callback threads and read on the UI
 * thread without locking. ExitThisPage, run from onStop and from a back press, stores a snapshot,
 * stops the stream and detaches the callbacks before finishing.
 */
package com.jaldemex.casacam;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.RenderTools;
import com.torsavio.partial.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class LiveViewActivity extends AppCompatActivity implements ViewSwitcher.ViewFactory{
    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult acts only on the
     * storage code, where it saves the snapshot the user asked for before the grant. A microphone
     * grant starts nothing, so the user has to tap the microphone button again.
     */
    private final static int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    private final static int REQUEST_PERMISSION_RECORD_AUDIO = 2;
    private static final int STS_SNAPSHOT_SCANED = 98;
    private static final int REQUEST_CODE_ALBUM = 99;
    private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
    private static final int BUILD_VERSION_CODES_ICE_CREAM_SANDWICH = 14;
    /**
     * Minimum gap in milliseconds between two accepted taps on the light button; the light
     * button's click listener in onCreate compares against lastClickTime.
     */
    private static final int FAST_CLICK_DELAY_TIME = 1500;
    private static boolean _isRecording;
    /////////////////////////////////////////////////////////////////////////
    private String TAG = "LiveViewActivity";
    /////////////////////////////////////////////////////////////////////////
    private DisplayMetrics _metrics ;
    /**
     * The three callback objects are created once and reused for every channel. SetCurrentCH
     * points their _Activity at this activity and re-adds them after each switch, and it removes
     * them from the old client first, so a callback is not added twice.
     */
    private VideoCallback _VideoCallback = new VideoCallback();
    private AudioCallback _AudioCallback = new AudioCallback();
    private CommandCallback _CommandCallback = new CommandCallback();
    /**
     * Shared touch listener for the monitor view. InitStream clears its render and PTZ controllers
     * before starting a stream, and OnVideoFrame sets them again once the first frame of a new
     * size arrives, so pan gestures only drive the camera while frames are shown.
     */
    private RenderTools.DefaultRenderViewTouchListener OnRenderViewTouchListener = new RenderTools.DefaultRenderViewTouchListener();
    /////////////////////////////////////////////////////////////////////////
    private MetaClient.Client _Client = null;
    /**
     * Client and tunnel are assigned on the SetCurrentCH worker thread and set back to null in
     * ExitThisPage's PostProcessorUI. Many callers check for null before use because either can be
     * missing before the first switch finishes or after the page closes.
     */
    private P2PTunnel mTunnel = null;
    private DeviceInfo mDevice = null;
    /**
     * Status timer for the info panel. InitStream creates it only when it is null, and ShowInfo
     * and ExitThisPage cancel it and null it so that the next InitStream schedules a fresh one.
     */
    private Timer UpdateInfoTimer = null;
    private String mDevUID = null;
    /**
     * Size of the last decoded frame; 0 means no frame has been seen on this channel yet.
     * InitStream skips starting when the height is above 0, ResetLayout only resizes the monitor
     * when the width is above 0, and SetCurrentCH resets both to 0.
     */
    private int mVideoWidth = 0, mVideoHeight = 0;
    /**
     * Channel being shown, read from the intent in onCreate and changed only on the SetCurrentCH
     * worker thread. It is -1 until onCreate runs, and a channel menu pick equal to it is ignored.
     */
    private int mSelectedChannel = -1;
    private int batteryMode_temp = -1 ;
    private ImageButton audioButton, snapshotButton,extMenuButton,albumButton, microphoneButton;
    private TextView txtch01, txtch02, txtch03, txtch04;
    /**
     * Smoothed received rate in KiB per second, computed in OnVideoFrame as three quarters of the
     * old value plus a quarter of the new sample; a value of 0 or less means the next sample is
     * taken as is.
     */
    public long _prevBPS = 0;
    /**
     * Speaker and talk-back state, plus per-channel feature flags that decide whether the move,
     * light and alarm buttons respond. SetCurrentCH clears all of them on every channel switch,
     * and ExitThisPage clears the audio and talk flags.
     */
    private boolean _isAudio = false , _isTalk = false , _isBattery = false , _isPIR = false , _isLight = false,_isAlarm=false;
    /**
     * _isFirstStart gates forwarding in CommandCallback and is set once SetCurrentCH has attached
     * the callbacks. _isReceivedFrame is set by the first frame of a new size, and the 120-second
     * timeout in SetCurrentCH shows its warning only while it is still false.
     */
    private boolean _isFirstStart = false, _isReceivedFrame = false;
    private int _batteryLevel = -1;
    private ImageButton lightButton;
    /**
     * Armed by InitStream just before checkLight. handleCheckLightSupport acts on the first
     * support reply only and then clears it, so a repeated reply does not send another status
     * request.
     */
    private boolean isRetry;

    /**
     * Counter incremented by the status timer once per second; InitStream, SetCurrentCH and the
     * play listener reset it to 0.
     */
    private long _TimerTick = 0;
    /**
     * PTS of the last audio frame, -1 until one arrives after InitStream. It is only printed in
     * the debug overlay next to the video PTS.
     */
    private long mAudioPTS = -1;
    private LinearLayout panel_bottomBar = null, panel_Info = null;
    private FrameLayout panel_ExtMenu = null;
    private LinearLayout linPnlCameraInfo = null;
    private TextView txtConnectionSlash = null, txtResolutionSlash = null, txtShowFPS = null, txtFPSSlash = null;
    private TextView txtShowBPS= null, txtOnlineNumberSlash=null;
    private TextView txtFrameCountSlash = null,  txtQuality = null, txtRecvFrmPreSec = null, txtRecvFrmSlash = null;
    private TextView txtConnectionModeSlash = null, txtRespFirstIFrame = null, txtRespFirstIFrameSlash = null, txtDecodeStatus = null;
    private TextView txtConnectionStatus = null,  txtConnectionMode = null, txtResolution = null, txtFrameRate = null;
    private TextView txtBitRate = null, txtOnlineNumber = null, txtFrameCount = null, txtIncompleteFrameCount = null;
    /**
     * When non-null, GetSnapshot returns this bitmap instead of asking the client. InitStream sets
     * it to null when a stream starts.
     */
    private Bitmap _CurrentBitmap = null;

    /**
     * Monitor doubles as the "views are bound" marker: ResetLayout binds views and starts the
     * channel only while it is null, and ExitThisPage sets it back to null.
     */
    private ImageView Monitor = null, talkImage = null, btn_CH = null;
    private boolean _IsPTZFlip = true;
    private boolean mIsOpenAlbum = false;

    /**
     * Striped backgrounds loaded in onCreate and applied to the action bar by ShowInfo, only on
     * platform versions below Ice Cream Sandwich.
     */
    private BitmapDrawable bg = null, bgSplit = null;
    private long _TimeTick_Sec = 0;
    /**
     * Last online-user count shown. The status timer updates the text only when the count differs
     * from this value; ExitThisPage resets it to 0.
     */
    private int _PrevOnLineCount = 0;
    private int StreamCount = 0;

    private LinearLayout Layout_AddFunction = null, Layout_Pir = null, Layout_Light = null, Layout_Alarm = null;

    private ImageButton btn_Move = null, btn_Light = null, btn_Alarm = null , btn_PirLow = null, btn_PirMid = null,btn_PirHigh = null, btn_LightSwitch = null, btn_AlarmSwitch = null;

    private Switch switch_Light = null, switch_Alarm = null;

    private Timer timeOut_timer = null , resendStart_timer = null;
    private TimerTask timeOut_task = null , resendStart_task = null;

    private Thread received_CMD_Thread = null;

    private Timer talkBack_timer = null ;
    private TimerTask talkBack_task = null;

    public int bitRateCount = 0 ;

    private Handler hander = new Handler();
    /**
     * Layout mode: 0 before any layout, 1 portrait and 2 landscape, set by the setupView methods.
     * dispatchTouchEvent toggles the bars only in mode 2.
     */
    private int status = 0;
    private int timeCount = 0;

    private LinearLayout llchannel = null;
    /**
     * Time of the last accepted light-button tap in milliseconds; 0 means the first tap is always
     * far enough from it to be accepted.
     */
    private long lastClickTime = 0;
    /**
     * Last snapshot toast. saveImage cancels it before showing a new one, so quick snapshots do
     * not queue up messages, and ExitThisPage cancels it.
     */
    private Toast toast = null;

    /**
     * Time of the last ACTION_DOWN outside the bars; dispatchTouchEvent subtracts it on ACTION_UP
     * to tell a short tap from a press.
     */
    private long actionDownTime = 0l;

    /**
     * Set just before the album opens so that the onStop which follows tears down the stream but
     * does not finish the page; onResume clears it.
     */
    private boolean jumpGridPhoto = false;

    /**
     * Restarts the current channel. Clearing the tick and the frame size first means InitStream
     * will not skip because of a size left over from the running stream.
     */
    private View.OnClickListener BtnPlayOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            try{
                _TimerTick = 0;
                mVideoWidth = mVideoHeight = 0;
                SetCurrentCH(mSelectedChannel);
            }catch (Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////

    private View.OnClickListener BtnMoveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                Tools.Log.Print(0,"BtnMoveClick _isPIR : "+String.valueOf(_isPIR));
                // Taps are ignored while the PIR flag is off. Otherwise the light and alarm panels
                // are hidden so that at most one sub-panel is open. If the PIR panel is hidden,
                // the button is disabled and greyed and command 1114 queries the camera; this
                // listener does not show the panel itself. If the panel is open, a tap just closes
                // it.
                if(_isPIR == false){
                    return;
                }

                if(Layout_Light.getVisibility()==View.VISIBLE){
                    Layout_Light.setVisibility(View.GONE);
                }
                if(Layout_Alarm.getVisibility()==View.VISIBLE){
                    Layout_Alarm.setVisibility(View.GONE);
                }

                if(Layout_Pir.getVisibility()==View.GONE){
                    btn_Move.setEnabled(false);
                    btn_Move.setImageResource(R.drawable.move_disable);
                    if(mTunnel != null) {
                        mTunnel.SendCommand(mSelectedChannel, 1114, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraPIRReq.parseContent(mSelectedChannel), 2);
                    }
                }else{
                    Layout_Pir.setVisibility(View.GONE);
                }
            }catch (Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    };

    private View.OnClickListener BtnLightClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                Tools.Log.Print(0,"BtnLightClick _isLight : "+String.valueOf(_isLight));

                // Same pattern as the move button: ignored while the light flag is off, other
                // panels closed, and while the light panel is hidden the button is disabled and
                // command 1120 is sent to query the light state.
                if(_isLight == false){
                    return;
                }

                if(Layout_Pir.getVisibility()==View.VISIBLE){
                    Layout_Pir.setVisibility(View.GONE);
                }
                if(Layout_Alarm.getVisibility()==View.VISIBLE){
                    Layout_Alarm.setVisibility(View.GONE);
                }

                if(Layout_Light.getVisibility()==View.GONE){
                    btn_Light.setEnabled(false);
                    btn_Light.setImageResource(R.drawable.light_notsupport);
                    if(mTunnel != null) {
                        mTunnel.SendCommand(mSelectedChannel, 1120, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraLightReq.parseContent(mSelectedChannel), 2);
                    }
                }else{
                    Layout_Light.setVisibility(View.GONE);
                }

            }catch (Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    };

    private View.OnClickListener BtnAlarmClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try{
                Tools.Log.Print(0,"BtnAlarmClick _isAlarm : "+String.valueOf(_isAlarm));

                // Same pattern again for the alarm: ignored while the alarm flag is off, the PIR
                // and light panels closed, and while the alarm panel is hidden the button is
                // disabled and command 1106 is sent.
                if(_isAlarm == false){
                    return;
                }

                if(Layout_Pir.getVisibility()==View.VISIBLE){
                    Layout_Pir.setVisibility(View.GONE);
                }

                if(Layout_Light.getVisibility()==View.VISIBLE){
                    Layout_Light.setVisibility(View.GONE);
                }

                if(Layout_Alarm.getVisibility()==View.GONE){
                    btn_Alarm.setEnabled(false);
                    btn_Alarm.setImageResource(R.drawable.alarm_notsupport);
                    if(mTunnel != null) {
                        mTunnel.SendCommand(mSelectedChannel, 1106, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraAlarmReq.parseContent(mSelectedChannel), 2);
                    }
                }else{
                    Layout_Alarm.setVisibility(View.GONE);
                }
            }catch (Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener SwitchLightOnChange = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            try {
                Tools.Log.Print(0, "SwitchLightOnChange _checked : " + String.valueOf(isChecked));
                // This listener fires on any change of the checked state, including setChecked
                // calls made in code, so changing the switch programmatically also sends command
                // 1122 to the camera.
                btn_LightSwitch.setImageResource(isChecked ? R.drawable.light_status_on : R.drawable.light_status_off);
                btn_LightSwitch.setEnabled(true);
                // The switch sends its state as the second value with 0 as the third. The light
                // button's click listener in onCreate sends 1 and the new state as the third.
                mTunnel.SendCommand(mSelectedChannel, 1122, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraLightReq.parseContent(mSelectedChannel, isChecked==false ? 0 : 1,0), 3);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener SwitchAlarmOnChange = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            try{
                Tools.Log.Print(0,"SwitchAlarmOnChange _checked : " + String.valueOf(isChecked));

                // Mirrors the light switch: the status icon follows the switch, and command 1108
                // sends 1 for on or 0 for off as the second value, with 0 as the third.
                btn_AlarmSwitch.setImageResource(isChecked ? R.drawable.alarm_status_on : R.drawable.alarm_status_off);
                btn_AlarmSwitch.setEnabled(true);
                mTunnel.SendCommand(mSelectedChannel, 1108, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraAlarmReq.parseContent(mSelectedChannel, isChecked==false ? 0 : 1,0), 3);
            }catch (Exception ex){
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    };

    /**
     * Called from the command callback thread, so the text update is posted through the Handler.
     * The code arrives as a byte widened to int; for example 2 gives the quality label followed by
     * "Medium", while 0 or a negative value leaves the old text in place.
     */
    private void handleVideoQuality(int resolution){
        try {
            hander.post(new Runnable() {
                @Override
                public void run() {
                    switch (resolution) {
                        case 1:
                            txtResolution.setText(getText(R.string.txtVideoQuality) + "High");
                            break;
                        case 2:
                            txtResolution.setText(getText(R.string.txtVideoQuality) + "Medium");
                            break;
                        case 3:
                            txtResolution.setText(getText(R.string.txtVideoQuality) + "Low");
                            break;
                    }
                }
            });
        }catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Handles command 1123. Apart from being non-empty, the payload content is not read for the
     * new state: the button flips from its own tag. With tag 1 it shows the off image and stores
     * 0; with any other tag it shows the on image and stores 1.
     */
    private void handleSerLight(byte[] payload) {
        hander.post(new Runnable() {
            @Override
            public void run() {
                if (payload != null && payload.length > 0) {
                    Log.i("lvvw",payload[0]+"  "+payload[1]);
                    if ((int)lightButton.getTag() == 1) {
                        lightButton.setImageResource(R.drawable.light_status_off);
                        lightButton.setTag(0);
                    } else {
                        lightButton.setImageResource(R.drawable.light_status_on);
                        lightButton.setTag(1);
                    }
                }
            }
        });
    }

    /**
     * Handles command 1121. The work is posted to the UI thread because the command callback runs
     * on the tunnel's thread and touches the button.
     */
    private void handleLightStatus(byte[] payload) {
        hander.post(new Runnable() {
            @Override
            public void run() {
                if (payload != null && payload.length > 2) {
                    // Byte 2 carries the light state; the length check above guarantees it exists.
                    // The tag is kept in step because the light button's click listener reads it
                    // to pick the next state.
                    int flag = payload[2];
                    lightButton.setTag(flag);
                    if (flag == 1) {
                        lightButton.setImageResource(R.drawable.light_status_on);
                    } else {
                        lightButton.setImageResource(R.drawable.light_status_off);
                    }
                }
            }
        });
    }

    /**
     * Handles command 1119 on the callback thread. Byte 1 is the support flag: 0 hides the light
     * button, and any other value shows it and then asks for the current light state with command
     * 1120, whose reply goes to handleLightStatus.
     */
    private void handleCheckLightSupport(byte[] payload) {
        if (isRetry == false)
        {
            return;
        }
        isRetry = false;
        int flag = payload[1];
        if (flag == 0)
        {
            hander.post(new Runnable() {
                @Override
                public void run() {
                    lightButton.setVisibility(View.GONE);
                }
            });

        }else
        {
            hander.post(new Runnable() {
                @Override
                public void run() {
                    lightButton.setVisibility(View.VISIBLE);
                    mTunnel.SendCommand(mSelectedChannel, 1120, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraLightReq.parseContent(mSelectedChannel), 5);
                }
            });
        }
    }

    /**
     * Sets up a fullscreen, keep-screen-on portrait window, reads the device UID and channel from
     * the intent, loads that channel's device record and wires the light button. Most other views
     * are bound later, in ResetLayout called from onResume, and no stream starts here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            //////////////////////////////////////////////////////////////////////////
            setContentView(R.layout.live_view_portrait);
            // Captured once here. enableBottomBar, InitStream and SetCurrentCH compare its width
            // and height to decide portrait, so they see the orientation at creation, while
            // ResetLayout and ModifyRenderSize measure the display afresh.
            this._metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(_metrics);
            //////////////////////////////////////////////////////////////////////////
            bg = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped);
            bgSplit = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped_split_img);

            //////////////////////////////////////////////////////////////////////////
            this.llchannel = this.findViewById(R.id.llchannel);
            //////////////////////////////////////////////////////////////////////////
            panel_bottomBar = findViewById(R.id.bottomBar_Layout);
            panel_Info = findViewById(R.id.panel_Info);
            panel_ExtMenu = findViewById(R.id.panel_ExtMenu);
            //////////////////////////////////////////////////////////////////////////
            Bundle extras = getIntent().getExtras();
            mDevUID = extras.getString("dev_uid");
            mSelectedChannel = extras.getInt("camera_channel");
            mVideoWidth = mVideoHeight = 0;
            // Initial record for the channel. SetCurrentCH replaces it, falling back to channel 0,
            // and the setupView methods do nothing while it is null.
            mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);
            //////////////////////////////////////////////////////////////////////////
            lightButton = findViewById(R.id.whiteLight_portrait);
            // Tag 0 means the light is off. The tag is stored as an Integer because the click
            // listener and handleSerLight cast it straight back to int.
            lightButton.setTag(0);
            lightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Debounces the light button: a tap within 1500 ms of the last accepted one, or
                    // one without a tunnel, is ignored.
                    if (mTunnel != null && System.currentTimeMillis() - lastClickTime >= FAST_CLICK_DELAY_TIME) {
                        lastClickTime = System.currentTimeMillis();
                        // Next state from the tag: tag 0 sends 1, and any other tag sends 0. The
                        // tag itself is not changed here; it is updated when a 1121 or 1123 reply
                        // arrives, so a tap that gets no reply leaves the tag as it was.
                        int flag = (int) view.getTag() == 0 ? 1 : 0;
                        mTunnel.SendCommand(mSelectedChannel, 1122, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraLightReq.parseContent(mSelectedChannel, 1, flag), 3);
                    }
                }
            });
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    /**
     * Sends two queries once the tunnel exists: 1118 asks whether the light is supported, with its
     * 1119 reply going to handleCheckLightSupport, and the stream-control request, whose reply
     * carries the quality code that handleVideoQuality shows.
     */
    private void checkLight() {
        try {
            if (mTunnel != null) {
                mTunnel.SendCommand(mSelectedChannel, 1118, CustomedAVIOCTRLDEFs.SMsgAVIoctrlCheckSupportLightReq.parseContent(mSelectedChannel));
                // This request addresses the channel index stored in the device record, not
                // mSelectedChannel; they differ when SetCurrentCH fell back to the channel 0
                // record.
                mTunnel.SendCommand(mDevice.ChannelIndex, P2PCommand.IOTYPE_GET_STREAMCTRL_REQ, P2PCommand.SMsgAVIoctrlGetStreamCtrlReq.parseContent(mDevice.ChannelIndex));
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try{
            Tools.Log.Print(2, "LiveView onStop");
            this.bitRateCount = 0 ;
            // Teardown runs on every stop, including when the album is opened. In that case
            // jumpGridPhoto keeps the page open, and the cleared Monitor makes the next onResume
            // rebuild the views and restart the channel.
            ExitThisPage();
        }catch ( Exception e ){
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try{
            Tools.Log.Print(2, "LiveView onPause");
        }catch ( Exception e ){
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            Tools.Log.Print(2, "LiveView onResume");
            jumpGridPhoto = false ;
            // ResetLayout binds the views and starts the channel when Monitor is null, which
            // happens on the first resume and after ExitThisPage has run for the album.
            ResetLayout();
        }catch ( Exception e){
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
        }
    }

    /**
     * When this is delivered, the activity is not recreated, so ResetLayout only switches the
     * layout mode and resizes the monitor; the stream keeps running because Monitor is already
     * set.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            ResetLayout();
        }catch (Exception e ){
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
	}

    /**
     * Chooses the layout from fresh display metrics: a width smaller than the height means
     * portrait, and equal sides count as landscape. For example, 1080x2340 gives portrait and
     * 2340x1080 gives landscape.
     */
    public void ResetLayout(){
        try{
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Tools.Log.Print(2,"ResetLayout : "+ dm.widthPixels + "x" + dm.heightPixels);

            // The layout mode is applied before the Monitor check, so on first entry the setupView
            // methods run before ShowInfo has bound the panel views they read.
            if (dm.widthPixels < dm.heightPixels) {
                setupViewInPortraitLayout();
            } else {
                setupViewInLandscapeLayout();
            }

            // A null Monitor means no views are bound, either on first entry or after teardown.
            // Only then are the views bound and the current channel (re)started, so a plain
            // rotation does not restart the stream.
            if(Monitor == null){
                ShowInfo();
                SetCurrentCH(mSelectedChannel);
            }

            // Resizing needs a known frame size; with a width of 0, ModifyRenderSize would divide
            // by zero.
            if(mVideoWidth > 0)
                ModifyRenderSize();
        }catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Runs on each layout change and binds the portrait button ids, so icons and listeners are set
     * again each time. Icons are taken from the speaker and talk flags rather than from the
     * buttons.
     */
    private void initBottomBar(){
        try{
            albumButton = findViewById(R.id.albumButton_portrait);
            snapshotButton = findViewById(R.id.snapshotButton_portrait);
            extMenuButton = findViewById(R.id.extMenu_portrait);
            audioButton = findViewById(R.id.audioButton_portrait);
            microphoneButton = findViewById(R.id.microphoneButton_portrait);
            txtch01= findViewById(R.id.txtch1);
            txtch02 =findViewById(R.id.txtch2);
            txtch03 =findViewById(R.id.txtch3);
            txtch04 =findViewById(R.id.txtch4);

            if (_isAudio) {
                audioButton.setImageResource(R.drawable.ic_menu_speaker);
            } else {
                audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);
            }



            if(_isTalk){
                microphoneButton.setImageResource(R.drawable.ic_menu_microphone);
            }else{
                microphoneButton.setImageResource(R.drawable.ic_menu_microphone_inverse);
            }

            // Only channels 0 to 3 have a label. For any other value, such as -1 before a channel
            // is set, no label is highlighted.
            switch (this.mSelectedChannel) {
                case 0:
                    txtch01.setTextColor(Color.WHITE);
                    break;
                case 1:
                    txtch02.setTextColor(Color.WHITE);
                    break;
                case 2:
                    txtch03.setTextColor(Color.WHITE);
                    break;
                case 3:
                    txtch04.setTextColor(Color.WHITE);
                    break;
            }

            // Pressed feedback only: grey on ACTION_DOWN and transparent on ACTION_UP.
            View.OnTouchListener BtnTouch = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        v.setBackgroundColor(Color.DKGRAY);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        v.setBackgroundColor(Color.parseColor("#00000000"));
                    }
                    // Returning false leaves the event unconsumed, so the click listeners below
                    // still fire.
                    return false;
                }
            };

            albumButton.setOnTouchListener(BtnTouch);
            snapshotButton.setOnTouchListener(BtnTouch);
            audioButton.setOnTouchListener(BtnTouch);

            albumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before callAlbumFunction so that the onStop caused by the gallery
                    // opening does not finish this page.
                    jumpGridPhoto = true ;
                    callAlbumFunction();
                }
            });

            snapshotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callSnapshotFunction();
                }
            });

            extMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callExtMenuFunction();
                }
            });

            audioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callAudioFunction();
                }
            });

            microphoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callMicrophoneFunction();
                }
            });
        }catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Watches taps on the video area without consuming them. Touches inside the bottom bar or the
     * channel strip go straight to the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(
            Utils.inRangeOfView(this.panel_bottomBar, ev) ||
            Utils.inRangeOfView(this.llchannel, ev)
        ) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.actionDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                long diff = System.currentTimeMillis() - this.actionDownTime;
                // Example: a down at time t and an up at t+150 ms toggles the bars in landscape,
                // while an up at t+300 ms or any tap in portrait changes nothing. The event is
                // passed on in every case.
                if(this.status == 2 && diff <= 200){ // landscape: a short tap toggles the bars
                    if(llchannel.getVisibility() == View.VISIBLE){
                        llchannel.setVisibility(View.GONE);
                        panel_bottomBar.setVisibility(View.GONE);
                    }else{
                        llchannel.setVisibility(View.VISIBLE);
                        panel_bottomBar.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);

    }

    /**
     * All four labels go black first, then the checked button's label goes white. If the clicked
     * button is not checked, temp stays -1 and SetCurrentCH is called with -1.
     */
    public void onRadioButtonClicked(View view) {
        try{
            this.txtch01.setTextColor(Color.BLACK);
            this.txtch02.setTextColor(Color.BLACK);
            this.txtch03.setTextColor(Color.BLACK);
            this.txtch04.setTextColor(Color.BLACK);

            // The cast assumes the clicked view is a RadioButton; any other view makes the cast
            // throw, and the catch below logs it.
            boolean checked = ((RadioButton) view).isChecked();

            int temp = -1;
            switch (view.getId()) {
                case R.id.radioCh1:
                    if (checked) {
                        temp = 0;
                        this.txtch01.setTextColor(Color.WHITE);
                    }
                    break;
                case R.id.radioCh2:
                    if (checked) {
                        temp = 1;
                        this.txtch02.setTextColor(Color.WHITE);
                    }
                    break;
                case R.id.radioCh3:
                    if (checked) {
                        temp = 2;
                        this.txtch03.setTextColor(Color.WHITE);
                    }
                    break;
                case R.id.radioCh4:
                    if (checked) {
                        temp = 3;
                        this.txtch04.setTextColor(Color.WHITE);
                    }
                    break;
            }
            // SetCurrentCH runs even when the chosen channel is already shown, so tapping the
            // current channel restarts its stream.
            this.SetCurrentCH(temp);
        }catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * The album button is only re-enabled when the activity was created in portrait, judged from
     * the metrics taken in onCreate.
     */
    private void enableBottomBar(){
        try{
            if (_metrics.widthPixels < _metrics.heightPixels){
                albumButton.setEnabled(true);
            }
            snapshotButton.setEnabled(true);
            extMenuButton.setEnabled(true);
            audioButton.setEnabled(true);
            microphoneButton.setEnabled(true);
        }catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private void disableBottomBar(){
        try{
            albumButton.setEnabled(false);
            snapshotButton.setEnabled(false);
            extMenuButton.setEnabled(false);
            audioButton.setEnabled(false);
            microphoneButton.setEnabled(false);
        }catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Starts the stream for mSelectedChannel unless there is no device record or frames are
     * already arriving. The icons are reset to muted at once on the UI thread, and the tunnel
     * setup runs on a new thread after a 1500 ms wait.
     */
    private void InitStream() {
        try {
            if (this.mDevice == null )
                return;

            if ( this.mVideoHeight > 0)
                return;

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The stream starts muted with talk-back off, so the icons are shown as muted.
                    // This only happens when the activity was created in portrait.
                    if(_metrics.widthPixels < _metrics.heightPixels){
                        audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);
                        microphoneButton.setImageResource(R.drawable.ic_menu_microphone_inverse);
                    }
                }
            });

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // After the wait, the size is checked again: a frame that arrived
                        // meanwhile means the stream is already running, and it is not restarted.
                        Thread.sleep(1500);
                        if(_Client !=null && mTunnel !=null ){
                            if ( mVideoHeight > 0)
                                return;

                            OnRenderViewTouchListener.SetRender(null);
                            OnRenderViewTouchListener.SetPTZControllerV(-1, null, false);
                            OnRenderViewTouchListener.SetPTZControllerH(-1, null, false);

                            // Tunnel settings for live viewing: forced decoding only in debugger
                            // mode, no video buffering, FPS measured over 3000 ms, and audio and
                            // video in separate streams. The SetAVSync arguments are passed as
                            // given.
                            mTunnel.SetVideoForceDecode(DatabaseManager._SystemInfo._IsDebuggerMode);
                            mTunnel.SetAVSync(false, 8000L, true);

                            mTunnel.SetVideoBufferTime(0);
                            mTunnel.SetFPSCalcInterval(3000);
                            mTunnel.SetAVInOneStream(false);

                            // Audio is enabled on the tunnel but disabled on the client for the
                            // channel, so sound stays off until the speaker button calls
                            // SetAudioEnable with true.
                            mTunnel.setIsAudio(true);
                            _Client.StartStream(mSelectedChannel);
                            _Client.SetAudioEnable(mSelectedChannel, false);
                            _CurrentBitmap = null;
                            mAudioPTS = -1;
                            isRetry = true;
                            checkLight();

                            // Only one status timer is kept. ShowInfo and ExitThisPage null it,
                            // which is what lets a later InitStream create it again.
                            if (UpdateInfoTimer == null) {
                                _TimerTick = 0;
                                // Daemon timer, so it does not keep the process alive. It fires at
                                // once and then every 1000 ms, and each tick hops to the UI thread
                                // because it sets TextViews.
                                UpdateInfoTimer = new Timer(true);

                                UpdateInfoTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        LiveViewActivity.this.runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    _TimerTick++;

                                                    if (txtConnectionStatus != null)
                                                        txtConnectionStatus.setText(MainActivity.GetConnectStatus(mTunnel, mSelectedChannel));
                                                    if (txtQuality != null)
                                                        txtQuality.setText(getText(R.string.txtNetworkStatus) + getPerformance(mTunnel.GetFPS()));

                                                    if (txtOnlineNumber != null && mVideoWidth > 0 && mVideoHeight > 0) {
                                                        int num = mTunnel.GetOnLineUserCount();
                                                        // Counts above 100 are capped at 100. A count of 0
                                                        // is stored as 1, so the display shows at least 1
                                                        // user. For example, 150 becomes 100, fails the
                                                        // below-100 check, and is logged instead of shown.
                                                        num = num > 100 ? 100 : num;

                                                        if (_PrevOnLineCount != num) {
                                                            // With a count of 0, the stored 1 never equals the
                                                            // new 0, so this branch runs again on every tick and
                                                            // rewrites "1".
                                                            _PrevOnLineCount = num == 0 ? 1 : num;
                                                            if (_PrevOnLineCount < 100 && _PrevOnLineCount >= 0) {
                                                                if (txtOnlineNumber != null)
                                                                    txtOnlineNumber.setText(_PrevOnLineCount + "");
                                                            } else
                                                                Tools.Log.Print(3, "Get streaming notify : " + _PrevOnLineCount);
                                                        }
                                                    }
                                                } catch (Exception ex) {
                                                    Tools.ExceptionMsgPrintOut(ex, new Object() {
                                                    }.getClass());
                                                }
                                            }
                                        });
                                    }
                                }, 0, 1000);
                            }
                        }
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }
            }).start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
        }
    }

    /**
     * Video format probes are only logged; the render size is taken from the decoded bitmaps in
     * OnVideoFrame instead.
     */
    private void OnVideoChange(String _name, int _width, int _height){
        try{
            Tools.Log.Print(2,"video_2x stream changing : "+_width+"x"+_height);
        }catch(Exception e){
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
        }
    }

    private void OnAudioChange(String _name, int _samplerate, int _channel, int _bits, int _mode) {
        try{
            if ( this._Client == null )
                return;
            // The selected channel's audio state is reapplied to it, so a format change keeps the
            // current mute setting.
            boolean flag = this._Client.IsAudioEnable(mSelectedChannel);
            this._Client.SetAudioEnable(mSelectedChannel, flag);
            Tools.Log.Print(2, "Audio stream changing : " + flag + "/" + _samplerate + "/" + _channel + "/" + _bits);
        }catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Fits the video to the screen width, then to the height if it is too tall. Example: a
     * 1080x2340 screen with 1920x1080 video gives 1080x607. On a 2340x1080 screen the height would
     * be 1316, so it is clamped to 1080 and the width becomes 1920.
     */
    private void ModifyRenderSize() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int w = dm.widthPixels;

            int h = dm.heightPixels;

            ViewGroup.LayoutParams CurrentParams = this.Monitor.getLayoutParams();
            CurrentParams.width = w;
            // The float division truncates toward zero when cast; callers only get here with
            // mVideoWidth above 0.
            CurrentParams.height = (int) ((float) (w * this.mVideoHeight) / (float) this.mVideoWidth);
            // A clamp on the height means the width was too large for the aspect ratio, so the
            // width is recomputed from the clamped height.
            if (CurrentParams.height > h) {
                CurrentParams.height = h;
                CurrentParams.width = (int) ((float) (h * this.mVideoWidth) / (float) this.mVideoHeight);
            }
            // The old bitmap is cleared before resizing so that a frame of the previous size is
            // not stretched into the new bounds.
            this.Monitor.setImageBitmap(null);
            this.Monitor.setLayoutParams(CurrentParams);
            this.Monitor.requestLayout();
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Runs on the decoder's callback thread for every decoded frame. It updates the rate average,
     * reconfigures the view when the frame size changes, and posts the bitmap to the monitor on
     * the UI thread.
     */
    private void OnVideoFrame(final long _pts, final Bitmap _bitmap) {
        try {
            if (_bitmap == null || Monitor == null )
                return;

            long BPS = mTunnel.GetBPS() / 1024;
            // Exponential average: starting from 0, a sample of 200 sets it to 200, and a next
            // sample of 120 gives 200*0.75 + 120*0.25 = 180.
            _prevBPS = _prevBPS <= 0 ? BPS : (long) (_prevBPS * 0.75F + BPS * 0.25F);

            // True for the first frame after a reset, since the size is 0, and on any resolution
            // change. This is the only place _isReceivedFrame becomes true, which stops the
            // 120-second warning in SetCurrentCH.
            if (mVideoWidth != _bitmap.getWidth() || mVideoHeight != _bitmap.getHeight()){
                mVideoWidth = _bitmap.getWidth();
                mVideoHeight = _bitmap.getHeight();
                _isReceivedFrame = true;

                Tools.Log.Print(2, "Get real video frame : " + mVideoWidth + "x" + mVideoHeight);

                // UI-side setup for the new size: pan and PTZ control is enabled on the monitor
                // with the current tunnel, the view is resized, and the loading dialog that
                // SetCurrentCH opened is closed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OnRenderViewTouchListener.SetRender(Monitor);
                            OnRenderViewTouchListener.SetPTZControllerH(mSelectedChannel, mTunnel, _IsPTZFlip);
                            OnRenderViewTouchListener.SetPTZControllerV(mSelectedChannel, mTunnel, _IsPTZFlip);
                            OnRenderViewTouchListener.SetImageSize(mVideoWidth, mVideoHeight);
                            OnRenderViewTouchListener.setIsSlide(true);
                            ModifyRenderSize();
                            Tools.CloseWaitingDialog();

                            Tools.Log.Print(2, "Set render size : " + Monitor.getLayoutParams().width + "x" + Monitor.getLayoutParams().height);
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {
                            }.getClass());
                        }
                    }
                });
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(Monitor == null)
                            return;

                        // In debugger mode the overlay text is drawn into the decoded bitmap
                        // itself before it is shown, so snapshots taken from that bitmap would
                        // include it.
                        if (DatabaseManager._SystemInfo._IsDebuggerMode) {
                            Canvas canvas = new Canvas(_bitmap);
                            Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);

                            p1.setColor(Color.rgb(255, 0, 0));
                            p1.setTextSize(32);

                            canvas.drawText("[Debug Mode]", 5, p1.getTextSize() + 5,p1);
                            canvas.drawText("PTS : " + _pts+ "/" + mAudioPTS, 5, p1.getTextSize() * 2 + 10,p1);
                            canvas.drawText("FPS : " + mTunnel.GetFPS(), 5, p1.getTextSize() * 3 + 10,p1);//視訊一秒 有幾幀
                            canvas.drawText("Lost : " + mTunnel.GetFailFPS(), 5, p1.getTextSize() * 4 + 10,p1);//視訊一秒 沒傳到的幀
                            canvas.drawText("Bit Rate count : " + bitRateCount, 5, p1.getTextSize() * 5 + 10,p1);
                        }
                        Monitor.setImageBitmap(_bitmap);
                        Monitor.invalidate();
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }
            });
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Audio frames are not played here; only their PTS is kept, for the debug overlay.
     */
    private void OnAudioFrame(long _pts, byte[] _raw) {
        try {
            if (Monitor == null)
                return;

            this.mAudioPTS = _pts;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Reached only after SetCurrentCH has set _isFirstStart; apart from logging, it returns once
     * the tunnel is known.
     */
    private void OnCommand(int _Type, int _Channel, byte[] _Data) {
        try {
            Tools.Log.Print(2,TAG + " -> OnCommand : " + _Type + " / " + _Channel);
            if (this.mTunnel == null)
                return;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Landscape mode hides the info panel, the extension menu and every sub-panel. The bars
     * themselves stay as they are, and a short tap on the video toggles them through
     * dispatchTouchEvent.
     */
    private void setupViewInLandscapeLayout() {
        try{
            if(mDevice == null)
                return;

            // Mode 2 enables tap-to-toggle in dispatchTouchEvent.
            this.status = 2;
            getSupportActionBar().hide();
            initBottomBar();

            if (panel_Info != null)
                panel_Info.setVisibility(View.GONE);

            if (panel_ExtMenu != null)
                panel_ExtMenu.setVisibility(View.GONE);

            if(Layout_AddFunction.getVisibility() == View.VISIBLE)
                Layout_AddFunction.setVisibility(View.GONE);
            if(Layout_Pir.getVisibility() == View.VISIBLE)
                Layout_Pir.setVisibility(View.GONE);
            if(Layout_Light.getVisibility() == View.VISIBLE)
                Layout_Light.setVisibility(View.GONE);
            if(Layout_Alarm.getVisibility() == View.VISIBLE)
                Layout_Alarm.setVisibility(View.GONE);


        }catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Portrait mode shows the action bar, both bars and the info panel, and closes the extension
     * menu.
     */
    private void setupViewInPortraitLayout() {
        try{
            if(mDevice == null)
                return;
            // Mode 1 disables the tap toggle, which is why the bars are forced visible here.
            this.status = 1;
            getSupportActionBar().show();
            initBottomBar();
            this.llchannel.setVisibility(View.VISIBLE);
            this.panel_bottomBar.setVisibility(View.VISIBLE);

            if (this.panel_bottomBar != null) {
                panel_bottomBar.setVisibility(View.VISIBLE);
            }

            if (this.panel_Info != null) {
                panel_Info.setVisibility(View.VISIBLE);
            }

            if (this.panel_ExtMenu != null) {
                panel_ExtMenu.setVisibility(View.GONE);
            }
        }catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Binds the monitor, status texts and extension-panel controls, hides the diagnostic fields,
     * and attaches the listeners. It runs when Monitor is null, so after a teardown the views are
     * found again in the current layout.
     */
    private void ShowInfo() {
        try {
            // Tiled action-bar backgrounds are applied only below API 14.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                getSupportActionBar().setBackgroundDrawable(bg);

                bgSplit.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                getSupportActionBar().setSplitBackgroundDrawable(bgSplit);
            }
            ////////////////////////////////////////////////////////////////////////////////////

            linPnlCameraInfo = findViewById(R.id.pnlCameraInfo);
            if ( linPnlCameraInfo != null ) {
                linPnlCameraInfo.setEnabled(false);
            }

            this.Monitor = findViewById(R.id.monitor);

            txtConnectionSlash = findViewById(R.id.txtConnectionSlash);
            txtResolutionSlash = findViewById(R.id.txtResolutionSlash);
            txtShowFPS  = findViewById(R.id.txtShowFPS);
            txtFPSSlash = findViewById(R.id.txtFPSSlash);
            txtShowBPS  = findViewById(R.id.txtShowBPS);
            txtOnlineNumberSlash = findViewById(R.id.txtOnlineNumberSlash);
            txtFrameCountSlash = findViewById(R.id.txtFrameCountSlash);
            // txtQuality is bound to the view with id txtBitRate; the status timer writes the
            // network status text into it.
            txtQuality= findViewById(R.id.txtBitRate);
            txtRecvFrmSlash = findViewById(R.id.txtRecvFrmSlash);
            txtRecvFrmPreSec = findViewById(R.id.txtRecvFrmPreSec);
            txtConnectionModeSlash = findViewById(R.id.txtConnectionModeSlash);
            txtRespFirstIFrame = findViewById(R.id.txtRespFirstIFrame);
            txtRespFirstIFrameSlash = findViewById(R.id.txtRespFirstIFrameSlash);
            txtDecodeStatus = findViewById(R.id.txtDecodeStatus);

            txtConnectionStatus = findViewById(R.id.txtConnectionStatus);
            txtConnectionMode = findViewById(R.id.txtConnectionMode);
            txtResolution = findViewById(R.id.txtResolution);
            txtFrameRate = findViewById(R.id.txtFrameRate);

            txtOnlineNumber = findViewById(R.id.txtOnlineNumber);
            txtFrameCount = findViewById(R.id.txtFrameCount);
            txtIncompleteFrameCount = findViewById(R.id.txtIncompleteFrameCount);

            if ( this.txtConnectionMode !=  null ) {
                this.txtConnectionMode .setVisibility(View.INVISIBLE);
            }
            if (this.txtFrameRate  !=  null ) {
                this.txtFrameRate .setVisibility(View.INVISIBLE);
            }
            if ( this.txtFrameCount  !=  null ) {
                this.txtFrameCount .setVisibility(View.INVISIBLE);
            }
            if (this.txtIncompleteFrameCount !=  null ) {
                this.txtIncompleteFrameCount.setVisibility(View.INVISIBLE);
            }
            if (this.txtRecvFrmPreSec != null ) {
                this.txtRecvFrmPreSec.setVisibility(View.INVISIBLE);
            }
            if ( this.txtShowBPS != null ) {
                this.txtShowBPS.setVisibility(View.INVISIBLE);
            }
            if ( this.txtShowFPS != null )
            {
                this.txtShowFPS.setVisibility(View.INVISIBLE);
            }
            if ( this.txtConnectionModeSlash != null ) {
                this.txtConnectionModeSlash.setVisibility(View.INVISIBLE);
            }
            if ( this.txtRespFirstIFrame != null ) {
                this.txtRespFirstIFrame.setVisibility(View.INVISIBLE);
            }
            if ( this.txtRespFirstIFrameSlash != null ) {
                this.txtRespFirstIFrameSlash.setVisibility(View.INVISIBLE);
            }
            if ( this.txtDecodeStatus != null ) {
                this.txtDecodeStatus.setVisibility(View.INVISIBLE);
            }
            if ( txtConnectionStatus != null )
                txtConnectionStatus.setEnabled(false);
            if ( txtResolution != null )
                txtResolution.setEnabled(false);
            if ( txtOnlineNumber != null )
                txtOnlineNumber.setEnabled(false);
            if ( txtQuality != null )
                txtQuality.setEnabled(false);
            if ( txtConnectionSlash != null ) {
                txtConnectionSlash.setText("");
            }
            if ( txtResolutionSlash != null ) {
                txtResolutionSlash.setText("");
            }
            if ( txtFPSSlash != null ) {
                txtFPSSlash.setText("");
            }
            if ( txtOnlineNumberSlash != null ) {
                txtOnlineNumberSlash.setText("");
            }
            if ( txtFrameCountSlash != null ) {
                txtFrameCountSlash.setText("");
            }
            if ( txtRecvFrmSlash != null ) {
                txtRecvFrmSlash.setText("");
            }
            ////////////////////////////////////////////////////////////////////////////////////

            Layout_AddFunction = findViewById(R.id.addFunction_Layout);
            Layout_Pir = findViewById(R.id.pir_Layout);
            Layout_Light = findViewById(R.id.light_Layout);
            Layout_Alarm = findViewById(R.id.alarm_Layout);
            btn_Move = findViewById(R.id.moveButton_portrait);
            btn_Light = findViewById(R.id.lightButton_portrait);
            btn_Alarm = findViewById(R.id.alarm_portrait);

            btn_PirLow = findViewById(R.id.pir_LowButton_portrait);
            btn_PirMid = findViewById(R.id.pir_MidButton_portrait);
            btn_PirHigh = findViewById(R.id.pir_HighButton_portrait);
            btn_LightSwitch = findViewById(R.id.light_Switch_Button);
            btn_AlarmSwitch = findViewById(R.id.alarm_Switch_Button);
            switch_Light = findViewById(R.id.light_Switch);
            switch_Alarm = findViewById(R.id.alarm_Switch);
            talkImage = findViewById(R.id.talkImage);
            btn_CH = findViewById(R.id.iv_Channel);

            // The same listener objects are attached each time ShowInfo runs; setting a listener
            // replaces the previous one, so they do not pile up.
            btn_Move.setOnClickListener(BtnMoveClick);
            btn_Light.setOnClickListener(BtnLightClick);
            btn_Alarm.setOnClickListener(BtnAlarmClick);
            switch_Light.setOnCheckedChangeListener(SwitchLightOnChange);
            switch_Alarm.setOnCheckedChangeListener(SwitchAlarmOnChange);

            if (btn_CH != null) {
                btn_CH.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ShowChannelMenu();
                        } catch (Exception e) {
                            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                        }
                    }
                });
            }

    ////////////////////////////////////////////////////////////////////////////////////
            if (Monitor != null) {
                if ( mVideoWidth > 0 )
                    ModifyRenderSize();
                this.OnRenderViewTouchListener.SetRender(Monitor);
                this.Monitor.setOnTouchListener(OnRenderViewTouchListener);
                this.Monitor.setScaleType(ImageView.ScaleType.FIT_CENTER);
                this.Monitor.setImageMatrix(null);

                // A long press shows the AV sync state as a toast and toggles it only in debugger
                // mode. Returning false means the press is not consumed.
                this.Monitor.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mTunnel == null)
                            return false;
                        if (DatabaseManager._SystemInfo._IsDebuggerMode) {
                            mTunnel.SetAVSync(!mTunnel.GetAVSync());
                        }
                        Toast.makeText(LiveViewActivity.this, "AV Synce status : " + mTunnel.GetAVSync(), Toast.LENGTH_LONG).show();
                        return false;
                    }
                });
            }
            ////////////////////////////////////////////////////////////////////////////////////

            if (UpdateInfoTimer != null) {
                // The timer is dropped so that the next InitStream, whose check for a null timer
                // guards creation, schedules a new one bound to these views.
                UpdateInfoTimer.cancel();
                UpdateInfoTimer = null;
            }
        } catch (Exception ex) {
            try{
                Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
            }catch (Exception e){
                Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
            }

        }
    }

    /**
     * Registers the saved JPEG with the media store by its absolute path, so gallery apps can list
     * it.
     */
    private void addImageGallery( File file ) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 90, replacing any file with the same name, then
     * registers it with the gallery and shows a toast. It returns true only when compression
     * succeeded and the file was registered; every failure path shows the failure toast.
     */
    private boolean saveImage(String _filename, Bitmap _bitmap) {
        FileOutputStream fos = null;
        try {
            // A null or empty name, which getFileNameWithTime returns on error, or a null bitmap,
            // which GetSnapshot returns when there is no stream, fails here before any file is
            // opened.
            if (_filename == null || _filename.length() <= 0 || _bitmap == null) {
                Toast.makeText(this, getString(R.string.tips_snapshot_failed), Toast.LENGTH_LONG).show();
                Tools.Log.Print(4,"Save snapshot FAIL");
                return false;
            }

            boolean bSaveSnapshot = false;
            try {
                fos = new FileOutputStream(_filename, false);

                // On success the stream is flushed and closed here, so the finally block only
                // closes it when saving failed, and it is never closed twice.
                if ( _bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos) ) {
                    fos.flush();
                    fos.close();
                    bSaveSnapshot = true;
                    Tools.Log.Print(2,"Save snapshot sucess : " + _filename);
                }
            } catch (Exception ex) {
                bSaveSnapshot = false;
                Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
            } finally {
                if ( !bSaveSnapshot && fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
                    }
                }
            }

            if ( !bSaveSnapshot ) {
                Toast.makeText(this, getString(R.string.tips_snapshot_failed), Toast.LENGTH_LONG).show();
                return false;
            }
            addImageGallery(new File(_filename));
            Tools.Log.Print(2,"Add Image to gallery : " + _filename);
            // Any earlier snapshot toast is cancelled before the new one is shown, so rapid
            // snapshots replace the message instead of queueing.
            if ( toast != null ){
                toast.cancel();
                toast = null;
                toast = Toast.makeText(this, getString(R.string.tips_snapshot_ok), Toast.LENGTH_LONG);
                toast.show();
            }else{
                toast = Toast.makeText(this, getString(R.string.tips_snapshot_ok), Toast.LENGTH_LONG);
                toast.show();
            }
            return true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
            Toast.makeText(this, getString(R.string.tips_snapshot_failed), Toast.LENGTH_LONG).show();
        }
        return false;
    }


    /**
     * Builds a name of the form IMG_YYYYMMDD_HHMMSS.jpg from the local clock. Two snapshots in the
     * same second get the same name, so the second file overwrites the first.
     */
    private static String getFileNameWithTime() {
        StringBuilder sb = null;
        try {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // Calendar months start at 0, so 1 is added to get 01 to 12 in the name.
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int min = c.get(Calendar.MINUTE);
            int sec = c.get(Calendar.SECOND);

            sb = new StringBuilder();
            sb.append("IMG_");
            sb.append(String.format("%04d%02d%02d_%02d%02d%02d.jpg", year, month, day, hour, min, sec));
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex,new Object(){}.getClass());
            return "";
        }
        return sb.toString();
    }

    /**
     * Maps a session mode to a label: 2 is LAN, 0 is P2P, 1 is relay, and any other value gives
     * the "none" text.
     */
    private String getSessionMode(int _mode) {
        switch (_mode) {
            case 2:
                return getText(R.string.connmode_lan).toString();
            case 0:
                return getText(R.string.connmode_p2p).toString();
            case 1:
                return getText(R.string.connmode_relay).toString();
        }
        return getText(R.string.connmode_none).toString();
    }

    /**
     * Rates the tunnel frame rate: below 3 fps is bad, 3 to 5 is normal, and 6 or more is good;
     * for example, 4 gives the "normal" text.
     */
    private String getPerformance(int _fps) {
        if (_fps < 3)
            return getText(R.string.txtBad).toString();
        if (_fps < 6)
            return getText(R.string.txtNormal).toString();
        return getText(R.string.txtGood).toString();
    }

    private static boolean isSDCardValid() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Creates the snapshot folder, but only while the tunnel is connected on the selected channel.
     * mkdir creates one level only, so the parent folder must already exist.
     */
    private void PrepareSnapshotFolder() {
        try {
            if (mTunnel == null || !mTunnel.IsConnected(mSelectedChannel)){
                return;
            }

            File dir = new File( MainActivity._SaveImageDir ), oldDir = new File(MainActivity._SaveImageDir);

            // mkdir reports failure by returning false rather than throwing, so the catch only
            // handles errors such as a refused file-system access.
            if (!dir.exists()) {
                try {
                    dir.mkdir();
                } catch (Exception ex){
                    Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                }
            }

            if (!oldDir.exists()) {
                try {
                    oldDir.mkdir();
                } catch (Exception ex){
                    Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Returns the cached bitmap if there is one, otherwise a fresh one from the client, or null
     * when there is no stream. The folder is prepared first even when the result is only used as
     * the device thumbnail.
     */
    private Bitmap GetSnapshot() {
        this.PrepareSnapshotFolder();
        Bitmap bitmap = null;

        try {
            // The cached bitmap takes priority over the client's current frame.
            if (_CurrentBitmap != null)
                return _CurrentBitmap;

            if (_Client != null && mTunnel != null)
                bitmap = _Client.GetSnapshot(mSelectedChannel);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return bitmap;
    }

    /**
     * Closes the live view. Flags, timers and the command thread are reset at once, then the
     * stream is stopped and a final snapshot stored on a background thread. The page finishes
     * afterwards unless jumpGridPhoto is set, which keeps it open for the album.
     */
    private void ExitThisPage() {
        try {
            Tools.Log.Print(2, "Start LiveView close");
            // The speaker and talk flags are cleared first, so the SetTalking_NEW and SetAudio
            // calls in Processor below pass false and switch both off on the camera.
            _isAudio = _isTalk = _isReceivedFrame = _isFirstStart = false;

            batteryMode_temp = -1;

            _PrevOnLineCount = 0;

            if ( this.toast != null ){
                this.toast.cancel();
            }

            if ( this.timeOut_timer != null) {
                this.timeOut_timer.cancel();
                this.timeOut_timer = null;
            }

            if ( this.timeOut_task != null) {
                this.timeOut_task.cancel();
                this.timeOut_task = null;
            }

            if ( this.resendStart_timer != null ){
                this.resendStart_timer.cancel();
                this.resendStart_timer = null;
            }

            if (UpdateInfoTimer != null) {
                UpdateInfoTimer.cancel();
                UpdateInfoTimer = null;
            }

            // The command thread is interrupted and waited on for at most 150 ms, so this method
            // does not block for long if the thread does not stop.
            if (received_CMD_Thread != null && received_CMD_Thread.isAlive()) {
                received_CMD_Thread.interrupt();
                received_CMD_Thread.join(150);
            }

            // When any of these is null, there is no stream to tear down: the page only finishes,
            // as below.
            if (Monitor == null || _Client == null || mTunnel == null) {
                // jumpGridPhoto is checked here too, so an album launch keeps the page even when
                // no stream was running.
                if(jumpGridPhoto == false)
                    finish();
                return;
            }

            // The waiting dialog stays up until PostProcessorUI closes it.
            Tools.ShowWaitingDialog(LiveViewActivity.this, "", getString(R.string.refreshing));

            new Tools.SafeThread(LiveViewActivity.this, new Object().getClass()) {
                @Override
                public void PostProcessorUI() {
                    if (Monitor != null) {
                        Monitor.setImageBitmap(null);
                    }

                    Monitor = null;
                    mTunnel = null;
                    _Client = null;
                    Tools.CloseWaitingDialog();
                    Tools.Log.Print(2, "LiveView finish");

                    if(jumpGridPhoto == false)
                        finish();
                }

                @Override
                public void Processor() {
                    Bitmap bitmap = GetSnapshot();

                    if ( bitmap != null ) {
                        // The last frame becomes the device's first thumbnail, and MainActivity is
                        // given the updated record.
                        mDevice.Snapshots[0] = bitmap;
                        MainActivity.UpdateDevice(mDevice);
                    }

                    Tools.Log.Print(2, "LiveView closing");


                    if ( _Client != null ) {
                        Tools.Log.Print(2, "LiveView thread closing page");

                        _Client.RemoveVideoCallback(_VideoCallback);
                        _Client.RemoveAudioCallback(_AudioCallback);
                        _Client.StopStream(mSelectedChannel, false);
                    }

                    if ( mTunnel != null ) {
                        // Both calls pass the flags cleared at the top, that is false.
                        // SetTalking_NEW receives 4 and 3 as passed everywhere else in this class.
                        mTunnel.SetTalking_NEW(mSelectedChannel, _isTalk, 4, 3);
                        mTunnel.SetAudio(mSelectedChannel,_isAudio);
                        mTunnel.SetGetCommandCallback(null);
                        mTunnel.StopAllCommandCallback();
                    }

                    Tools.Log.Print(2, "LiveView closed");
                }
            }.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
        }
    }

    /**
     * Switches the view to channel _ch, or restarts the current one. The UI-thread part detaches
     * everything from the old channel and closes panels. A worker thread then attaches to the new
     * channel and starts it, and a 120-second timer warns if no frame arrives.
     */
    public void SetCurrentCH(final int _ch) {
        try{
            Tools.Log.Print(2, "SetCurrentCH : " + _ch);
            bitRateCount = 0 ;
            _isReceivedFrame = false;
            enableBottomBar();

            // Callbacks are removed from the old client before any new ones are added on the
            // worker, so frames from the old channel stop reaching this page.
            if ( this._Client != null ) {
                this._Client.RemoveVideoCallback(this._VideoCallback);
                this._Client.RemoveAudioCallback(this._AudioCallback);
            }

            if ( this.mTunnel != null ) {
                this.mTunnel.SetGetCommandCallback(null);
                this.mTunnel.StopAllCommandCallback();
            }

            if (received_CMD_Thread != null && received_CMD_Thread.isAlive()) {
                received_CMD_Thread.interrupt();
                received_CMD_Thread.join(100);
            }

            if ( this.timeOut_timer != null) {
                this.timeOut_timer.cancel();
                this.timeOut_timer = null;
            }

            if ( this.timeOut_task != null) {
                this.timeOut_task.cancel();
                this.timeOut_task = null;
            }

            if ( this.resendStart_timer != null ){
                this.resendStart_timer.cancel();
                this.resendStart_timer = null;
            }

            // This mute runs before the worker changes mSelectedChannel, so it turns off audio on
            // the channel being left.
            if (_isAudio && this._Client != null)
                this._Client.SetAudioEnable(mSelectedChannel, false);
            if (_isTalk){
                this.mTunnel.SetTalking_NEW(mSelectedChannel, false, 4, 3);
            }
            // The extension-menu button is hidden when the activity was created in portrait,
            // judged from the metrics taken in onCreate.
            if (_metrics.widthPixels < _metrics.heightPixels){
                extMenuButton.setVisibility(View.GONE);
            }

            if (this.panel_ExtMenu.getVisibility() == View.VISIBLE)
                this.panel_ExtMenu.setVisibility(View.GONE);

            if(this.Layout_AddFunction.getVisibility() == View.VISIBLE)
                this.Layout_AddFunction.setVisibility(View.GONE);

            if(this.Layout_Pir.getVisibility() == View.VISIBLE)
                this.Layout_Pir.setVisibility(View.GONE);

            if(this.Layout_Light.getVisibility() == View.VISIBLE)
                this.Layout_Light.setVisibility(View.GONE);

            if(this.Layout_Alarm.getVisibility() == View.VISIBLE)
                this.Layout_Alarm.setVisibility(View.GONE);

            if ( this.txtConnectionModeSlash != null ) {
                this.txtConnectionModeSlash.setVisibility(View.INVISIBLE);
            }

            if ( this.txtRespFirstIFrame != null ) {
                this.txtRespFirstIFrame.setVisibility(View.INVISIBLE);
            }

            if ( this.txtRespFirstIFrameSlash != null ) {
                this.txtRespFirstIFrameSlash.setVisibility(View.INVISIBLE);
            }

            if ( this.txtDecodeStatus != null ) {
                this.txtDecodeStatus.setVisibility(View.INVISIBLE);
            }

            // The switch runs on a new thread because it sleeps and looks up the client; UI
            // changes made from it are posted with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The old channel is captured before mSelectedChannel changes, so its
                        // stream can still be stopped below.
                        int oldch = mSelectedChannel;
                        batteryMode_temp = -1;
                        _batteryLevel = -1;
                        _isAudio = _isTalk = _isFirstStart = _isBattery = _isPIR = _isLight = _isAlarm = false;
                        //////////////////////////////////////////////////////////////////////////////////////
                        _TimerTick = 0;
                        mVideoWidth = mVideoHeight = 0;
                        mSelectedChannel = _ch;
                        ///////////////////////////////////////////////////////////////////////////////////////
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);
                                audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);
                                if (txtResolution != null) {
                                    txtResolution.setText("");
                                }
                                if (Monitor != null) {
                                    Monitor.setImageBitmap(null);
                                }
                                getSupportActionBar().setSubtitle(getText(R.string.dialog_LiveView).toString() + " : " + mDevice.NickName + " - CH" + (mSelectedChannel + 1));
                                Tools.ShowWaitingDialog(LiveViewActivity.this, "", getText(R.string.loading).toString());
                            }
                        });
                        ///////////////////////////////////////////////////////////////////////////////////////
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The client is looked up by device UID on every switch. The old channel's
                        // stream is stopped only when the channel actually changes, so restarting
                        // the same channel keeps it open.
                        _Client = CameraSet.GetMetaClient(mDevUID);
                        if (_Client != null) {
                            // StopStream is called with one argument here, while ExitThisPage
                            // passes a second argument of false.
                            if ( oldch != _ch )
                                _Client.StopStream(oldch);
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mTunnel = (P2PTunnel) _Client.GetTunnel();
                        }

                        if (mTunnel != null) {
                            DeviceInfo device = DatabaseManager.Get(mDevUID, mSelectedChannel);
                            // Falls back to the channel 0 record when the selected channel has
                            // none. mDevice is set once, as the subtitle reads it on the UI thread.
                            mDevice = device != null ? device : DatabaseManager.Get(mDevUID, 0);

                            if (mDevice != null) {
                                Tools.Log.Print(2, "Try to init CH : " + mSelectedChannel);

                                _VideoCallback._Activity = LiveViewActivity.this;
                                _AudioCallback._Activity = LiveViewActivity.this;
                                _CommandCallback._Activity = LiveViewActivity.this;

                                ///////////////////////////////////////////////
                                _Client.AddVideoCallback(_VideoCallback);
                                _Client.AddAudioCallback(_AudioCallback);
                                // The command callback is attached before _isFirstStart is set, so
                                // commands arriving in between still reach the light and quality
                                // handlers but are not forwarded to OnCommand.
                                mTunnel.SetGetCommandCallback(_CommandCallback);
                                mTunnel.StartAllCommandCallback();
                                ///////////////////////////////////////////////

                                LiveViewActivity.this.panel_ExtMenu.setVisibility(View.GONE);

                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                _isFirstStart = true; // lets the command callback forward to OnCommand
                            }
                        }
                        // InitStream is called even when no tunnel was found; after its 1500 ms
                        // wait its worker checks _Client and mTunnel and does nothing when either
                        // is null.
                        InitStream();
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                }
            }).start();

            // The check runs 120000 ms, two minutes, after the switch. If no frame of a new size
            // has arrived by then, the loading dialog is closed and a toast is shown; a later
            // switch or ExitThisPage cancels this timer first.
            LiveViewActivity.this.timeOut_task = new TimerTask() {
                @Override
                public void run() {
                    LiveViewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!_isReceivedFrame) {
                                Tools.CloseWaitingDialog();
                                Toast.makeText(LiveViewActivity.this, LiveViewActivity.this.getText(R.string.NotPairCamera), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            };
            LiveViewActivity.this.timeOut_timer = new Timer();
            // This is a non-daemon Timer created per switch; SetCurrentCH and ExitThisPage cancel
            // it and drop the reference.
            LiveViewActivity.this.timeOut_timer.schedule(LiveViewActivity.this.timeOut_task, 120000);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }


    /**
     * Opens the gallery page for the snapshot folder only when it holds at least one entry.
     * dir.list returns null for a missing folder, and that case shows the "no snapshot" toast like
     * an empty one.
     */
    private void callAlbumFunction(){
        try {
            File dir = new File(MainActivity._SaveImageDir);
            String[] picName = dir.list();

            // Any entry counts, including non-image files and subfolders.
            if ( picName != null && picName.length > 0 ) {
                mIsOpenAlbum = true;

                Intent c = new Intent(this, GridViewGalleryActivity.class);
                c.putExtra("snap",mDevUID);
                c.putExtra("images_path", dir.getAbsolutePath() );
                startActivity(c);
            } else {
                Toast.makeText(this, getText(R.string.tips_no_snapshot_found).toString(), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private void callSnapshotFunction(){
        try {
            if ( ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ) {
                ActivityCompat.requestPermissions(LiveViewActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                return;
            }

            // Saves straight away once permission is held. Without it, the permission is requested
            // and onRequestPermissionsResult repeats this save on a grant; a null snapshot makes
            // saveImage show the failure toast.
            saveImage(MainActivity._SaveImageDir + "/" + getFileNameWithTime(), GetSnapshot());
        } catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Opens or closes the extension menu only when a client exists. The sub-panels are closed
     * first, and each feature button is enabled from its flag, which SetCurrentCH clears for every
     * new channel.
     */
    private void callExtMenuFunction(){
        try {
            if (_Client != null) {
                Layout_Pir.setVisibility(View.GONE);
                Layout_Light.setVisibility(View.GONE);
                Layout_Alarm.setVisibility(View.GONE);

                btn_Move.setEnabled(_isPIR);
                btn_Light.setEnabled(_isLight);
                btn_Alarm.setEnabled(_isAlarm);

                // The two panels each flip based on their own state, so they stay in step only
                // while every other path shows or hides them together.
                panel_ExtMenu.setVisibility(this.panel_ExtMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                Layout_AddFunction.setVisibility(Layout_AddFunction.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                Tools.Log.Print(1, "panel_ExtMenu Visible : " + (panel_ExtMenu.getVisibility() == View.VISIBLE));
            }
        }catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Toggles the speaker on the UI thread. Speaker and talk-back are kept exclusive, so an active
     * talk-back is stopped before the speaker state changes.
     */
    private void callAudioFunction(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mTunnel != null && audioButton != null) {

                        // Talk-back is turned off first even when the tap turns the speaker off.
                        if (_isTalk) {
                            _isTalk = false;
                            microphoneButton.setImageResource(R.drawable.ic_menu_microphone_inverse);
                            mTunnel.SetTalking_NEW(mSelectedChannel, _isTalk, 4, 3);
                        }

                        if (_isAudio) {
                            _isAudio = false;
                            audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);
                            _Client.SetAudioEnable(mSelectedChannel, _isAudio);
                        } else {
                            _isAudio = true;
                            audioButton.setImageResource(R.drawable.ic_menu_speaker);
                            _Client.SetAudioEnable(mSelectedChannel, _isAudio);
                        }
                    }
                } catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                }
            }
        });
    }

    /**
     * Mutes the speaker first, then turns on talk-back, keeping the two exclusive as in
     * callAudioFunction.
     */
    private void startTalkBackFunction(){
        try{
            if(_isAudio){
                _isAudio = false;
                audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);
                _Client.SetAudioEnable(mSelectedChannel, false);
            }
            _isTalk = true;
            microphoneButton.setImageResource(R.drawable.ic_menu_microphone);
            mTunnel.SetTalking_NEW(mSelectedChannel, true, 4, 3);
        }catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Toggles talk-back, which needs the RECORD_AUDIO permission. Without it, the permission is
     * requested and the tap ends. A grant does not start talk-back by itself, because
     * onRequestPermissionsResult only acts on the storage code.
     */
    private void callMicrophoneFunction(){
        try{
            if (mTunnel != null && microphoneButton != null) {
                if ( ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED ) {
                    ActivityCompat.requestPermissions(LiveViewActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_RECORD_AUDIO);
                    return;
                }
                // The microphone icon and _isTalk are set by the start and stop methods, so the
                // log below prints the new state.
                if (!_isTalk) {
                    startTalkBackFunction();
                } else {
                    stopTalkBackFunction();
                }
                Tools.Log.Print(1, "Is talking : " + _isTalk);
            }
        }catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private void stopTalkBackFunction(){
        try{
            _isTalk = false;
            microphoneButton.setImageResource(R.drawable.ic_menu_microphone_inverse);
            mTunnel.SetTalking_NEW(mSelectedChannel, _isTalk, 4, 3);
        }catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private void ShowChannelMenu( ) {
        // Lists four channels in an undimmed dialog that closes on an outside touch. The list
        // position equals the channel index, so picking CH02 calls SetCurrentCH(1), and picking
        // the current channel only closes the dialog.
        try {
            final AlertDialog dlg = new AlertDialog.Builder(LiveViewActivity.this).create();
            ListView listview = new ListView(this);
            WindowManager.LayoutParams params = null;
            Window window = dlg.getWindow();

            if (window != null) {
                params = window.getAttributes();
            }

            if (params != null) {
                params.dimAmount = 0.0f;
            }

            listview.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1 , new String[]{"CH01", "CH02", "CH03", "CH04"}));
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        dlg.dismiss();
                        // Unlike the radio buttons, picking the channel already shown does not
                        // restart it.
                        if(position != mSelectedChannel)
                            SetCurrentCH(position);
                    } catch (Exception e){
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                }
            });

            dlg.setView(listview);
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
        } catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////


    @Override
    public View makeView() {
        // Required by ViewSwitcher.ViewFactory: each view a switcher asks for is a plain TextView.
        return new TextView(this);
    }

    /**
     * super is not called, so the back key does not close the page directly; ExitThisPage decides,
     * and it finishes only when jumpGridPhoto is false.
     */
    @Override
    public void onBackPressed() {
        ExitThisPage();
    }

    /**
     * Shows a long toast built from the custom_toast layout at the given gravity, posted to the UI
     * thread so it can be called from any thread.
     */
    public void showToast(final Context _context, final int _gravity, final String _msg) {
        try{
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = new Toast(_context);
                    toast.setGravity(_gravity, 0, 0);

                    LayoutInflater inflater = LayoutInflater.from(_context);

                    View layout = inflater.inflate(R.layout.custom_toast, null);

                    TextView msg = layout.findViewById(R.id.tv_message_toast);
                    msg.setText(_msg);
                    toast.setView(layout);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();
                }
            });

        }catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Only a storage grant has a follow-up, the pending snapshot; a microphone grant is just
     * recorded by the system.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try{
            // Only the first result is read, since each request above asks for one permission.
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if ( granted ) {
                if ( requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE ) {
                    saveImage(MainActivity._SaveImageDir + "/" + getFileNameWithTime(), GetSnapshot());
                }
            }
        } catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * No extra cleanup here; the stream is torn down in ExitThisPage, which onStop runs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Receives video from the client and forwards probes and decoded bitmaps to the activity set
     * in _Activity. Until SetCurrentCH sets that reference, the callbacks do nothing but log.
     */
    private class VideoCallback extends AbstractObject.IVideoDataCallback {
        private LiveViewActivity _Activity = null;

        private File _DumpFile = null;
        private FileOutputStream _DumpStream = null;

        // Writes raw video data to the dump stream when one is open.
        protected boolean dumpRawData(int _vid, int _fps, Object _raw, int _len, long _pts) {
            try {
                if (_DumpStream != null) {
                    _DumpStream.write((byte[]) _raw);
                    _DumpStream.flush();
                }

                Tools.Log.Print(0,"video_2x OnRawData : " + _len);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            return false;
        }


        /**
         * Format probes are only forwarded for logging through OnVideoChange.
         */
        @Override
        protected void OnProbeVideo(int _vid, String _vtype, int _vw, int _vh) {
            try {
                if (_Activity != null)
                    _Activity.OnVideoChange(_vtype, _vw, _vh);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        @Override
        protected boolean OnDemuxData(int _vid, int _fps, Object _raw, int _len, long _pts, boolean _iframe) {
            Tools.Log.Print(0, "video_2x OnDemuxData : " + _len);
            return true;
        }

        /**
         * Runs on the client's decoding thread, so OnVideoFrame is called off the UI thread and
         * posts its view work itself.
         */
        @Override
        protected boolean OnDecodedData(int _vid, int _fps, Object _raw, int _len, long _pts) {
            try {
                Tools.Log.Print(0, "video_2x OnDecodedData : " + _pts);

                if (_Activity != null) {
                    // Only decoded frames whose _fps argument is DECODED_BITMAP reach OnVideoFrame;
                    // any other value is dropped here, yet the method still returns true.
                    if ( _fps == AbstractObject.DECODED_BITMAP ) {
                        _Activity.OnVideoFrame(_pts, (Bitmap) _raw);
                    }
                }
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            return true;
        }
    }

    /**
     * Forwards audio PTS values and format probes to the activity. Both paths do nothing until
     * SetCurrentCH sets _Activity.
     */
    private class AudioCallback extends AbstractObject.IAudioDataCallback {
        private LiveViewActivity _Activity = null;

        /**
         * Only the PTS is used downstream; the raw bytes are cast to byte[] and passed on, but
         * OnAudioFrame does not read them.
         */
        @Override
        protected boolean OnRawData(int _aid, int _fps, Object _raw, int _len, long _pts) {
            try {
                if (_Activity != null)
                    _Activity.OnAudioFrame(_pts, (byte[]) _raw);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
            return true;
        }

        /**
         * The sample rate and channel count arrive in the opposite order from OnAudioChange's
         * parameters, so they are swapped here to match it.
         */
        @Override
        protected void OnProbeAudio(int _aid, String _atype, int _channel, int _samplerate, int _bitcnt, int _fmtid) {
            try {
                if (_Activity != null)
                    _Activity.OnAudioChange(_atype, _samplerate, _channel, _bitcnt, _fmtid);
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }
    }

    /**
     * Runs on the tunnel's thread. Replies 1123, 1119 and 1121 and the stream-control reply go to
     * the handlers above whatever the state of _isFirstStart; each handler posts its own UI work.
     */
    private class CommandCallback extends P2PTunnel.ICommandCallback {
        private LiveViewActivity _Activity = null;
        @Override
        public void OnData(int _cmd, int _channel, byte[] _data) {
            if (_cmd == 1123) { //仪器状态被外部人为修改状态后
                handleSerLight(_data);
            }else if (1119 == _cmd) { // 检查特定路灯型号支援度
                handleCheckLightSupport(_data);
            }else if (1121 == _cmd){
                handleLightStatus(_data);
            } else if(_cmd == P2PCommand.IOTYPE_GET_STREAMCTRL_RESP){
                // Byte 4 of the reply is the quality code. handleVideoQuality maps only 1, 2
                // and 3, and leaves the text unchanged for any other value.
                handleVideoQuality(_data[4]);
            }

            // Forwarding to OnCommand waits until SetCurrentCH has finished attaching callbacks
            // and set _isFirstStart; ExitThisPage and each new switch clear it again.
            if ( _Activity != null && LiveViewActivity.this._isFirstStart ) {
                _Activity.OnCommand(_cmd, _channel, _data);
            }
        }
    }
}
