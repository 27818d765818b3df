/*
 * Builds a new Transport for a numeric port type, always with printer type "ESC/POS"; the one
 * static instance has no other state, so every getInstance caller shares it.
 */
package com.norvazo.sdk.port;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.norvazo.port.BluetoothTransport;
import com.norvazo.port.NetworkTransport;
import com.norvazo.port.UsbTransport;
import com.norvazo.printer.base.Transport;
import com.norvazo.printer.base.TransportException;

/**
 * Opens the port of a type: 2 USB, 6 LAN, 7 Bluetooth insecure (legacy), 8 Bluetooth secure.
 */
public final class TransportFactory {

	private static final TransportFactory instance = new TransportFactory();

	public static TransportFactory getInstance() {
		return instance;
	}

	/**
	 * Only LAN gets the port and timeout, and only USB gets the context and device; any other type
	 * throws port code 1009 instead of returning null.
	 */
	public Transport open(int portType, String address, int port, Context context, UsbDevice usbDevice, int timeout) throws TransportException {
		switch (portType) {
			case 2:
				return new UsbTransport("ESC/POS", context, usbDevice);
			case 6:
				return new NetworkTransport("ESC/POS", address, port, timeout);
			case 7:
				return new BluetoothTransport("ESC/POS", address, true);
			case 8:
				return new BluetoothTransport("ESC/POS", address, false);
			default:
				throw new TransportException(1009);
		}
	}
}
