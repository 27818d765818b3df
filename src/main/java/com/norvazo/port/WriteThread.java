package com.norvazo.port;

import java.io.IOException;

final class WriteThread extends Thread {
	// Running and success
	public volatile boolean running, success;
	public int bytesAvailable;

	// Buffer
	private byte[] data;

	// Socket
	private NetworkTransport owner;

	public WriteThread(NetworkTransport owner, byte[] data) {
		super();
		this.owner = owner;
		this.data = data;
		running = true;
		success = false;
		bytesAvailable = 0;
	}

	@Override
	public final void run()
	{
		// Reset 
		running = true;
		bytesAvailable = 0;

		try {	
			// Write
			owner.outputStream.write(data, 0, data.length);
			owner.outputStream.flush();

			// Wait
			try { Thread.sleep(2); } catch (Exception ex) { }

			// Number of bytes available to read after the write
			bytesAvailable = owner.inputStream.available();

			// Success
			success = true;
		}catch (IOException e) {
			success = false;
		}

		running = false;	
	}
}
