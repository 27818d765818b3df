/*
 * Connects to a printer over a Bluetooth RFCOMM socket and sends it queued command blocks in
 * fixed-size chunks, checking the printer's status bytes between chunks. The constructor opens the
 * socket and sets the inherited streams, which sendData, read and writeBytes all use; disconnect
 * closes them. sendData first drains stale input with read, then takes one entry from the
 * inherited command queue and writes it through writeBytes. After every full chunk it passes the
 * replies to parseStatus and handleStatus, and throws if the status carries an error code.
 */
package com.norvazo.port;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.norvazo.printer.base.CommandBlock;
import com.norvazo.printer.base.QueueEntry;
import com.norvazo.printer.base.Transport;
import com.norvazo.printer.base.TransportException;
import com.norvazo.command.ByteBuilder;

import java.io.IOException;
import java.util.UUID;

public final class BluetoothTransport extends Transport {
	// UUID
	private static final UUID sppUuid =  UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	// Settings
	private boolean connected = false;
	/**
	 * Bytes per write. sendData here always uses this value rather than the command's own block
	 * size, and a status read follows each 3072 bytes written.
	 */
	private int chunkSize = 3072;

	// Streams
	private BluetoothSocket socket = null;

	/**
	 * Constructor
	 * @param type - Type of printer.
	 * @param address - Bluetooth mac address.
	 * @param legacyMode - Use an insecure RFCOMM socket.
	 * @throws TransportException
	 */
	public BluetoothTransport(String type, String address, boolean legacyMode) throws TransportException{
		// Every failure ends in the catch below and is rethrown as a TransportException carrying
		// the original exception's text. That includes the TransportException thrown for a null
		// socket and runtime errors such as a missing adapter or an invalid address.
		try {
			// Prepare
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = adapter.getRemoteDevice(address);

			// Cancel discovery before connecting.
			if (adapter.isDiscovering()) {
				adapter.cancelDiscovery();
			}

			// Open the socket
			if(legacyMode) {
				// The insecure variant does not require an authenticated link.
				socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
			} else {
				socket = device.createRfcommSocketToServiceRecord(sppUuid);
			}
			if(socket == null) {
				throw new TransportException("Can not open the device.");
			}
			// connect() blocks until the link is up or fails, so the streams are only taken once
			// it succeeds.
			socket.connect();
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();

		} catch(Exception ex) {
			// An error occurred, close the socket.
			if(socket != null) {
				// Errors while closing are swallowed, so the reported failure is the original one,
				// delivered after a one-second pause.
				try { socket.close(); Thread.sleep(1000); } catch(Exception exx) { }
			}
			throw new TransportException(ex.toString());
		}

		// These fields are set only after a successful connect, so a failed constructor never
		// marks the transport connected.
		connected = true;
		printerType = type;
		connectType = 7;
	}

	@Override
	protected final void disconnect() {
		// Cleared first so that a sendData loop in progress stops before its next chunk.
		connected = false;

		try {
			// Write an empty block to flush the stream
			writeBytes(new byte[]{});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This block has its own try so the streams and socket are still closed when the flush
		// above fails. An exception closing one of them skips the later closes.
		try {
			// Close the socket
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


		limitSize = chunkSize;

		// Receive log
		receiveBuffer = new ByteBuilder();

		// Reset the current length of the receive buffer.
		receiveLength = 0;

		// Clear the response data that remained.
		commandData = new byte[256];
		lastReadSize = commandData.length;
		// Reads until a call returns 0. Each call asks for at most what the previous one returned,
		// for example 256, then 40, then 0.
		while (lastReadSize > 0) {
			lastReadSize = read(commandData, lastReadSize);
		}

		totalWriteBytes = 0;

		// Take the next queued command
		QueueEntry command = commandQueue.poll();
		// An empty queue sends nothing, and each call sends at most one queued entry.
		if(command != null){
			commandData = ((CommandBlock) command.payload).getData();

			remainBytes = commandData.length;
			int startBytes = 0;
			while (remainBytes > 0 && connected) {
				// Send
				try { Thread.sleep(30); } catch( Exception e ) { e.printStackTrace(); }
				// For example, a 7000-byte block goes out as 3072, 3072 and 856 bytes. The status
				// check below runs after each 3072-byte chunk but not after the final 856.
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
						byte temprec[] = new byte[256];
						lastReadSize = read(temprec, temprec.length);
						for(int n2 = 0; n2 < lastReadSize; n2++) receiveBuffer.append(temprec[n2]);
						receiveLength += lastReadSize;
						if (receiveLength > 0) {
							//Check response to successful print
							tempErrorStatus[0] = 0;
							tempErrorStatus[1] = 0;
							// The first value is used as an error code, and non-zero throws. The
							// second is the count of leading bytes consumed; those are dropped and
							// the rest is kept for the next check, e.g. 6 of 10 bytes when 4 were
							// consumed.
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
						// Initialize because it is divisional transmission.
						totalWriteBytes -= chunkSize;
					}

				} catch (TransportException e) {
					// A status error passes through unchanged; any other failure, such as an
					// IOException from the write, becomes code 1009.
					throw e;
				} catch (Exception e) {
					throw new TransportException(1009);
				}
			}
		}
	}

	@Override
	public final int read(byte[] readBuff, int size) throws TransportException {
		try{
			// Copies only bytes already buffered and returns how many, at most size. When nothing
			// is buffered it returns at once instead of waiting.
			int readSize=inputStream.available();
			if(inputStream.available()>0){
				if (size < readSize) {
					readSize = size;
				}
				for(int n1=0;n1<readSize;n1++){
					readBuff[n1]=(byte)inputStream.read();
				}
				return readSize;
            }else{
            	return readSize;
            }
        }catch (IOException e) {
	    	// Error
	    	throw new TransportException(1009);
        }
	}

	// Write bytes
	private void writeBytes(byte[] data) throws IOException, InterruptedException{
		// Write
		outputStream.write(data, 0, data.length);
		outputStream.flush();

		// Wait
		Thread.sleep(2);

		// Query the available input (result unused)
		inputStream.available();
	}
}
