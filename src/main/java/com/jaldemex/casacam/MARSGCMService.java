/*
 * Turns pushes in the MARS form, which IOTCGCMService forwards, into status-bar notifications.
 * onCustomMessage reads the alarm's uuid, name, alert and timestamp either from separate intent
 * extras or from a JSON object in the "message" extra. It calls SendNotification only when
 * MainActivity._this is null. SendNotification posts through PushMessage, using the inherited
 * _Parent as context and MainActivity as the activity class, and passes the shared static
 * _NotifyType.
 */
package com.jaldemex.casacam;

import android.content.Intent;
import android.graphics.Color;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.MarsPushMessageService2;
import com.torsavio.partial.PushMessage;

import org.json.JSONObject;

public class MARSGCMService extends MarsPushMessageService2
{
	public static int _NotifyType = -1;

	public MARSGCMService() {
		super(MARSGCMService.class.getName(), MainActivity.class);
		Tools.Log.Print(0, "MARSGCMService Create");
	}

	public static void onCustomMessage(Intent v_oIntent) {
		try {
			Tools.Log.Print(0, "MARSGCMService onMessage : " + v_oIntent.getExtras().toString());

			String v_sAlarmMessage = v_oIntent.getStringExtra("message");
			// When a "message" extra exists, the separate extras are ignored and the time is 0 unless
			// the message's JSON has a timestamp.
			String v_sAlarmUUID  = ( v_sAlarmMessage == null ? v_oIntent.getStringExtra("uuid") : null);
			String v_sAlarmName  = ( v_sAlarmMessage == null ? v_oIntent.getStringExtra("name") : null);
			String v_sAlarmText  = ( v_sAlarmMessage == null ? v_oIntent.getStringExtra("alert") : null );
			// Long.parseLong throws when the timestamp extra is missing or not a number, and the
			// outer catch then drops the whole message.
			long   v_nAlarmTime  = Long.parseLong(( v_sAlarmMessage == null ? v_oIntent.getStringExtra("timestamp") : "0" ));

			if ( v_sAlarmUUID == null || v_sAlarmText == null )
			{
				// A message containing "{" is parsed as JSON: uuid falls back to uid, and a
				// missing name or alert becomes "" and a missing timestamp 0. For example,
				// {"uid":"A1","alert":"Motion"} gives uuid A1, name "", text Motion and time 0.
				if ( v_sAlarmMessage != null && v_sAlarmMessage.contains("{") )
				{
					try {
						JSONObject object = new JSONObject(v_sAlarmMessage);
						v_sAlarmUUID = object.optString("uuid", object.optString("uid", ""));
						v_sAlarmName = object.optString("name", "");
						v_sAlarmText = object.optString("alert", "");
						v_nAlarmTime = object.optLong("timestamp", 0);
					}
					catch (Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}

				// Separate extras that lack uuid or alert end here.
				if ( v_sAlarmMessage == null )
					return;
				if ( v_sAlarmText == null )
					v_sAlarmText  = v_sAlarmMessage;
				if ( v_sAlarmUUID == null )
					return;
			}

            if ( MainActivity._this == null ) // MainActivity is not active
                SendNotification(v_sAlarmUUID, v_sAlarmName, v_sAlarmText, v_nAlarmTime);
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	public static void SendNotification(String v_sUUID, String v_sDeviceName, String v_sAlarmText, long v_nTimeInSecond)
	{
		try
		{
			// A JSON message with neither uuid nor uid gives "" here and is dropped by the length
			// check below.
			if(v_sUUID == null || v_sAlarmText == null)
				return;
			if (v_sUUID.length() <= 0 || v_sAlarmText.length() <= 0)
				return;

			// The title falls back to the uuid when no name is given; a JSON name of "" is not
			// null, so that name is used as it is.
			String v_sTitle = ( v_sDeviceName == null ? v_sUUID : v_sDeviceName );

			PushMessage.SendNotification(
					_Parent, 0, v_sTitle, v_sAlarmText, v_nTimeInSecond, R.mipmap.ic_launcher,
					Color.parseColor("#ff4500"), R.mipmap.ic_launcher, v_sUUID, _NotifyType, MainActivity.class
			);

			Tools.Log.Print(2, "MARSGCMService SendNotification : " + v_sUUID + " -> " + v_sAlarmText);
		}
		catch(Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
}
