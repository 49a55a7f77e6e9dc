/*
 * Receives push messages through the IOTCPushMessageService2 base and turns each into either a
 * status-bar notification or a broadcast to the running app. OnPushIntent passes messages that
 * carry uuid or message to MARSGCMService and passes the rest to onCustomMessage. That method
 * checks the uid, alert, error code and sent time, then calls SendNotification when
 * MainActivity.n_mainActivity_Status is 0, or broadcasts the device uid to MainActivity otherwise.
 * _NotifyType is shared static state that goes into every notification.
 */
package com.jaldemex.casacam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.IOTCPushMessageService2;
import com.torsavio.partial.PushMessage;

public class IOTCGCMService extends IOTCPushMessageService2
{
    //GCM要推送的訊息key值
    //uid : 要上傳到哪一台devce，所使用的UID的值
    //alert : 要給使用者看的通知文字，亦即推送訊息使用的文字

    private static String _LastPushMsgID = "";
    /**
     * Public and static, so other code can change the notification type for all later pushes; it
     * starts at -1.
     */
    public static int _NotifyType = -1;

    public IOTCGCMService() {
        super(IOTCGCMService.class.getName(), MainActivity.class);
        Tools.Log.Print(0, "IOTGCMService Create");
    }

    @Override
    protected void OnPushIntent(Intent intent, long sentTimeInSecond) {
        // The app's one messaging service: the MARS form (uuid, name, alert, timestamp, or a JSON
        // "message") goes to MARSGCMService, the IOTC form (uid, alert) is handled here.
        if (intent.hasExtra("uuid") || intent.hasExtra("message"))
            MARSGCMService.onCustomMessage(intent);
        else
            onCustomMessage(this, intent, 0, sentTimeInSecond);
    }

    public static void onCustomMessage(Context v_oContext, Intent v_oIntent, int v_oErrCode, long v_nPushMessageSn) {
        try {
            // A push with no extras throws here and is caught below, so nothing is shown or sent.
            Tools.Log.Print(2, "IOTCGCMService onMessage : " + v_oIntent.getExtras().toString());

            String v_sUID = v_oIntent.getStringExtra("uid");
            String v_sAlert = v_oIntent.getStringExtra("alert");

            // A missing or empty uid or alert, a negative error code or a sent time of zero or
            // less drops the message silently; for example, a push whose sent time is 0 ends here.
            if ( v_sUID == null || v_sUID.equals("") ||
                 v_sAlert == null || v_sAlert.length() <= 0 ||
                 v_oErrCode < 0 || v_nPushMessageSn <= 0 )
                return;

            // A status of 0 records the push time and posts a notification; any other status skips
            // the notification and sends a broadcast whose action is MainActivity's class name,
            // with the uid in "dev_uid".
            if ( MainActivity.n_mainActivity_Status == 0 ) {
                UpdateLastPushTime(v_nPushMessageSn);
                // This message form carries no device name, so the uid is passed both as the id
                // and as the title.
                SendNotification(v_oContext, v_sUID, v_sUID, v_sAlert, v_nPushMessageSn, v_oErrCode);
            }
            else {
                Intent intent = new Intent(MainActivity.class.getName());
                intent.putExtra("dev_uid", v_sUID);
                v_oContext.sendBroadcast(intent);
            }
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    public static void SendNotification(Context cthis, String v_sUID, String v_sDeviceName, String v_sAlert, long v_nTimeInSecond, int v_oErrCode) {
        try
        {
            // Both checks are needed because an empty string passes the null test; an empty uid or
            // alert posts nothing.
            if(v_sUID == null || v_sAlert == null)
                return;
            if (v_sUID.length() <= 0 || v_sAlert.length() <= 0)
                return;

            // The title falls back to the uid when no device name is given.
            String v_sTitle = ( v_sDeviceName == null ? v_sUID : v_sDeviceName );

            // SplashScreenActivity is the activity class given for this notification, along with
            // the launcher icon, a fixed orange-red colour and the shared _NotifyType.
            PushMessage.SendNotification(
                    cthis, v_oErrCode, v_sTitle, v_sAlert, v_nTimeInSecond, R.mipmap.ic_launcher,
                    Color.parseColor("#ff4500"), R.mipmap.ic_launcher, v_sUID, _NotifyType, SplashScreenActivity.class
            );

            Tools.Log.Print(2, "IOTCGCMService SendNotification : " + v_sUID + " -> " + v_sAlert);
        }
        catch(Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }
}
