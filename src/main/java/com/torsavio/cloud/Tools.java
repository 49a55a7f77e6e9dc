/*
 * Shared helpers for logging, switching between background and UI threads, one app-wide waiting
 * dialog, network lookups and a device identifier. Exceptions are logged with the calling method's
 * name, which is found from an anonymous class the caller creates in place. SafeThread runs
 * background work and then hands a follow-up step to its Activity's UI thread.
 */
package com.torsavio.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * 共用工具: 日志, 线程, 等待对话框, 网络与编码
 */
public class Tools {
	private static final String TAG = "CasaCam";
	/**
	 * The single dialog on screen; every access to it holds the Tools class lock.
	 */
	private static Dialog _WaitingDialog = null;

	/**
	 * 日志: 0..4 为 VERBOSE..ERROR, 其他值按 android.util.Log 的等级处理
	 */
	public static class Log {
		public static void Print(int level, String msg) {
			try {
				// Levels 0..4 map to VERBOSE+level, so 3 gives 2+3 = 5, which is WARN; any
				// priority still outside VERBOSE..ASSERT is logged as INFO.
				int priority = level >= 0 && level <= 4 ? android.util.Log.VERBOSE + level : level;
				android.util.Log.println(priority < android.util.Log.VERBOSE || priority > android.util.Log.ASSERT ? android.util.Log.INFO : priority, TAG, msg == null ? "null" : msg);
			} catch (Exception e) {
				// If Android logging throws, the message goes to standard output instead.
				System.out.println(TAG + " " + msg);
			}
		}
	}

	/**
	 * 打印异常, 带上匿名类所在的函数名
	 */
	public static void ExceptionMsgPrintOut(Exception e, Class<?> cls) {
		Log.Print(4, GetFunctionName(cls) + " : " + e + "\n" + android.util.Log.getStackTraceString(e));
	}

	/**
	 * 匿名类所在的函数名 (类名.函数名)
	 */
	public static String GetFunctionName(Class<?> cls) {
		try {
			// Callers pass new Object() {}.getClass(), and that anonymous class is enclosed by the
			// calling method. Called from IsNetworkAvailable the result is
			// Tools.IsNetworkAvailable; from a constructor it is <init>, and in other cases ?.
			Method method = cls.getEnclosingMethod();
			Class<?> owner = cls.getEnclosingClass() != null ? cls.getEnclosingClass() : cls;
			return owner.getSimpleName() + "." + (method != null ? method.getName() : cls.getEnclosingConstructor() != null ? "<init>" : "?");
		} catch (Exception e) {
			return cls == null ? "" : cls.getName();
		}
	}

	public static NetworkInfo IsNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Null when there is no active network or the lookup fails.
			return cm.getActiveNetworkInfo();
		} catch (Exception e) {
			ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return null;
	}

	public static byte[] Base64ToBytes(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	public static String GetLocalIPv4Address() {
		try {
			// Returns the first non-loopback IPv4 address in interface order, or "" when there is
			// none or the lookup fails.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return "";
	}

	/**
	 * ANDROID_ID, or else a random ID kept in the app's preferences
	 */
	public static String GetDeviceUDID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null && id.length() > 0) {
			return id;
		}
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		id = prefs.getString("udid", "");
		if (id.length() <= 0) {
			// The fallback is a random UUID without dashes, 32 hex digits long, saved with commit
			// so that later calls return the same value.
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("udid", id).commit();
		}
		return id;
	}

	private static void RunOnUI(Context context, Runnable runnable) {
		// runOnUiThread runs the task at once if already on the UI thread; other contexts always
		// post it to the main looper.
		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(runnable);
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	/**
	 * 显示等待对话框 (同时只有一个, 任意线程可调用)
	 */
	public static void ShowWaitingDialog(final Context context, final String title, final String msg) {
		RunOnUI(context, new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (Tools.class) {
						// Dismissing inside the same lock keeps at most one dialog. The user
						// cannot cancel it, so it stays until CloseWaitingDialog or the next
						// ShowWaitingDialog.
						DismissWaitingDialog();
						_WaitingDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(false).create();
						_WaitingDialog.show();
					}
				} catch (Exception e) {
					ExceptionMsgPrintOut(e, new Object() {}.getClass());
				}
			}
		});
	}

	private static synchronized void DismissWaitingDialog() {
		if (_WaitingDialog != null) {
			_WaitingDialog.dismiss();
		}
		_WaitingDialog = null;
	}

	public static void CloseWaitingDialog() {
		// Always posted to the main looper, so the dismissal runs after any work already queued
		// there.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					DismissWaitingDialog();
				} catch (Exception e) {
					ExceptionMsgPrintOut(e, new Object() {}.getClass());
				}
			}
		});
	}

	/**
	 * Processor 在线程中执行, 之后 PostProcessorUI 在 UI 线程执行
	 */
	public static abstract class SafeThread extends Thread {
		private final Activity _Activity;

		public SafeThread(Activity activity, String name) {
			super(name);
			_Activity = activity;
		}

		public SafeThread(Activity activity, Class<?> cls) {
			this(activity, GetFunctionName(cls));
		}

		public abstract void Processor();

		public abstract void PostProcessorUI();

		@Override
		public void run() {
			try {
				Processor();
			} catch (Exception e) {
				ExceptionMsgPrintOut(e, new Object() {}.getClass());
			}
			// PostProcessorUI runs on the Activity's UI thread even if Processor threw, and its
			// own exceptions are logged as well.
			RunOnUI(_Activity, new Runnable() {
				@Override
				public void run() {
					try {
						PostProcessorUI();
					} catch (Exception e) {
						ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			});
		}
	}
}
