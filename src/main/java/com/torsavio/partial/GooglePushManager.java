/*
 * Keeps process-wide push registration state in one singleton: a server-token flag, a stored
 * token, and the device uids that have registered. A background thread clears all of this every 45
 * minutes and asks the listener to set it up again. The fail notifiers block the calling thread
 * for a growing delay before they call the listener back to retry. The success notifiers reset
 * that delay, and a success that arrives during the wait cancels the pending callback.
 */
package com.torsavio.partial;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GooglePushManager {

	/**
	 * 45 * 60 * 1000 = 2,700,000 ms, which fits in an int before widening to long.
	 */
	public static final long REFRESH_INTERVAL = 45 * 60 * 1000; 
	private static final GooglePushManager manager = new GooglePushManager();

	/**
	 * Per-device retry delay in minutes; 0 means no retry is pending.
	 */
	private static final Map<String, Long> uids = Collections.synchronizedMap(new HashMap<String, Long>());
	/**
	 * Only the presence of a key is read, by isRegisterDevice.
	 */
	private static final Map<String, Long> devices = Collections.synchronizedMap(new HashMap<String, Long>());

	private volatile boolean isInitServerToken;
	private volatile String gcmToken = null;

	private static volatile boolean isRetry = false;
	private static int retryDeley = 0;

	public static interface GooglePushLister {
		void onInitGoogleGCMFail();

		void onInitGoogleGCMSuccess();

		void onInitGooglePush_DeviceFail(String uid);

		void onInitGooglePush_DeviceSuccess(String uid);

	}

	private class PushCheckThread extends Thread {
		public void run() {
			super.run();
			while (true) {
				try {
					// Exceptions, interrupts included, are swallowed, so this loop never ends.
					Thread.sleep(REFRESH_INTERVAL);
					isInitServerToken = false;
					gcmToken = null;
					devices.clear();
					Log.i("xxxxxxxxxx", "refresh devices");
					refreshPushService();
				} catch (Exception e) {
				}
			}
		}
	}

	{
		// The constructor is private and only the static instance is built, so exactly one refresh
		// thread runs.
		new PushCheckThread().start();
	}

	private GooglePushLister lis;

	public void setLis(GooglePushLister lis) {
		this.lis = lis;
	}

	private GooglePushManager() {

	}

	public static final GooglePushManager sharedGooglePushManager() {
		return manager;
	}

	public void notifyGoogleGCMFail() {
		try {
			isRetry = true;
			// Successive failures wait 3, 6 and 9 minutes; at the fourth, 12 > 10, so it returns
			// with no callback until a success resets the delay.
			retryDeley += 3;
			if (retryDeley > 10) {
				return;
			}
			Thread.sleep(retryDeley * 1000 * 60);
			// notifytGoogleGCMSuccess during the sleep clears isRetry, which suppresses the
			// callback.
			if (!isRetry) {
				return;
			}
			if (lis != null) {
				lis.onInitGoogleGCMFail();
			}
		} catch (Exception e) {

		}
	}

	public void notifyGooglePush_DeviceFail(String device) {
		try {
			Long obj;
			synchronized (uids) {
				obj = uids.get(device);
				if (obj == null) {
					uids.put(device, 0L);
					obj = 0L;
				}
				// Per device the delay runs 3, 6, 9; then 12 resets it to 0 and skips the
				// callback, so the next failure starts again at 3.
				obj += 3;
				uids.put(device, obj);
				if (obj > 10) {
					uids.put(device, 0L);
					return;
				}
			}
			Thread.sleep(obj * 1000 * 60);
			obj = uids.get(device);
			// A success for this device during the sleep sets its entry to 0 and cancels the
			// callback.
			if (obj != null && 0 != obj) {
				if (null != lis) {
					lis.onInitGooglePush_DeviceFail(device);
				}
			}
		} catch (Exception e) {

		}
	}

	public void notifyGooglePush_DeviceSuccess(String device) {
		Log.i("xxxxxxxxxx", "fetch device success" + device);
		uids.put(device, 0L);
		devices.put(device, -1L);
		if (null != lis) {
			lis.onInitGooglePush_DeviceSuccess(device);
		}
	}

	public void notifytGoogleGCMSuccess() {
		Log.i("xxxxxxxxxx", "fetch gcm success");
		retryDeley = 0;
		isRetry = false;
		isInitServerToken = true;
		if (lis != null) {
			lis.onInitGoogleGCMSuccess();
		}
	}

	private void refreshPushService() {
		if (lis != null) {
			lis.onInitGoogleGCMFail();
		}
	}

	public String getGcmToken() {
		return gcmToken;
	}

	public void setGcmToken(String gcmToken) {
		this.gcmToken = gcmToken;
	}

	public boolean isInitToken() {
		return isInitServerToken;
	}

	public boolean isRegisterDevice(String device) {
		Long obj = devices.get(device);
		return obj != null;
	}

	public boolean checkDevice(String device) {
		// Returns true for every device, registered or not.
		return true;
	}
}
