package com.hp.rum.mobile.utils.debug;

import com.hp.rum.mobile.utils.RLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkHelpers {

	/**
	 * The IPv4 addresses of this device's network interfaces that are up, loopback excluded, as
	 * dotted strings. Empty when none can be read.
	 */
	public static List<String> getLocalIPv4Addresses() {
		List<String> addresses = new ArrayList<String>();
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp() || networkInterface.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						addresses.add(address.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			RLog.logErrorWithException("Failed to read the local addresses", e);
		}
		return addresses;
	}
}
