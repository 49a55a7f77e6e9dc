/*
 * Plain holder for one channel of a device: the constructor sets the UID, channel index, nickname
 * and password, and Snapshots starts as a one-element array holding null.
 */
package com.torsavio.partial;

import android.graphics.Bitmap;

/**
 * 一台设备的一个通道
 */
public class DeviceInfo {
	public String UID = "";
	public int ChannelIndex = 0;
	public String NickName = "";
	public String Password = "";
	public Bitmap[] Snapshots = new Bitmap[1];

	public DeviceInfo(String uid, int channel, String nickName, String password) {
		UID = uid;
		ChannelIndex = channel;
		NickName = nickName;
		Password = password;
	}
}
