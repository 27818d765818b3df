package com.norvazo.port;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the answer to the USB permission request of a UsbTransport, which polls the
 * permission itself; the receiver only unregisters once the answer is in.
 */
final class UsbPermissionReceiver extends BroadcastReceiver {

	private final UsbTransport transport;

	UsbPermissionReceiver(UsbTransport transport) {
		this.transport = transport;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Unregisters on the first answer, granted or refused; the transport polls the permission
		// itself, so the answer's extras are not read here.
		transport.context.unregisterReceiver(this);
	}
}
