/*
 * Decides whether a host answers by running PingThread attempts within a four-second window,
 * busy-waiting on each and returning true on the first success. Ping timeouts run 500, 500, 1000,
 * 2000, 3000 and then stay at 4000 ms, with 100 ms between attempts. An attempt started just
 * before the deadline still runs its full timeout.
 */
package com.norvazo.port;

// Ping the device
final class ReachabilityChecker {
	private NetworkTransport transport;

	public ReachabilityChecker(NetworkTransport transport) {
		this.transport = transport;
	}

	public final boolean pingHost(String host) {
		int connectMs = 0;
		int waitMs = 500;

		// End time
		long endTime = System.currentTimeMillis() + 4000;
		int fragcount = 0;

		// Assume
		boolean success = false;

		do {
			// Ping
			PingThread pingThread = new PingThread(host, waitMs);
			pingThread.start();

			// Wait for thread to finish
			while(pingThread.running);
			success = pingThread.reachable;
			fragcount++;

			// Success
			if(success) {
				break;
			} else {
				try { Thread.sleep(100); } catch (Exception ex) { }
				if(fragcount == 1) {
					waitMs = 500;
				} else if(fragcount == 2) {
					waitMs = 1000;
				} else {
					if(waitMs < 4000) {
						waitMs += 1000;
					}
				}
			}
		} while(System.currentTimeMillis() < endTime);

		// Success or failure (progressive timeout)
		return success;
	}
}
