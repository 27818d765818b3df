/*
 * Makes one TCP connection attempt with a timeout on its own thread and stores the new socket in
 * the owning NetworkTransport's socket field. The owner polls the volatile flags; connected is set
 * before running is cleared, so once running reads false the result is final.
 */
package com.norvazo.port;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

// Connect
final class ConnectThread extends Thread {
	// Running and connected
	public volatile boolean running, connected;

	// Socket
	private NetworkTransport owner;
	private InetSocketAddress address;
	private int timeout;

	public ConnectThread(NetworkTransport owner, InetSocketAddress address, int timeout){
		super();
		this.owner = owner;
		this.address = address;
		this.timeout = timeout;
		running = true;
		connected = false;
	}

	@Override
	public final void run() {
		running = true;

		owner.socket = null;
		try {
			owner.socket = new Socket();
			owner.socket.connect(address, timeout);
			connected = true;
		} catch (IOException ex) {
			connected = false;
		}

		running = false;
	}
}
