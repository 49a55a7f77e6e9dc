/*
 * Binary layouts for device commands: STimeDay packs a calendar time into eight bytes and reads it
 * back, and SMsgAVIoctrlGetStreamCtrlReq builds the payload of the stream-quality request.
 */
package com.torsavio.cloud;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 设备命令的数据结构
 */
public class P2PCommand {
	public static final int IOTYPE_GET_STREAMCTRL_REQ = 802;
	public static final int IOTYPE_GET_STREAMCTRL_RESP = 803;

	/**
	 * 8 字节时间: 年(short, little-endian), 月, 日, 星期, 时, 分, 秒
	 */
	public static class STimeDay {
		public short year;
		public byte month, day, wday, hour, minute, second;

		public STimeDay(byte[] data) {
			// The year is stored low byte first: bytes 0x02, 0x01 give year 0x0102.
			year = (short) ((data[0] & 0xff) | (data[1] << 8));
			month = data[2];
			day = data[3];
			wday = data[4];
			hour = data[5];
			minute = data[6];
			second = data[7];
		}

		/** 由 UTC 毫秒建立 (字段为 UTC 时间) */
		public STimeDay(long utcMillis) {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.setTimeInMillis(utcMillis);
			year = (short) c.get(Calendar.YEAR);
			// Calendar months start at 0, and DAY_OF_WEEK is 1 for Sunday, so month ends up 1..12
			// and wday 0..6 with Sunday as 0.
			month = (byte) (c.get(Calendar.MONTH) + 1);
			day = (byte) c.get(Calendar.DAY_OF_MONTH);
			wday = (byte) (c.get(Calendar.DAY_OF_WEEK) - 1);
			hour = (byte) c.get(Calendar.HOUR_OF_DAY);
			minute = (byte) c.get(Calendar.MINUTE);
			second = (byte) c.get(Calendar.SECOND);
		}

		public byte[] toByteArray() {
			return new byte[]{(byte) year, (byte) (year >> 8), month, day, wday, hour, minute, second};
		}

		/**
		 * @param utc 字段按 UTC (true) 或本地时间 (false) 解释
		 */
		public long getTimeInMillis(boolean utc) {
			Calendar c = Calendar.getInstance(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
			// Clearing first zeroes the milliseconds and any other unset fields, so the result is
			// a whole number of seconds.
			c.clear();
			c.set(year, month - 1, day, hour, minute, second);
			return c.getTimeInMillis();
		}
	}

	/**
	 * 取得串流画质 (802), 回复 803 的第 4 字节为画质
	 */
	public static class SMsgAVIoctrlGetStreamCtrlReq {
		public static byte[] parseContent(int channel) {
			// The channel is written as a little-endian int followed by four zero bytes: channel
			// 258 gives 02 01 00 00 00 00 00 00.
			return new byte[]{(byte) channel, (byte) (channel >> 8), (byte) (channel >> 16), (byte) (channel >> 24), 0, 0, 0, 0};
		}
	}
}
