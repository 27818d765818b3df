/*
 * Copies bytes already buffered on the NetworkTransport's input stream into the caller's array on
 * its own thread, at most length of them. With nothing available it ends with bytesRead 0 and
 * success true; only an IOException sets success false. bytesRead is written before the volatile
 * running flag is cleared, so a caller that sees running false also sees the count.
 */
package com.norvazo.port;

import java.io.IOException;

final class ReadThread extends Thread {
	// Running and success
	public volatile boolean running, success;
	public int bytesRead;

	// Buffer
	private byte[] buffer;
	private int length;

	// Socket
	private NetworkTransport owner;

	public ReadThread(NetworkTransport owner, byte[] buffer, int length) {
		super();
		this.owner = owner;
		this.buffer = buffer;
		this.length = length;
		running = true;
		success = false;
		bytesRead = 0;
	}

	@Override
	public final void run()
	{
		// Reset 
		running = true;
		bytesRead = 0;

		try {
			//Read data of input stream and push it to external buffer
			bytesRead = owner.inputStream.available();
			if(owner.inputStream.available()>0){
				if(length < bytesRead) {
					bytesRead = length;
				}
				for(int n1 = 0; n1 < bytesRead; n1++) {
					buffer[n1] = (byte)owner.inputStream.read();
				}
			} 
			success = true;
		}catch (IOException e) {
			success = false;
		}

		running = false;	
	}
}
