/*
 * Drives a printer over USB bulk transfers through Android's UsbManager. The constructor requests
 * permission, opens the device, claims its single interface and records one bulk IN and one bulk
 * OUT endpoint; read and writeBulk claim that interface again before each transfer. sendData
 * lowers readTimeout while it runs, drains stale input, then writes one queued command in
 * block-sized chunks, parsing the printer's status after every full block. It restores readTimeout
 * on each exit. requestPermission blocks the calling thread, polling for up to permissionTimeout
 * ms for the grant.
 */
package com.norvazo.port;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.norvazo.printer.base.CommandBlock;
import com.norvazo.printer.base.QueueEntry;
import com.norvazo.printer.base.Transport;
import com.norvazo.printer.base.TransportException;
import com.norvazo.command.ByteBuilder;

public final class UsbTransport extends Transport {
	/**
	 * Used to reach the USB service and to register the permission receiver.
	 */
	Context context;

	// Endpoints
	private UsbEndpoint outEndpoint = null;
	private UsbEndpoint inEndpoint = null;

	// Usb
	private UsbDevice usbDevice = null;
	private UsbManager usbManager;
	private UsbInterface usbInterface = null;

	// Settings
	private boolean connected = false;
	private int chunkSize = 3072;
	/**
	 * Bulk transfer timeouts in ms. Writes get 8000, doubled for data over 3072 bytes; reads get
	 * 200, lowered to 1 during sendData.
	 */
	private int writeTimeout = 8000;
	private int readTimeout = 200;
	/**
	 * Upper bound in ms on requestPermission's polling: 30000 ms, or about 300 polls at 100 ms
	 * each.
	 */
	private long permissionTimeout = 30000;

	/**
	 * Constructor
	 * @param type - Type of printer.
	 * @param context - Android context.
	 * @param device - Android USB device.
	 */
	public UsbTransport(String type, Context context, UsbDevice device) throws TransportException{
		try {
			inEndpoint = outEndpoint = null;
			this.context = context;
			this.usbDevice = device;

			usbManager = (UsbManager) (this.context.getSystemService(Context.USB_SERVICE));
			if(usbManager == null) {
				throw new TransportException("Can not open the device");
			}

			// Only devices with exactly one interface are accepted. Its bulk endpoints are sorted
			// by direction and non-bulk ones are skipped; if several bulk endpoints share a
			// direction, the last one found is kept.
			if(usbDevice.getInterfaceCount() != 1) {
				throw new TransportException("Can not open the device");
			}
			usbInterface = usbDevice.getInterface(0);
			if(usbInterface.getEndpointCount() > 0) {
				for (int i1 = 0; i1 < usbInterface.getEndpointCount(); i1++) {
					UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i1);
					if(usbEndpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
					} else if(usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
						inEndpoint = usbEndpoint;
					} else {
						outEndpoint = usbEndpoint;
					}
				}
			} else {
				throw new TransportException("Can not open the device");
			}
			if(inEndpoint == null || outEndpoint == null) {
				throw new TransportException("Can not open the device");
			}

			// Request for permission to use the printer
			requestPermission(usbDevice);

			// openDevice is tried whatever requestPermission returned. A null connection or any
			// exception ends in the generic failure below.
			usbConnection = usbManager.openDevice(usbDevice);
			if (usbConnection == null) {
				throw new TransportException("Can not open the device");
			}
			// Claimed without forcing here; read and writeBulk claim again with force before every
			// transfer.
			usbConnection.claimInterface(usbInterface, false);
		}
		catch(Exception ex){
			throw new TransportException("Can not open the device");
		}

		// Set only after every step above succeeded.
		connected = true;
		printerType = type;
		connectType = 2;
	}

	@Override
	protected final void disconnect() {
		// Cleared first so a sendData loop stops before its next chunk. The empty writeBulk then
		// only claims the interface, because its write loop does not run for zero bytes.
		connected = false;

		try {
			// Write an empty block
			writeBulk(new byte[]{});
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			usbConnection.releaseInterface(usbInterface);
			usbConnection.close();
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

		// Clear the response data that remained, using a short read timeout while sending.
		commandData = new byte[256];
		int tempRed = commandData.length;
		// The old timeout is saved so every exit path can restore it. With 1 ms, each drain read
		// returns almost at once when the printer has nothing to send, and the status reads during
		// sending also use 1 ms.
		int oldTimeout = readTimeout;
		readTimeout = 1;
		// Drains until a read returns 0, each pass asking for at most what the previous one
		// returned.
		while (tempRed > 0) {
			try {
				tempRed = read(commandData, tempRed);
			} catch (TransportException e) {
				readTimeout = oldTimeout;
				throw e;
			}
		}

		totalWriteBytes = 0;

		// Take the next queued command
		QueueEntry command = commandQueue.poll();
		// Only one queued entry is sent per call; an empty queue sends nothing.
		if(command != null){
			commandData = ((CommandBlock) command.payload).getData();
			// Chunks follow the command's block size. For example, 5000 bytes with a block of 2048
			// go out as 2048, 2048 and 904, and only the first two are followed by a status read.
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
					writeBulk(sendBuff);

					startBytes += currentSendLength;
					totalWriteBytes += currentSendLength;
					remainBytes -= currentSendLength;

					// Response
					if (limitSize <= totalWriteBytes) {
						byte temprec[] = new byte[256];
						// Appends what one short read returned, then parses the whole buffer.
						// Bytes before parseStatus's second value are dropped and the rest kept; a
						// non-zero first value aborts the send.
						lastReadSize = read(temprec, temprec.length);
						for(int n2 = 0; n2 < lastReadSize; n2++) receiveBuffer.append(temprec[n2]);
						receiveLength += lastReadSize;
						if (receiveLength > 0) {
							//Check response to successful print
							tempErrorStatus[0] = 0;
							tempErrorStatus[1] = 0;
							tempErrorStatus = parseStatus(receiveBuffer.getBytes(), receiveLength);
							handleStatus(receiveBuffer.getBytes(), receiveLength);
							int remaining = receiveLength - tempErrorStatus[1];
							byte[] temp = new byte[remaining];
							System.arraycopy(receiveBuffer.getBytes(), tempErrorStatus[1], temp, 0, remaining);
							receiveBuffer = new ByteBuilder();
							receiveBuffer.append(temp);
							receiveLength = remaining;
							if (tempErrorStatus[0] != 0)
							{
								// Change again to original read timeout
								readTimeout = oldTimeout;

								throw new TransportException(tempErrorStatus[0]);
							}
						}

                        // Initialize because it is divisional transmission.
                        totalWriteBytes -= limitSize;
					}
				} catch(TransportException ex) {
					// Every failure path restores readTimeout before leaving. Other exceptions,
					// such as an interrupted sleep in writeBulk, become code 1009.
					readTimeout = oldTimeout;
					throw ex;
				} catch (Exception e) {
					readTimeout = oldTimeout;
					throw new TransportException(1009);
				}
			}
		}
		// Also reached when the queue was empty or when disconnect cleared connected during the
		// send.
		readTimeout = oldTimeout;
	}

	@Override
	public final int read(byte[] readBuff, int size) throws TransportException {
		int readSize = 0;
		byte[] buffer;

		try {
			// Forces a claim of the interface that holds the IN endpoint before each read. A
			// refused claim and any exception become code 1009.
			if(usbConnection.claimInterface(findInterface(inEndpoint), true)) {
				buffer = new byte[inEndpoint.getMaxPacketSize()];
				// One bulk transfer of at most one max-size packet. A negative result, as on a
				// timeout, is reported as 0 bytes. When the packet holds more than size bytes,
				// only the first size are copied and the rest are not kept.
				readSize = usbConnection.bulkTransfer(inEndpoint, buffer, buffer.length, readTimeout);
				if(readSize > 0) {
					if (size < readSize) {
						readSize = size;
					}
					for(int n1 = 0; n1 < readSize; n1++)
					{
						readBuff[n1] = buffer[n1];
					}
				} else {
					readSize = 0;
				}
			} else {
				throw new TransportException(1009);
			}
		} catch(Exception e) {
			throw new TransportException(1009);
		}

		return readSize;
	}

	// Find interface
	private UsbInterface findInterface(UsbEndpoint usbEndpoint) {
		// Matches endpoints by object identity and returns null when no interface holds the
		// endpoint.
		for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
			UsbInterface temp = usbDevice.getInterface(i);
			for (int j = 0; j < temp.getEndpointCount(); j++) {
				if (temp.getEndpoint(j) == usbEndpoint) {
					return temp;
				}
			}
		}

		return null;
	}

	// Write bulk
	private void writeBulk(byte[] data) throws TransportException, InterruptedException {
		byte[] buffer;
		int result;

		if(usbConnection.claimInterface(findInterface(outEndpoint), true)){
			int dataLen = 0;
			int remaining = data.length;

			int responseTimeout = writeTimeout;
			// Data over 3072 bytes gets twice the write timeout: 16000 ms with the default 8000.
			if(remaining > 3072)
			{
				responseTimeout = writeTimeout << 1;
			}

			// A bulk transfer can send fewer bytes than asked, so the loop resends the remainder
			// from offset dataLen, e.g. 5000 bytes sent as 4096 and then 904. A negative result
			// aborts with Write Fail.
			while (remaining > 0) {
				buffer = new byte[remaining];
				System.arraycopy(data, dataLen, buffer, 0, remaining);
				result = usbConnection.bulkTransfer(outEndpoint, buffer, buffer.length, responseTimeout);

				if(result < 0) {
					throw new TransportException("Write Fail");
				}

				dataLen += result;
				remaining -= result;
				Thread.sleep(2);
			}
		} else {
			throw new TransportException("Can not connect the device");
		}
	}


	// Request for permission to connect to device
	private boolean requestPermission(UsbDevice usbDevice) {
		// Returns at once when permission is already held, so the receiver is registered only when
		// a request is actually made. usbReceiver is a field initializer, so it already exists
		// when the constructor calls this.
		if(usbManager.hasPermission(usbDevice)){
			// Permission already exists.
			return true;
		}

		// Set the permission request intent.
		// The answer is filled in by the system (mutable), for this app only.
		int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;
		Intent utilIntent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
		PendingIntent permIntent = PendingIntent.getBroadcast(context, 0, utilIntent, flags);
		IntentFilter filter = new IntentFilter(UsbTransport.ACTION_USB_PERMISSION);
		// On Android 13 and later this registration needs an export flag. Not exported limits the
		// receiver to broadcasts from the system and this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(usbReceiver, filter);
		}

		// Ask the USB manager for permission.
		usbManager.requestPermission(usbDevice, permIntent);

		// Wait until permission is granted or permissionTimeout ms have passed.
		long pollingInterval = 100;
		long startTime = System.currentTimeMillis();
		// Blocks the calling thread, checking every 100 ms until permission is granted or
		// permissionTimeout passes. An interrupted sleep is ignored and polling continues.
		while(!usbManager.hasPermission(usbDevice)){
			try {
				Thread.sleep(pollingInterval);
			}
			catch(Exception ie){
			}
			long currentTime = System.currentTimeMillis();
			if ((currentTime - startTime) >= permissionTimeout){
				break;
			}
		}

		// Returns the final state, which is false if no grant arrived within the timeout.
		return usbManager.hasPermission(usbDevice);

	}

	// USB permission broadcast receiver

	final BroadcastReceiver usbReceiver = new UsbPermissionReceiver( this);

	/**
	 * The PendingIntent and the receiver's IntentFilter share this action, which is how the
	 * permission broadcast reaches usbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.norvazo.port.android.USB_PERMISSION";
}
