/*
 * Stand-in for the Samsung accessory SDK's socket (an outside SDK that can't be had here): the
 * phone's end of a connection to an accessory peer (SAPeerAgent), carrying byte messages on
 * numbered channels. send hands a message to the connected peer; what the peer sends arrives in
 * onReceive.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {

	SAPeerAgent peer;

	/** @throws IOException when no peer is connected. */
	public void send(int channelId, byte[] data) throws IOException {
		if (peer == null) {
			throw new IOException("No accessory peer connected");
		}
		peer.received(channelId, data);
	}

	/** A message from the peer. */
	public abstract void onReceive(int channelId, byte[] data);
}
