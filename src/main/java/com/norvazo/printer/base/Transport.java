package com.norvazo.printer.base;

import android.hardware.usb.UsbDeviceConnection;

import com.norvazo.command.ByteBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A port to the printer. Data is queued as a CommandBlock and sent by the port's sendData; what the
 * printer sends back is read into receiveBuffer, where automatic status back (4-byte blocks)
 * is found by parseStatus and noted by handleStatus.
 */
public abstract class Transport {

	/**
	 * 7000 bytes go as 3072, 3072 and 856.
	 */
	private static final int BLOCK_SIZE = 3072;

	public InputStream inputStream = null;
	public OutputStream outputStream = null;
	public ByteBuilder receiveBuffer = new ByteBuilder();
	public int receiveLength = 0;
	public int lastStatus = 0;
	protected final ConcurrentLinkedQueue<QueueEntry> commandQueue = new ConcurrentLinkedQueue<QueueEntry>();
	protected String printerType = null;
	protected int connectType = 0;
	protected UsbDeviceConnection usbConnection = null;
	public final Connection connection = new Connection();
	private boolean open = true;

	public final class Connection {
		public int getState() {
			// Reports 0 once closed, whatever the port type.
			return open ? connectType : 0;
		}
	}

	public final void write(byte[] data) throws TransportException {
		write(data, false);
	}

	// Data goes out in pieces of BLOCK_SIZE bytes, the status being read back after each full
	// piece; cut data (packed images) is sent the same way.
	public final synchronized void write(byte[] data, boolean cut) throws TransportException {
		// synchronized keeps the queue-and-send steps of two writes from interleaving.
		commandQueue.add(new QueueEntry(new CommandBlock(data, BLOCK_SIZE)));
		sendData();
	}

	public final synchronized void close() {
		// disconnect runs at most once, however often close is called.
		if (open) {
			disconnect();
			open = false;
		}
	}

	// Notes the last automatic status back found in the data.
	public final void handleStatus(byte[] buf, int length) {
		// parseStatus gives the end of the last block, so minus 4 is its start; with no block the
		// end is 0 and i is -4, leaving lastStatus as it was. A block at bytes 6 to 9 gives end
		// 10, start 6.
		int i = parseStatus(buf, length)[1] - 4;
		if (i >= 0) {
			// Little-endian: bytes 0x10 0x00 0x04 0x00 give 0x00040010.
			lastStatus = (buf[i] & 0xFF) | (buf[i + 1] & 0xFF) << 8 | (buf[i + 2] & 0xFF) << 16 | (buf[i + 3] & 0xFF) << 24;
		}
	}

	/**
	 * Reads the automatic status back in the data: returns the error code of the last block
	 * (201 cover open, 203 paper empty, 108 offline, 0 none) and the number of bytes up to the end
	 * of that block.
	 */
	public static int[] parseStatus(byte[] buf, int length) {
		int[] result = new int[] { 0, 0 };
		// i + 4 <= length keeps every block inside length; length must not exceed buf.length.
		for (int i = 0; i + 4 <= length; i++) {
			if (isStatusBlock(buf, i)) {
				// Checked in this order, so cover open wins over paper empty, and paper empty over
				// offline.
				if ((buf[i] & 0x20) != 0) {
					result[0] = 201;
				} else if ((buf[i + 2] & 0x0C) != 0) {
					result[0] = 203;
				} else if ((buf[i] & 0x08) != 0) {
					result[0] = 108;
				} else {
					result[0] = 0;
				}
				result[1] = i + 4;
				// With the loop's i++ the scan resumes after the block, so blocks never overlap; a
				// later block overwrites the result of an earlier one.
				i += 3;
			}
		}
		return result;
	}

	// First byte 0xx1xx00, the other three 0xx0xxxx.
	private static boolean isStatusBlock(byte[] buf, int i) {
		return ((buf[i] & 0x93) == 0x10) && ((buf[i + 1] & 0x90) == 0)
				&& ((buf[i + 2] & 0x90) == 0) && ((buf[i + 3] & 0x90) == 0);
	}

	protected abstract void sendData() throws TransportException;

	protected abstract void disconnect();

	public abstract int read(byte[] readBuff, int size) throws TransportException;
}
