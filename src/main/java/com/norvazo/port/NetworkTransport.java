/*
 * Sends queued printer command blocks over a TCP socket. Every connect, read and write runs on a
 * helper thread, ConnectThread, ReadThread or WriteThread, and the caller busy-waits on that
 * thread's volatile running flag. The constructor retries the connection with growing per-attempt
 * timeouts until a deadline, then takes the inherited streams. sendData follows the same chunked
 * write and status-check cycle as the other transports but sizes chunks from the command's own
 * block size. Each write first pings the host through ReachabilityChecker.
 */
package com.norvazo.port;

import android.os.Build;

import com.norvazo.printer.base.CommandBlock;
import com.norvazo.printer.base.QueueEntry;
import com.norvazo.printer.base.Transport;
import com.norvazo.printer.base.TransportException;
import com.norvazo.command.ByteBuilder;

import java.net.InetSocketAddress;
import java.net.Socket;

public final class NetworkTransport extends Transport {
	// Settings
	private boolean connected = false;
	private int chunkSize = 3072;

	private String host = null;
	private int port = 0;

	// Streams
	protected Socket socket = null;

	/**
	 * Constructor
	 * @param type - Type of printer.
	 * @param host - IP address.
	 * @param port - Port number.
	 * @param timeoutMillis - Connection timeout in milliseconds.
	 * @throws TransportException
	 */
	public NetworkTransport(String type, String host, int port, int timeoutMillis) throws TransportException{
		// Remember host
		this.host = host;
		this.port = port;

		// Socket
		InetSocketAddress addr = new InetSocketAddress(this.host, this.port);
		// connectMs is the timeout for the next attempt and waitMs the whole connect window, which
		// is never shorter than one second.
		int connectMs = 200;
		int waitMs = 1000;

		// Timeout
		if(timeoutMillis > waitMs) {
			waitMs = timeoutMillis;
		}

		// End time
		long endTime = System.currentTimeMillis() + waitMs;
		int fragcount = 0;

		// Whether the connection was successfully connected or it fails to connect.
		boolean success = false;
		// Attempt timeouts run 200, 300, 500, 1000, 2000 ms and upward, each cut to the time left.
		// With timeoutMillis 1500, the attempts take at most 200, 300 and 500 ms and then whatever
		// remains, with 100 ms pauses between them. The do-while always makes at least one
		// attempt.
		do {
			long leftMs = endTime - System.currentTimeMillis();
			if (leftMs > 0 && connectMs > leftMs) {
				connectMs = (int)leftMs;
			}

			ConnectThread connectThread = new ConnectThread(this, addr, connectMs);
			connectThread.start();

			while(connectThread.running);
			success = connectThread.connected;
			fragcount++;

			if (success) {
				break;
			} else {
				try { Thread.sleep(100); } catch (Exception ex) { }
				if(fragcount == 1) {
					connectMs = 300;
				} else if(fragcount == 2) {
					connectMs = 500;
				} else if(fragcount == 3) {
					connectMs = 1000;
				} else {
					connectMs += 1000;
				}
			}
		} while(System.currentTimeMillis() < endTime);

		// Error
		if (!success) {
			throw new TransportException("Can not open the device");
		}

		// Streams
		try {
			// Add socket timeout so blocking reads do not block for ever
			socket.setSoTimeout(4000);

			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
		} catch (Exception ex) {
			throw new TransportException("Can not open the device");
		}

		// Reached only when a connect succeeded and both streams were obtained.
		connected = true;
		printerType = type;
		connectType = 6;
	}

	@Override
	protected final void disconnect() {
		// Cleared before the flush so a running sendData loop stops at its next chunk.
		connected = false;

		try {
			// Write an empty block
			writeBytes(new byte[]{});
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Close socket and streams
			inputStream.close();
			outputStream.close();
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected final void sendData() throws TransportException {
		// Declare
		byte[] commandData;
		int remainBytes;
		int currentSendStart;
		int currentSendLength;
		int limitSize;
		int[] tempErrorStatus = new int[2];
		int lastReadSize;
		int totalWriteBytes;

		// Defaults
		limitSize = chunkSize;

		// Receive log
		receiveBuffer = new ByteBuilder();

		// Reset the current length of the receive buffer.
		receiveLength = 0;

		// Clear the response data that remained.
		commandData = new byte[256];
		lastReadSize = commandData.length;
		while (lastReadSize > 0) {
			lastReadSize = read(commandData, lastReadSize);
		}

		totalWriteBytes = 0;

		// Take the next queued command
		QueueEntry command = commandQueue.poll();
		if(command != null){
			commandData = ((CommandBlock) command.payload).getData();
			// Unlike the Bluetooth transport, chunks follow the command's block size, which must
			// be positive for any bytes to be sent per pass.
			limitSize = ((CommandBlock) command.payload).getBlockSize();

			// Print
			remainBytes = commandData.length;
			int startBytes = 0;
			while (remainBytes > 0 && connected) {
				// Send
				try { Thread.sleep(30); } catch( Exception e ) { e.printStackTrace(); }
				currentSendLength = remainBytes >= limitSize ? limitSize : remainBytes;

				try {
					// Send
					currentSendStart = startBytes;

					byte[] sendBuff = new byte[currentSendLength];
					System.arraycopy(commandData, currentSendStart, sendBuff, 0, currentSendLength);

					writeBytes(sendBuff);
					startBytes += currentSendLength;
					totalWriteBytes += currentSendLength;
					remainBytes -= currentSendLength;

					// Response
					if (limitSize <= totalWriteBytes) {
						// After each full block the reply bytes are appended and parsed. A pass
						// that sends a short final block skips this check.
						byte temprec[] = new byte[256];
						lastReadSize = read(temprec, temprec.length);
						for(int n2 = 0; n2 < lastReadSize; n2++) receiveBuffer.append(temprec[n2]);
						receiveLength += lastReadSize;
						if (receiveLength > 0) {
							//Check response to successful print
							tempErrorStatus[0] = 0;
							tempErrorStatus[1] = 0;
							tempErrorStatus = parseStatus(receiveBuffer.getBytes(), receiveLength);
							handleStatus(receiveBuffer.getBytes(), receiveLength);
							int responseLen = receiveLength - tempErrorStatus[1];
							byte[] responseCodesTail = new byte[responseLen];
							System.arraycopy(receiveBuffer.getBytes(), tempErrorStatus[1], responseCodesTail, 0, responseLen);
							receiveBuffer = new ByteBuilder();
							receiveBuffer.append(responseCodesTail);
							receiveLength = responseLen;

							if (tempErrorStatus[0] != 0)
							{
								throw new TransportException(tempErrorStatus[0]);
							}
						}
						// Every checked write is exactly one block, so this brings the count back
						// to zero for the next block.
						totalWriteBytes -= limitSize;
					}
				} catch (TransportException ete) {
					// Status errors keep their own code; any other exception becomes code 1009.
					throw ete;
				} catch (Exception te) {
					throw new TransportException(1009);
				}
			}
		}
	}

	@Override
	public final int read(byte[] readBuff, int size) throws TransportException {
		// Thread
		ReadThread readThread = new ReadThread(this, readBuff, size);
		readThread.start();

		// Wait for thread to exit
		while (readThread.running);

		if(readThread.success) {
			return readThread.bytesRead;
		} else {
			throw new TransportException(1009);
		}
	}

	private void writeBytes(byte[] data) throws TransportException {
		boolean reachable = true;

		// The reachability ping is skipped on emulator builds, whose product name is sdk or
		// google_sdk. Elsewhere every write, including each chunk and the empty flush in
		// disconnect, first waits on ReachabilityChecker's ping window.
		if(!"sdk".equals( Build.PRODUCT ) && !"google_sdk".equals(Build.PRODUCT)) {
			// Check that the host is reachable before writing
			ReachabilityChecker checker = new ReachabilityChecker(this);
			reachable = checker.pingHost(host);
		}

		if(!reachable) {
			throw new TransportException("Can not connect the device");
		} else {
			// Write
			WriteThread writeThread = new WriteThread(this, data);
			writeThread.start();

			// Wait for thread to exit
			while (writeThread.running);

			// Success
			if(writeThread.success) {
				int bytesAvailable = writeThread.bytesAvailable;
			} else {
				// A failed write on the thread is reported as code 1009.
				throw new TransportException(1009);
			}
		}
	}

}
