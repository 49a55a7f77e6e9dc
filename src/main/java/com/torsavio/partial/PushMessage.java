/*
 * Builds and posts a notification that, when tapped, opens the target activity with the device UID
 * in the "dev_uid" extra, and then logs it. All the work sits in one try block. Any exception
 * before the notify call, including one from a null UID, is logged and nothing is posted.
 */
package com.torsavio.partial;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.torsavio.cloud.Tools;

/**
 * 推播通知
 */
public class PushMessage {
	public static final String CHANNEL_ID = "PushMessage";

	/**
	 * 显示通知, 点击时以 dev_uid 打开 target
	 * @param notifyType 通知的优先级 (NotificationCompat.PRIORITY_*)
	 */
	public static void SendNotification(Context context, int errCode, String title, String message, long timeInSecond,
										int smallIcon, int color, int largeIcon, String uid, int notifyType, Class<?> target) {
		try {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Notification channels exist only from API 26 (O), so the channel is created only
			// there; on older releases the builder's channel id has no effect.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH));
			}
			Intent intent = new Intent(context, target);
			intent.putExtra("dev_uid", uid);
			// NEW_TASK lets a context that is not an activity start the target. CLEAR_TOP removes
			// any activities above an existing target instance.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The UID's hash is used both as this request code and as the notification id below. A
			// second notification for the same UID therefore replaces the one shown, and
			// FLAG_UPDATE_CURRENT refreshes the extras in its pending intent.
			PendingIntent pending = PendingIntent.getActivity(context, uid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
					.setSmallIcon(smallIcon)
					.setColor(color)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
					.setContentTitle(title)
					.setContentText(message)
					.setWhen(timeInSecond * 1000)
					.setShowWhen(timeInSecond > 0)
					.setPriority(notifyType)
					.setAutoCancel(true)
					.setContentIntent(pending);
			manager.notify(uid.hashCode(), builder.build());
			Tools.Log.Print(2, "SendNotification (" + errCode + ") : " + title + " -> " + message);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
}
