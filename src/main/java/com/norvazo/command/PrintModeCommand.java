/*
 * Builds a command into data: a three-byte header, then 'C' or 'S' chosen by modeFlag, then '0',
 * then the last two decimal digits of nWrap as ASCII, then '4' and '1'.
 */
package com.norvazo.command;

final class PrintModeCommand {
	private byte defaultHeader[] = { 0x1D, 0x44, 0x30 };

	private byte defaultModeFlag = (byte) 0x43; // 'C' or 'S'
	private byte defaultInitChar = 0x30; // '0'
	private byte defaultloChar = 0x30; // '0'
	private byte defaulthiChar = 0x31; // '1'
	private byte defaultsType = 0x34; // '4'
	private byte defaultFix = 0x31; // '1'

	public byte[] data = null;

	public PrintModeCommand(boolean modeFlag, int nWrap) {

		// Only nWrap % 100 is used, so 137 gives the characters '3' and '7'.
		byte tensDigit = (byte) (nWrap % 100 / 10 + 48);
		byte onesDigit = (byte) (nWrap % 10 + 48);

		byte hiOrder = (byte) tensDigit;
		byte loOrder = (byte) onesDigit;

		byte[] srcBuffer;
		ByteBuilder bb = null;

		defaultModeFlag = (byte) 0x43;
		defaultInitChar = 0x30;
		defaultloChar = 0x30;
		defaulthiChar = 0x31;
		defaultsType = 0x34;
		defaultFix = 0x31;

		if (modeFlag == true) {
			defaultModeFlag = (byte) 0x43; // 'C'
		} else {
			defaultModeFlag = (byte) 0x53; // 'S'
		}

		// For a non-negative nWrap the digits always fall in '0'–'9', so these fallbacks can only
		// trigger for a negative nWrap.
		if (hiOrder < 32 || hiOrder > 126) {
			hiOrder = 0x30; // not printable ASCII, fall back to '0'
		}

		if (loOrder < 32 || loOrder > 126) {
			loOrder = 0x30; // not printable ASCII, fall back to '0'
		}

		defaultInitChar = 0x30;
		// tens digit is sent first, then the ones digit
		defaultloChar = hiOrder;
		defaulthiChar = loOrder;
		defaultsType = 0x34;
		defaultFix = 0x31;

		bb = new ByteBuilder();
		bb.appendBytes(defaultHeader, 0, defaultHeader.length);
		bb.appendNumber(defaultModeFlag, 1);
		bb.appendNumber(defaultInitChar, 1);
		bb.appendNumber(defaultloChar, 1);
		bb.appendNumber(defaulthiChar, 1);
		bb.appendNumber(defaultsType, 1);
		bb.appendNumber(defaultFix, 1);

		// Only the first getLength() bytes are copied, so data has exactly the built length.
		srcBuffer = bb.getBuffer();
		data = new byte[bb.getLength()];
		System.arraycopy(srcBuffer, 0, data, 0, bb.getLength());
	}
}
