/*
 * Stores saved devices in one SQLite table keyed by UID and channel, with a name, a password and a
 * JPEG snapshot. A single helper instance lives in a static field. Init must run first; before it,
 * Get returns null, GetAll an empty list and Save false. Read turns a row into a DeviceInfo and
 * decodes its snapshot into the first slot.
 */
package com.torsavio.partial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torsavio.cloud.Tools;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备数据库: 每个 (UID, 通道) 一条, 含名称, 密码与快照
 */
public class DatabaseManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "device.db";
	private static final String TABLE = "device";
	private static DatabaseManager _Instance = null;
	public static Context _Context = null;

	public static class _SystemInfo {
		public static boolean _IsDebuggerMode = false;
	}

	private DatabaseManager(Context context) {
		super(context, DB_NAME, null, 1);
	}

	/** 在使用前以应用的 Context 调用 */
	public static synchronized void Init(Context context) {
		// A new application context replaces the helper, and the old helper is closed first.
		if (_Instance == null || _Context != context.getApplicationContext()) {
			if (_Instance != null) {
				_Instance.close();
			}
			_Context = context.getApplicationContext();
			_Instance = new DatabaseManager(_Context);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The primary key allows one row per UID and channel, which the update-or-insert in Save
		// relies on.
		db.execSQL("CREATE TABLE " + TABLE + " (uid TEXT NOT NULL, channel INTEGER NOT NULL, name TEXT, password TEXT, snapshot BLOB, PRIMARY KEY (uid, channel))");
	}

	/**
	 * The schema has only version 1, so there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static DeviceInfo Read(Cursor cursor) {
		// Column indexes follow the SELECT order used by Get and GetAll: uid, channel, name,
		// password, snapshot.
		DeviceInfo device = new DeviceInfo(cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3));
		byte[] snapshot = cursor.getBlob(4);
		if (snapshot != null) {
			// A blob that does not decode leaves the slot null.
			device.Snapshots[0] = BitmapFactory.decodeByteArray(snapshot, 0, snapshot.length);
		}
		return device;
	}

	/** @return 该设备通道, 没有时为 null */
	public static DeviceInfo Get(String uid, int channel) {
		if (_Instance == null || uid == null) {
			return null;
		}
		try (Cursor cursor = _Instance.getReadableDatabase().rawQuery("SELECT uid, channel, name, password, snapshot FROM " + TABLE + " WHERE uid = ? AND channel = ?",
				new String[]{uid, String.valueOf(channel)})) {
			// Only the first matching row is read; the primary key allows at most one.
			return cursor.moveToFirst() ? Read(cursor) : null;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return null;
	}

	public static List<DeviceInfo> GetAll() {
		List<DeviceInfo> devices = new ArrayList<>();
		if (_Instance == null) {
			return devices;
		}
		// Rows come back in rowid order.
		try (Cursor cursor = _Instance.getReadableDatabase().rawQuery("SELECT uid, channel, name, password, snapshot FROM " + TABLE + " ORDER BY rowid", null)) {
			while (cursor.moveToNext()) {
				devices.add(Read(cursor));
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return devices;
	}

	/** 新增或更新 (含快照) */
	public static boolean Save(DeviceInfo device) {
		if (_Instance == null) {
			return false;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("uid", device.UID);
			values.put("channel", device.ChannelIndex);
			values.put("name", device.NickName);
			values.put("password", device.Password);
			// Without a snapshot the column is left out, so an update keeps the stored image and
			// an insert leaves it NULL.
			if (device.Snapshots[0] != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Compressed as JPEG at quality 90.
				device.Snapshots[0].compress(Bitmap.CompressFormat.JPEG, 90, out);
				values.put("snapshot", out.toByteArray());
			}
			SQLiteDatabase db = _Instance.getWritableDatabase();
			// Tries an update first and inserts only when no row matched; insertOrThrow turns a
			// failed insert into an exception, which makes Save return false.
			if (db.update(TABLE, values, "uid = ? AND channel = ?", new String[]{device.UID, String.valueOf(device.ChannelIndex)}) <= 0) {
				db.insertOrThrow(TABLE, null, values);
			}
			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return false;
	}
}
