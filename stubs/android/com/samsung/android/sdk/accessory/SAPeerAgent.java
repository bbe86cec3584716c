/*
 * Stand-in for the Samsung accessory SDK's peer agent (an outside SDK that can't be had here):
 * the app on a Samsung watch. There is one watch, in this process (getWatch). A socket connected
 * to it hands it every message the phone sends, kept in order for whoever plays the watch to
 * read (getReceived); what the watch sends reaches the socket's onReceive on the main thread.
 */
package com.samsung.android.sdk.accessory;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class SAPeerAgent {

	private static final SAPeerAgent watch = new SAPeerAgent();

	private SASocket socket;
	private final List<byte[]> received = new ArrayList<byte[]>();

	public static SAPeerAgent getWatch() {
		return watch;
	}

	/** Connects the phone's socket to this peer, replacing any earlier connection. */
	public synchronized void connect(SASocket socket) {
		if (this.socket != null) {
			this.socket.peer = null;
		}
		this.socket = socket;
		socket.peer = this;
	}

	public synchronized void disconnect(SASocket socket) {
		if (this.socket == socket) {
			this.socket = null;
			socket.peer = null;
		}
	}

	synchronized void received(int channelId, byte[] data) {
		received.add(data.clone());
	}

	/** The messages the phone has sent this peer, oldest first. */
	public synchronized List<byte[]> getReceived() {
		return new ArrayList<byte[]>(received);
	}

	/** Sends a message to the connected phone; false when none is connected. */
	public synchronized boolean send(final int channelId, final byte[] data) {
		final SASocket to = socket;
		if (to == null) {
			return false;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				to.onReceive(channelId, data);
			}
		});
		return true;
	}
}
