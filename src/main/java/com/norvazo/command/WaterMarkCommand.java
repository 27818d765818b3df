/*
 * Builds a watermark command into data from an on/off flag, a logo key code and three percentage
 * values, but only when every argument is in range; otherwise data stays null. The fields hold
 * defaults that the constructor overwrites before encoding.
 */
package com.norvazo.command;

public final class WaterMarkCommand {
	private byte headerPrefix[] = { 0x1d, 0x28, 0x7a };
	private byte waterMarkTag[] = { 0x57, 0x61, 0x74, 0x65, 0x72, 0x4d, 0x61,
			0x72, 0x6b, 0x20 };

	/**
	 * 15 counts the bytes after the length field: the flag, the two key digits, and three
	 * four-character percentages.
	 */
	private int commandLength = 15;
	private byte onOFF = 1;
	private byte logoKeyCode = (byte) 0x4c;
	private byte lineDots = (byte) 0x31;
	private byte[] percentage1 = { 0x30, 0x30, 0x30, 0x30 };
	private byte[] percentage2 = { 0x30, 0x30, 0x30, 0x30 };
	private byte[] percentage3 = { 0x30, 0x30, 0x30, 0x30 };

	public byte[] data = null;

	public WaterMarkCommand(int iOnOff, int iLogoKeyCode, int iPercentOne,
			int iPercentTwo, int iPercentThree) {
		ByteBuilder bb = null;
		byte[] srcBuffer = null;

		// The accepted ranges are iOnOff 0–1, iLogoKeyCode 1–20, and 0–65535 for each percentage,
		// which fits in four hex digits.
		if ((0 <= iOnOff && 1 >= iOnOff) && (0 < iLogoKeyCode && 20 >= iLogoKeyCode)) {

			if ((0 <= iPercentOne && 65535 >= iPercentOne)
					&& (0 <= iPercentTwo && 65535 >= iPercentTwo)
					&& (0 <= iPercentThree && 65535 >= iPercentThree)) {

				onOFF = (byte) iOnOff;

				// key code as two ASCII digits: tens, then ones
				logoKeyCode = (byte) (iLogoKeyCode % 100 / 10 + 0x30);
				// The key code is written as two ASCII digits, so 7 is sent as '0','7'.
				lineDots = (byte) (iLogoKeyCode % 10 + 0x30);

				// Each percentage becomes four uppercase hex characters and is appended last
				// character first: 100 gives 0064 and is sent as '4','6','0','0'.
				percentage1 = (String.format("%1$04X", iPercentOne)).getBytes();
				percentage2 = (String.format("%1$04X", iPercentTwo)).getBytes();
				percentage3 = (String.format("%1$04X", iPercentThree)).getBytes();

				bb = new ByteBuilder();
				bb.appendBytes(headerPrefix, 0, headerPrefix.length);
				bb.appendBytes(waterMarkTag, 0, waterMarkTag.length);
				bb.appendNumber(commandLength, 4);
				bb.appendNumber(onOFF, 1);
				bb.appendNumber(logoKeyCode, 1);
				bb.appendNumber(lineDots, 1);
				bb.appendBytes(percentage1, 3, 1);
				bb.appendBytes(percentage1, 2, 1);
				bb.appendBytes(percentage1, 1, 1);
				bb.appendBytes(percentage1, 0, 1);
				bb.appendBytes(percentage2, 3, 1);
				bb.appendBytes(percentage2, 2, 1);
				bb.appendBytes(percentage2, 1, 1);
				bb.appendBytes(percentage2, 0, 1);
				bb.appendBytes(percentage3, 3, 1);
				bb.appendBytes(percentage3, 2, 1);
				bb.appendBytes(percentage3, 1, 1);
				bb.appendBytes(percentage3, 0, 1);

				srcBuffer = bb.getBuffer();
				data = new byte[bb.getLength()];
				System.arraycopy(srcBuffer, 0, data, 0, bb.getLength());

			}
		}
	}
}
