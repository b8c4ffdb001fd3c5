/*
 * Stand-in for the P2P SDK and the cameras that it reaches, which can't be had here. It holds the
 * cameras of cameras.txt beside it and answers each request from their state, through the
 * listener that the app hands to p2pInit.
 */
package com.p2p.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class P2PHandler {
	// The replies of the SDK, each as the cameras give it.
	public interface Listener {
		void onFriendStatus(String[] contactIds, int[] status, int[] types);

		void onAckGetNpcSettings(int result);

		void onNetType(String contactId, int type);

		void onAckSetWifi(int result);

		void onSetWifi(int result);

		void onAckSetDevicePassword(int result);

		void onSetDevicePassword(int result);
	}

	static final int ACK_SUCCESS = 9997;
	static final int ACK_NET_ERROR = 9998;
	static final int ACK_PWD_ERROR = 9999;
	static final int ACK_VISITOR = 9996;

	static class Camera {
		String password;
		String visitorPassword;
		boolean online;
		int type;
		int netType;
	}

	private static final P2PHandler manager = new P2PHandler();
	private final Map<String, Camera> cameras = new HashMap<String, Camera>();
	private Listener listener;

	public static P2PHandler getInstance() {
		return manager;
	}

	// Starts the link: the cameras are as cameras.txt gives them, and each reply goes to listener.
	public synchronized void p2pInit(Listener listener) {
		this.listener = listener;
		cameras.clear();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				P2PHandler.class.getResourceAsStream("cameras.txt"), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("#")) {
					continue;
				}
				String[] f = line.trim().split("\\s+");
				Camera camera = new Camera();
				camera.password = f[1];
				camera.visitorPassword = f[2];
				camera.online = f[3].equals("1");
				camera.type = Integer.parseInt(f[4]);
				camera.netType = Integer.parseInt(f[5]);
				cameras.put(f[0], camera);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// A camera joins or leaves the network, as one does once it has read the Wi-Fi QR code.
	public synchronized void setOnline(String contactId, boolean online) {
		cameras.get(contactId).online = online;
	}

	public synchronized void getFriendStatus(String[] contactIds) {
		int[] status = new int[contactIds.length];
		int[] types = new int[contactIds.length];
		for (int i = 0; i < contactIds.length; i++) {
			Camera camera = cameras.get(contactIds[i]);
			if (camera != null && camera.online) {
				status[i] = 1;
				types[i] = camera.type;
			}
		}
		listener.onFriendStatus(contactIds, status, types);
	}

	public synchronized void getNpcSettings(String contactId, String password) {
		int ack = ack(contactId, password);
		listener.onAckGetNpcSettings(ack);
		if (ack == ACK_SUCCESS) {
			listener.onNetType(contactId, cameras.get(contactId).netType);
		}
	}

	// type is the Wi-Fi's encryption: 2 WPA, 1 WEP, 0 none.
	public synchronized void setWifi(String contactId, String password, int type, String ssid,
			String wifiPwd) {
		int ack = ack(contactId, password);
		listener.onAckSetWifi(ack);
		if (ack != ACK_SUCCESS) {
			return;
		}
		if (type == 2 && (wifiPwd.length() < 8 || wifiPwd.length() > 63)) {
			listener.onSetWifi(20);
		} else {
			cameras.get(contactId).netType = 1;
			listener.onSetWifi(0);
		}
	}

	public synchronized void setDevicePassword(String contactId, String password,
			String newPassword) {
		int ack = ack(contactId, password);
		listener.onAckSetDevicePassword(ack);
		if (ack == ACK_SUCCESS) {
			cameras.get(contactId).password = newPassword;
			listener.onSetDevicePassword(0);
		}
	}

	private int ack(String contactId, String password) {
		Camera camera = cameras.get(contactId);
		if (camera == null || !camera.online) {
			return ACK_NET_ERROR;
		} else if (camera.password.equals(password)) {
			return ACK_SUCCESS;
		} else if (camera.visitorPassword.equals(password)) {
			return ACK_VISITOR;
		}
		return ACK_PWD_ERROR;
	}
}
