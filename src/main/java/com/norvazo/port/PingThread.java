/*
 * Runs one reachability check of a host on its own thread. Failures such as an unresolvable name
 * count as unreachable, and reachable is written before running is cleared.
 */
package com.norvazo.port;

import java.net.InetAddress;

// Ping
final class PingThread extends Thread {
	// Running and success
	public volatile boolean running, reachable;
	private String host;
	private int timeout;

	public PingThread(String host, int timeout) {
		this.host = host;
		this.timeout = timeout;
		running = true;
		reachable = false;
	}

	@Override
	public final void run() {
		running = true;
		try {
			reachable = InetAddress.getByName(host).isReachable(timeout);
		} catch (Exception ex) {
			reachable = false;
		}
		running = false;
	}
}
