package com.norvazo.command;

import com.norvazo.printer.base.Transport;

/**
 * State shared by the printer classes: the open port and its type, the recognised model and its
 * image settings.
 */
public abstract class PrinterBase {

	protected Transport transport = null;
	protected int portType = 0;
	protected int modelCode = 0;
	protected int byteAlign = 0;
	protected int printDensity = 0;

	// Parses a comma list such as "0,1,2".
	public static int[] parseIntList(String list) {
		String[] items = list.split(",");
		int[] values = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			// Items are trimmed. An empty item, as in "1,,2" or "", throws NumberFormatException,
			// while trailing commas are dropped by split.
			values[i] = Integer.parseInt(items[i].trim());
		}
		return values;
	}

	protected static void sleepMs(long millis) {
		try {
			// An interrupt ends the sleep early and is swallowed; the thread's interrupt flag
			// stays cleared.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
