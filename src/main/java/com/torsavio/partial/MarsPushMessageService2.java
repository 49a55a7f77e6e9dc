/*
 * Passes the service name and main activity class unchanged to IOTCPushMessageService2 and adds no
 * behaviour of its own.
 */
package com.torsavio.partial;

public class MarsPushMessageService2 extends IOTCPushMessageService2 {
	public MarsPushMessageService2(String serviceName, Class<?> mainActivity) {
		super(serviceName, mainActivity);
	}
}
