/*
 * Keeps one MetaClient.Client per device UID for the whole app, built from the device's channel 0
 * record on first use. All methods share the static map under the class lock.
 */
package com.torsavio.partial;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;

import java.util.HashMap;
import java.util.Map;

/**
 * 每台已保存设备一个客户端 (缓存)
 */
public class CameraSet {
	private static final Map<String, MetaClient.Client> _Clients = new HashMap<>();

	/**
	 * @return 该设备的客户端 (断线时重新连接), 不认识的 UID 为 null
	 */
	public static synchronized MetaClient.Client GetMetaClient(String uid) {
		// An existing client reconnects only when offline; a refused password or a connect still
		// in progress is left alone.
		MetaClient.Client client = _Clients.get(uid);
		if (client == null) {
			// Only the channel 0 record is read, so a UID without one returns null.
			DeviceInfo device = DatabaseManager.Get(uid, 0);
			if (device == null) {
				return null;
			}
			client = new MetaClient.Client(DatabaseManager._Context, device.UID, device.Password);
			_Clients.put(uid, client);
		} else if (((P2PTunnel) client.GetTunnel()).GetStatus() == P2PTunnel.STATUS_OFFLINE) {
			((P2PTunnel) client.GetTunnel()).Connect();
		}
		return client;
	}

	/** 设备新增或更改后: 断开并移除它的客户端, 下一个客户端以保存的密码登录 */
	public static synchronized void Remove(String uid) {
		// Release closes the tunnel, so the next GetMetaClient builds a fresh client from the
		// stored record.
		MetaClient.Client client = _Clients.remove(uid);
		if (client != null) {
			client.Release();
		}
	}

	/** 每个客户端重新连接 */
	public static synchronized void ResetAll() {
		// Reconnects every client whatever its status, which drops any connection still in
		// progress.
		for (MetaClient.Client client : _Clients.values()) {
			((P2PTunnel) client.GetTunnel()).Connect();
		}
	}

	/** 断开并移除每个客户端 */
	public static synchronized void CloseAll() {
		for (MetaClient.Client client : _Clients.values()) {
			client.Release();
		}
		_Clients.clear();
	}
}
