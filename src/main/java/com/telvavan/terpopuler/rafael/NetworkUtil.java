/*
 * Reports whether any non-loopback network interface is up, which shows only that a link exists,
 * not that a host can be reached.
 */
package com.telvavan.terpopuler.rafael;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtil {
	private NetworkUtil() {
	}

	/**
	 * True when a network interface is up and is not the loopback.
	 */
	static boolean isNetworkAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// A failure to list the interfaces answers false.
			e.printStackTrace();
		}
		return false;
	}
}
