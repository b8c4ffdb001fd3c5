/*
 * Each callback packs its arguments into an Intent's extras and hands it to send, which prefixes
 * the event name and broadcasts it on the context given at construction.
 * ModifyNpcPasswordActivity, for example, reads "result" from the two password events, with -1 as
 * the default.
 */
package object.gwell.global;

import android.content.Context;
import android.content.Intent;

import com.p2p.core.P2PHandler;

/**
 * Turns each reply of the P2P link into the broadcast that the screens' receivers wait for.
 */
public class P2PListener implements P2PHandler.Listener {
	Context mContext;

	public P2PListener(Context context) {
		mContext = context;
	}

	void send(String name, Intent intent) {
		// The prefixed action must match the receivers' filters exactly, or no screen gets the
		// reply.
		intent.setAction("object.shazx1.client.yi.parumo2" + name);
		mContext.sendBroadcast(intent);
	}

	@Override
	public void onFriendStatus(String[] contactIds, int[] status, int[] types) {
		// Receivers must read the ids under the key contacts.
		send("LOCAL_DEVICE_SEARCH_END", new Intent().putExtra("contacts", contactIds)
				.putExtra("status", status).putExtra("types", types));
	}

	@Override
	public void onAckGetNpcSettings(int result) {
		send("ACK_RET_GET_NPC_SETTINGS", new Intent().putExtra("result", result));
	}

	@Override
	public void onNetType(String contactId, int type) {
		send("RET_GET_NET_TYPE", new Intent().putExtra("contactId", contactId).putExtra("type", type));
	}

	@Override
	public void onAckSetWifi(int result) {
		send("ACK_RET_SET_WIFI", new Intent().putExtra("result", result));
	}

	@Override
	public void onSetWifi(int result) {
		send("RET_SET_WIFI", new Intent().putExtra("result", result));
	}

	@Override
	public void onAckSetDevicePassword(int result) {
		send("ACK_RET_SET_DEVICE_PASSWORD", new Intent().putExtra("result", result));
	}

	@Override
	public void onSetDevicePassword(int result) {
		send("RET_SET_DEVICE_PASSWORD", new Intent().putExtra("result", result));
	}
}
