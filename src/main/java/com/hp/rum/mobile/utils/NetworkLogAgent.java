package com.hp.rum.mobile.utils;

import android.util.Log;

import com.hp.rum.mobile.utils.configuration.ConfigurationManager;
import com.hp.rum.mobile.utils.configuration.beans.NetworkConfigurationBean;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends log lines as UDP datagrams to the host and port of the log reporting network
 * configuration. putMessage only queues the line; one background thread sends them, so callers on
 * the main thread never touch the network. It is called from RLog, so it never logs through RLog.
 */
public class NetworkLogAgent implements Runnable {

	private static final String LOG_TAG = "NetworkLogAgent";

	private static NetworkLogAgent instance = null;

	private final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<String>();

	private Thread senderThread = null;

	private NetworkLogAgent() {
	}

	public static synchronized NetworkLogAgent getInstance() {
		if (instance == null) {
			instance = new NetworkLogAgent();
		}
		return instance;
	}

	/**
	 * Queues one line "level/tag: msg" for sending. The sender thread starts with the first line.
	 */
	public void putMessage(char level, String tag, String msg) {
		messages.offer(level + "/" + tag + ": " + msg);
		startSender();
	}

	private synchronized void startSender() {
		if (senderThread == null) {
			senderThread = new Thread(this, "NetworkLogAgent");
			senderThread.setDaemon(true);
			senderThread.start();
		}
	}

	/**
	 * Host and port are read for every datagram, so configuration changes apply to the next line.
	 */
	@Override
	public void run() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			while (true) {
				String line = messages.take();
				try {
					NetworkConfigurationBean netConfig = ConfigurationManager.getConfig().getLogReportingNetworkConfiguration();
					byte[] data = line.getBytes("UTF-8");
					InetAddress address = InetAddress.getByName(netConfig.getServerHost());
					socket.send(new DatagramPacket(data, data.length, address, netConfig.getServerUdpPort()));
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error in sending udp log!", e);
				}
			}
		} catch (InterruptedException e) {
			// stop sending
		} catch (Exception e) {
			Log.e(LOG_TAG, "Network log sender failed", e);
		} finally {
			if (socket != null) {
				socket.close();
			}
			synchronized (this) {
				senderThread = null;
			}
		}
	}
}
