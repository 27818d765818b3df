/*
 * Static builders that turn printer settings into ESC/POS byte sequences; each call returns a new
 * array for the caller to send. Numeric arguments go through checkRange, which throws
 * PrinterException code 7001 when a value is out of range. Several commands write their parameter
 * as decimal ASCII text rather than as a raw byte. Images pass through packImageColumns, which
 * slices a row-major bitmap into 24-row bands of column bytes, and buildRasterImage then wraps
 * each band with an image header and a feed.
 */
package com.norvazo.command;

import com.norvazo.printer.exception.PrinterException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lista de comandos da impressora.
 */
public final class EscPosCommands {

	/**
	 * A value of 0 is treated as 100. Any of 1–99 appends '1' and exactly 100 appends '0', so the
	 * percentage only picks between two forms; anything else, negatives included, throws 7001.
	 */
	public static byte[] cutPaper(int cutVal) throws PrinterException {
		String cutType = (new StringBuilder(new String(new byte[] { 0x1D, 'V' })))
				.toString();
		if (cutVal == 0) {
			cutVal = 100;
		}

		if ((cutVal > 0) && (cutVal < 100)) {
			cutType = (new StringBuilder(String.valueOf(cutType))).append('1')
					.toString();
		} else if (cutVal == 100) {
			cutType = (new StringBuilder(String.valueOf(cutType))).append('0')
					.toString();
		} else {
			throw new PrinterException(
					7001,
					"Cut value specified is incorrect\nValid values 1% to 100%");
		}

		return cutType.getBytes();
	}

	public static byte[] buildRasterImage(byte imageBytes[], int width,
			int height) throws PrinterException {
		List<byte[]> pieces = packImageColumns(imageBytes, width, height);

		// Each band adds a five-byte header and a three-byte feed, hence 8 extra bytes per band.
		int commandLength = 0;
		for (int i = 0; i < pieces.size(); i++) {
			byte[] d = (byte[]) pieces.get(i);
			commandLength += (8 + d.length);
		}

		byte[] commandArray = new byte[commandLength];
		int cmdIndex = 0;
		int n1 = 0;
		int n2 = 0;
		for (int i = 0; i < pieces.size(); i++) {
			byte[] d = (byte[]) pieces.get(i);
			// A band holds three bytes per column, so the column count is length/3, split into a
			// low and a high byte; 900 bytes give 300 columns, n1 = 44 and n2 = 1.
			n1 = (d.length / 3) % 256;
			n2 = (d.length / 3) / 256;
			byte image_header[] = { 0x1b, '*', 33, (byte) n1, (byte) n2 };
			byte linefeed[] = { 0x1b, 0x4a, 0x00 };
			for (int j = 0; j < image_header.length; j++)
				commandArray[cmdIndex++] = image_header[j];
			for (int j = 0; j < d.length; j++)
				commandArray[cmdIndex++] = d[j];
			for (int j = 0; j < linefeed.length; j++)
				commandArray[cmdIndex++] = linefeed[j];
		}

		return commandArray;
	}

	public static byte[] feedLines(int lineCount) throws PrinterException {
		checkRange(lineCount, 255, "Line feed value");
		byte[] command = { 0x1b, 'd', (byte) lineCount };
		return command;
	}

	public static byte[] feedDots(int dotNumber) {
		byte[] command = { 0x1b, 'J', (byte) dotNumber };
		return command;
	}

	public static byte[] selectFont(int fontType) throws PrinterException {
		// Taking the value modulo 48 lets both raw values 0–2 and the digits '0'–'2' (48–50) pass
		// the check.
		checkRange(fontType % 48, 2, "Font type face values");
		byte fontBaseType = 2;
		if (fontType == 0x00) {
			fontBaseType = 0;
		}

		byte[] setRefFont = { 0x1b, 'M', (byte) fontType, 0x1c, '(', 'A', 2, 0,
				48, fontBaseType };
		return setRefFont;
	}

	public static byte[] clearBold() {
		byte[] boldCmd = { 0x1b, 'G', 0 };
		return boldCmd;
	}

	public static byte[] clearUnderline() throws PrinterException {
		return setUnderline(0x00);
	}

	public static byte[] setUnderline(int nThick) throws PrinterException {
		// The thickness is sent as decimal text, once after ESC - and again after FS -, so 1
		// becomes the character '1' in both places.
		checkRange(nThick % 48, 2, "Underline thickness");
		String ulineCmd = (new StringBuilder(new String(new byte[] { 0x1b, '-' })))
				.append(nThick).toString();
		ulineCmd = (new StringBuilder(String.valueOf(ulineCmd))).append(
				new String(new byte[] { 0x1c, '-' })).append(nThick).toString();
		return ulineCmd.getBytes();
	}

	public static byte[] selectColorTwo() {
		byte[] cmd = { 29, '(', 'N', 2, 0, 48, 50 };
		return cmd;
	}

	public static byte[] selectColorOne() {
		byte[] cmd = { 29, '(', 'N', 2, 0, 48, 49 };
		return cmd;
	}

	public static byte[] clearInvert() {
		byte[] invertCmd = { 29, 'B', 0 };
		return invertCmd;
	}

	public static byte[] selectRotation(int value) {
		byte status[] = null;

		byte smClear[] = { 0x1b, '{' };
		byte scrnMode[] = { 0x1b, 'V' };

		// Only 1, 257, 258 and 259 are recognised, each as a different '0'/'1' pair after ESC {
		// and ESC V; any other value returns null.
		switch (value) {
		case 1:
			status = new String(new String(smClear) + "0" + new String(
					scrnMode) + "0").getBytes();
			break;
		case 257:
			status = new String(new String(smClear) + "0" + new String(
					scrnMode) + "1").getBytes();
			break;
		case 258:
			status = new String(new String(smClear) + "1" + new String(
					scrnMode) + "1").getBytes();
			break;
		case 259:
			status = new String(new String(smClear) + "1" + new String(
					scrnMode) + "0").getBytes();
			break;
		default:
			break;
		}
		return status;
	}

	public static byte[] setCharacterScale(int widthScale, int heightScale)
			throws PrinterException {

		// Scales arrive 1-based and are turned into 0-based values. 0 is left as 0, so 0 and 1
		// give the same result and the accepted inputs are 0–8.
		if (heightScale > 0) {
			heightScale--;
		}
		if (widthScale > 0) {
			widthScale--;
		}

		checkRange(widthScale, 7, "Horizontal Scale"); // verifying range
		checkRange(heightScale, 7, "Vertical Scale"); // verifying range

		// The width goes in the high nibble and the height in the low nibble: width 2 and height 3
		// become 1<<4 | 2 = 0x12.
		Integer intScaleVal = new Integer(widthScale << 4);
		byte byte1 = intScaleVal.byteValue();
		intScaleVal = new Integer(heightScale);
		byte byte2 = intScaleVal.byteValue();
		intScaleVal = new Integer(byte1 | byte2);
		byte scalevalue = 0;
		scalevalue = intScaleVal.byteValue();
		String scaleCmd = null;
		if (scalevalue >= 0 && scalevalue <= 255) {
			scaleCmd = new String(new byte[] { 29, '!', scalevalue });
		} else {
			throw new PrinterException(7001,
					"Invalid scale value assigned");
		}
		return scaleCmd.getBytes();
	}

	public static byte[] alignLeft() {
		return setAlignment(0);
	}

	public static byte[] alignRight() {
		return setAlignment(2);
	}

	public static byte[] alignCenter() {
		return setAlignment(1);
	}

	public static byte[] setRightSpacing(int spaceVal) throws PrinterException {
		checkRange(spaceVal, 255, "Right Spacing"); // verifying range
		byte[] spacingCmd = { 0x1B, 0x20, (byte) spaceVal };
		return spacingCmd;
	}

	public static byte[] printNvBitmap(int nvbitmapVal, int printGrabMode) {
		byte[] print_nv = null;
		// Mode 1 uses FS p with the key as a raw byte. Any other mode uses GS ( L with the key
		// written as two decimal digits, so 7 is sent as '0','7'.
		if (printGrabMode == 1) {
			byte[] nvBitmapCmd = { 0x1C, 'p', (byte) nvbitmapVal, 0 };
			print_nv = nvBitmapCmd;
		} else {
			byte[] keyCd = null;
			try {
				keyCd = String.format("%02d", new Integer(nvbitmapVal))
						.getBytes("US-ASCII");
			} catch (UnsupportedEncodingException e) {
			}
			byte[] nvCmdmulti = { 29, '(', 'L', 6, 0, 48, 69, keyCd[0],
					keyCd[1], 1, 1 };
			print_nv = nvCmdmulti;
		}
		return print_nv;
	}

	public static byte[] clearUpsideDown() {
		byte[] upsideDownCmd = { 0x1B, 0x7B, 0 };
		return upsideDownCmd;
	}

	public static byte[] enableAutoStatusBack() {
		byte ASBCmd[] = { 0x1D, 'a', 0x0F };
		return ASBCmd;
	}

	public static byte[] setLeftMargin(int nLw) {
		// The margin is split into a low and a high byte; 300 gives 44 and 1.
		Byte bVal = new Byte((byte) (nLw % 256));
		byte nLwLow = bVal.byteValue();
		bVal = new Byte((byte) (nLw / 256));
		byte nLwHigh = bVal.byteValue();
		byte lmCmd[] = { 0x1D, 'L', nLwLow, nLwHigh };
		return (lmCmd);
	}

	private static List<byte[]> packImageColumns(byte[] bitmapData, int pixelsWide,
			int pixelsHigh) throws PrinterException {
		// Source rows are padded to a multiple of 32 pixels, so a 100-pixel-wide bitmap has
		// roundUp(100, 32)/8 = 16 bytes per row.
		int bytesWide = roundUp(pixelsWide, 32) / 8;

		int linesPerPacket = 24;
		int maxColumns = 1023;

		int lineByte = 0x80;
		int workingWidth = 0;

		List<byte[]> imageData = new ArrayList<byte[]>();
		try {
			// Each band buffer holds at most 1023 columns. Columns beyond that are still walked,
			// but the index check below drops them.
			if (pixelsWide > maxColumns)
				workingWidth = maxColumns;
			else
				workingWidth = pixelsWide;

			int columns = workingWidth * 3;

			for (int block = 0; block < pixelsHigh; block += linesPerPacket) {
				byte[] data = new byte[columns];
				for (int col = 0; col < pixelsWide; col++) {
					int directio = block;
					// lineByte masks this column's bit inside its source byte. It restarts at 0x80
					// every 8 columns and is halved after each column.
					if (col % 8 == 0)
						lineByte = 0x80;
					// The three bytes of a column cover the band's 24 rows, 8 rows each, with the
					// topmost row in the most significant bit.
					for (int row = 0; row < 3; row++) {
						int datByte = 0;
						for (int pixelBit = 7; pixelBit >= 0; --pixelBit) {
							int bit = 0;
							int bitmapIdx = directio * bytesWide + col / 8;
							// Rows past the image height or the end of the array read as 0, which
							// pads the last band with zero bits.
							if (directio >= pixelsHigh
									|| bitmapIdx >= bitmapData.length) {
								bit = 0;
							} else {
								bit = (((bitmapData[directio * bytesWide + col
										/ 8]) & 0xFF) & lineByte) == 0 ? 0 : 1;
							}
							datByte += (bit << pixelBit);
							++directio;
						}
						if ((col * 3 + row) < columns)
							data[col * 3 + row] = (byte) datByte;
					}
					lineByte /= 2;
				}
				imageData.add(data);
			}
		} catch (Exception e) {
			throw new PrinterException(106);
		}
		return imageData;
	}

	private static int roundUp(int x, int n) {
		// Rounds x up to the next multiple of n, so roundUp(100, 32) = 128; exact multiples come
		// back unchanged.
		if ((x % n) == 0) {
			return x;
		} else {
			return (x + n - (x % n));
		}
	}

	private static byte[] setAlignment(int align) {
		byte[] leftAlign = { 0x1b, 'a' };
		// The alignment is appended as decimal text, so 1 is sent as the character '1'.
		String alignCmd = (new StringBuilder(new String(leftAlign)))
				.append(align).toString();
		return alignCmd.getBytes();
	}

	private static void checkRange(int number, int max, String parameter)
			throws PrinterException {

		if ((number < 0) || (number > max)) {
			throw new PrinterException(7001,
					(new StringBuilder(String.valueOf(parameter))).append(
							" value specified is incorrect\nValid values 0<=n<=")
							.append(max).toString());
		}
	}
}
