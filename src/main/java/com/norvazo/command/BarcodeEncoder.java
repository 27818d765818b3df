package com.norvazo.command;

import com.norvazo.printer.base.Transport;
import com.norvazo.printer.exception.PrinterException;
import java.nio.charset.StandardCharsets;

/**
 * Builds the ESC/POS commands that print barcodes, GS1 DataBar stacked, QR and PDF417 symbols.
 */
public final class BarcodeEncoder {

	// QR byte-mode capacity at error correction level M, versions 1 to 40
	private static final int[] QR_CAPACITY_M = { 14, 26, 42, 62, 84, 106, 122, 152, 180, 213,
			251, 287, 331, 362, 412, 450, 504, 560, 624, 666, 711, 779, 857, 911, 997, 1059,
			1125, 1190, 1264, 1370, 1452, 1538, 1628, 1722, 1809, 1911, 1989, 2099, 2213, 2331 };

	private static final String CODE93 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ -.$/+%";
	private static final int HRI_HEIGHT = 24;

	// sizes in dots of the last symbol, quiet zones not counted
	private int width = 0;
	/**
	 * Each getter reports the last method that set its field. encodeSized and prepareSymbol leave
	 * rowHeight alone, and encode and encodeSized leave symbolHeight, so a value can belong to an
	 * earlier symbol.
	 */
	private int symbolHeight = 0;
	private int rowHeight = 0;

	public BarcodeEncoder(Transport transport, boolean compress) {
		// the commands depend on neither the port nor compression
	}

	// GS h, GS w, GS H, GS f, then GS k m n data
	public byte[] encode(String data, int symbology, int height, int width, int hriPosition,
			int font) throws PrinterException {
		// The symbology is checked first, so an unsupported one reports that error even when
		// height or width are also out of range.
		int m = linearCode(symbology);
		if (height < 1 || height > 255) {
			throw new PrinterException(106, "Barcode Height is Invalid");
		}
		if (width < 2 || width > 6) {
			throw new PrinterException(106, "Barcode Width is Invalid");
		}
		// Characters outside US-ASCII become '?', so the length check counts the bytes sent, while
		// linearModules still sizes from the string.
		byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
		// n is one byte
		if (bytes.length > 255) {
			throw new PrinterException(106, "Barcode data is too long");
		}
		int modules = linearModules(data, symbology);
		// Width in dots without quiet zones: symbology 101 (95 modules) at module width 3 gives
		// 285 dots.
		this.width = modules * width;
		// Human-readable text adds 24 dots whenever hriPosition is nonzero: height 60 with text
		// gives 84.
		this.rowHeight = height + (hriPosition != 0 ? HRI_HEIGHT : 0);

		ByteBuilder bb = new ByteBuilder();
		// height and width fit a byte after the checks above; hriPosition and font are not
		// checked, so only their low 8 bits are sent.
		bb.append(new byte[] { 0x1d, 'h', (byte) height, 0x1d, 'w', (byte) width,
				0x1d, 'H', (byte) hriPosition, 0x1d, 'f', (byte) font,
				0x1d, 'k', (byte) m, (byte) bytes.length });
		bb.append(bytes);
		return bb.toByteArray();
	}

	// GS1 DataBar stacked (133), stacked omnidirectional (137), expanded stacked (134)
	public byte[] encodeSized(String data, int symbology, int widthDots, int heightDots)
			throws PrinterException {
		int m;
		int modules;
		switch (symbology) {
		case 133:
		case 137:
			m = symbology == 133 ? 72 : 73;
			modules = 50;
			break;
		case 134:
			m = 76;
			modules = expandedModules(data, widthDots, heightDots);
			break;
		default:
			throw new PrinterException(106, "Symbology not supported");
		}
		if (widthDots < 1 || widthDots > 255) {
			throw new PrinterException(106, "Barcode Width is Invalid");
		}
		if (heightDots < 0 || heightDots > 65535) {
			throw new PrinterException(106, "Barcode Height is Invalid");
		}
		// Only 134 sizes from the data; 133 and 137 count a fixed 50 modules, so 2 dots a module
		// gives 100 dots.
		this.width = modules * widthDots;

		ByteBuilder bb = new ByteBuilder();
		bb.append(new byte[] { 0x1d, 0x28, 0x6b, 3, 0, 0x33, 0x43, (byte) widthDots });
		if (symbology == 134) {
			// Height goes low byte first: 300 dots are sent as 44, 1. Only 134 takes this command.
			bb.append(new byte[] { 0x1d, 0x28, 0x6b, 4, 0, 0x33, 0x47,
					(byte) (heightDots % 256), (byte) (heightDots / 256) });
		}
		byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
		// The count covers the 4 bytes 0x33 0x50 0x30 m plus the data: 10 data bytes give p = 14,
		// sent as 14, 0.
		int p = bytes.length + 4;
		bb.append(new byte[] { 0x1d, 0x28, 0x6b, (byte) (p % 256), (byte) (p / 256),
				0x33, 0x50, 0x30, (byte) m });
		bb.append(bytes);
		bb.append(new byte[] { 0x1d, 0x28, 0x6b, 3, 0, 0x33, 0x51, 0x30 });
		return bb.toByteArray();
	}

	// QR code: model 2, module size, error correction 0..3 (L, M, Q, H), store, print
	public static byte[] encodeQr(byte[] data, int length, int moduleSize, int ecLevel)
			throws PrinterException {
		if (moduleSize < 1 || moduleSize > 16) {
			throw new PrinterException(106, "Barcode Width is Invalid");
		}
		if (ecLevel < 0 || ecLevel > 3) {
			throw new PrinterException(106, "Error correction level is Invalid");
		}
		ByteBuilder bb = new ByteBuilder();
		// Model 2, then module size, then the level as ASCII '0' to '3' (48 + ecLevel).
		bb.append(new byte[] { 0x1d, 0x28, 0x6b, 4, 0, 0x31, 0x41, 0x32, 0,
				0x1d, 0x28, 0x6b, 3, 0, 0x31, 0x43, (byte) moduleSize,
				0x1d, 0x28, 0x6b, 3, 0, 0x31, 0x45, (byte) (48 + ecLevel) });
		// Only the first length bytes of data are sent. length must not exceed data.length, and
		// above 65532 the count no longer fits pL pH.
		store(bb, 0x31, data, length);
		bb.append(new byte[] { 0x1d, 0x28, 0x6b, 3, 0, 0x31, 0x51, 0x30 });
		return bb.toByteArray();
	}

	// PDF417: columns, rows, module width, row height, error correction, store, print
	public static byte[] encodePdf417(byte[] data, int length, int columns, int rows,
			int moduleWidth, int rowHeight, int ecc) throws PrinterException {
		// rows is 0 or 3 to 90; 1 and 2 are rejected.
		if (columns < 0 || columns > 30 || rows < 0 || rows > 90 || (rows > 0 && rows < 3)) {
			throw new PrinterException(106, "Columns or rows are Invalid");
		}
		if (moduleWidth < 2 || moduleWidth > 8) {
			throw new PrinterException(106, "Barcode Width is Invalid");
		}
		if (rowHeight < 2 || rowHeight > 8) {
			throw new PrinterException(106, "Barcode Height is Invalid");
		}
		if (ecc < 0 || ecc > 8) {
			throw new PrinterException(106, "Error correction level is Invalid");
		}
		ByteBuilder bb = new ByteBuilder();
		bb.append(new byte[] { 0x1d, 0x28, 0x6b, 3, 0, 0x30, 0x41, (byte) columns,
				0x1d, 0x28, 0x6b, 3, 0, 0x30, 0x42, (byte) rows,
				0x1d, 0x28, 0x6b, 3, 0, 0x30, 0x43, (byte) moduleWidth,
				0x1d, 0x28, 0x6b, 3, 0, 0x30, 0x44, (byte) rowHeight,
				0x1d, 0x28, 0x6b, 4, 0, 0x30, 0x45, 0x30, (byte) (48 + ecc) });
		store(bb, 0x30, data, length);
		bb.append(new byte[] { 0x1d, 0x28, 0x6b, 3, 0, 0x30, 0x51, 0x30 });
		return bb.toByteArray();
	}

	public int getWidth() {
		return this.width;
	}

	// QR size: the smallest version whose byte capacity at level M holds length bytes
	public void prepareSymbol(byte[] data, int length, int scale) {
		int version = 1;
		// The search stops at version 40, so data over 2331 bytes is still sized as version 40.
		// Length 29 passes 14 and 26 and stops at 42: version 3, 29 modules, 116 dots square at
		// scale 4.
		while (version < QR_CAPACITY_M.length && QR_CAPACITY_M[version - 1] < length) {
			version++;
		}
		int modules = 17 + 4 * version;
		this.width = modules * scale;
		this.symbolHeight = modules * scale;
	}

	public int getSymbolHeight() {
		return this.symbolHeight;
	}

	public int getRowHeight() {
		return this.rowHeight;
	}

	// GS k format 2 code m of a UnifiedPOS symbology
	private static int linearCode(int symbology) throws PrinterException {
		switch (symbology) {
		case 101: return 65;
		case 102: return 66;
		case 104: return 67;
		case 103: return 68;
		case 108: return 69;
		case 106: return 70;
		case 107: return 71;
		case 109: return 72;
		case 110: return 73;
		case 120: return 74;
		case 131: return 75;
		case 135: return 76;
		case 136: return 77;
		case 132: return 78;
		default:
			throw new PrinterException(106, "Symbology not supported");
		}
	}

	// width in modules of the symbol of the data
	private static int linearModules(String data, int symbology) {
		int len = data.length();
		switch (symbology) {
		case 101:
		case 104:
			return 95;
		case 102:
			return 51;
		case 103:
			return 67;
		// Eight digits give 9 * 8 + 9 = 81 modules.
		case 106:
			// start 4, 9 a digit, stop 5 (wide = 3 modules)
			return 9 * len + 9;
		case 108:
			return code39Modules(data);
		case 107:
			return codabarModules(data);
		case 109: {
			// characters outside the basic set take two symbols (full ASCII)
			int symbols = 0;
			for (int i = 0; i < len; i++) {
				// "AB-1" counts 4 symbols, so the symbol is 9 * 8 + 1 = 73 modules.
				symbols += CODE93.indexOf(data.charAt(i)) >= 0 ? 1 : 2;
			}
			// start, two check characters, stop, termination bar
			return 9 * (symbols + 4) + 1;
		}
		case 110:
			return code128Modules(data);
		case 120:
			return gs1128Modules(data);
		case 131:
		case 135:
			return 96;
		case 136:
			return 79;
		default:
			// Of the symbologies linearCode accepts, only 132 lands here; maxWidth 0 means no row
			// limit.
			return expandedModules(data, 1, 0);
		}
	}

	// '*' start/stop optional; 15 modules a character (wide = 3) plus a 1-module gap
	private static int code39Modules(String data) {
		String body = data;
		// Asterisks are stripped only when both ends carry one, because the + 2 below always adds
		// start and stop: "*AB*" and "AB" both give 63 modules.
		if (body.length() >= 2 && body.charAt(0) == '*' && body.charAt(body.length() - 1) == '*') {
			body = body.substring(1, body.length() - 1);
		}
		return 16 * (body.length() + 2) - 1;
	}

	// start and stop A-D included in the data
	private static int codabarModules(String data) {
		int len = data.length();
		// There are len - 1 one-module gaps. Digits, '-' and '$' take 11 modules and every other
		// character takes 13, so "A12B" gives 3 + 48 = 51.
		int modules = len - 1;
		for (int i = 0; i < len; i++) {
			modules += "0123456789-$".indexOf(data.charAt(i)) >= 0 ? 11 : 13;
		}
		return modules;
	}

	// data begins {A {B or {C; "{x" is a code set change, shift, FNC or '{'
	private static int code128Modules(String data) {
		int len = data.length();
		// Index 0 is taken as '{' and index 1 as the start set, so the loop starts at 2. Data
		// shorter than 2 starts in set B.
		char set = len > 1 ? data.charAt(1) : 'B';
		// symbols starts at 1 for the start character. "{B0001234" has 7 data characters, 8
		// symbols, and 11 * 9 + 13 = 112 modules.
		int symbols = 1;
		for (int i = 2; i < len; i++) {
			char c = data.charAt(i);
			// A trailing '{' with nothing after it counts as one ordinary character.
			if (c == '{' && i + 1 < len) {
				char f = data.charAt(++i);
				if ("ABC".indexOf(f) >= 0) {
					set = f;
				}
			} else if (set == 'C') {
				// In set C one symbol holds two characters; an odd last digit still counts as one
				// symbol.
				i++;
			}
			symbols++;
		}
		// start and data, check character, 13-module stop
		return 11 * (symbols + 1) + 13;
	}

	// AIs in parentheses (not encoded); digits counted two a symbol
	private static int gs1128Modules(String data) {
		int digitCount = 0;
		int others = 0;
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (isDigit(c)) {
				// "(01)12345678901231" has 16 digits and nothing else counted: 11 * (3 + 8) + 13 =
				// 134 modules.
				digitCount++;
			} else if (c != '(' && c != ')') {
				others++;
			}
		}
		// start, FNC1, data, check character, stop
		return 11 * (3 + (digitCount + 1) / 2 + others) + 13;
	}

	// GS1 DataBar Expanded: about 3.5 bits a digit, 6 bits other characters, 12 bits a symbol
	// character of 17 modules, a 15-module finder for each pair; rows limited to maxWidth dots
	private static int expandedModules(String data, int module, int maxWidth) {
		// Counts in half-bits to stay in integers: 8 to start, 7 a digit, 12 otherwise. 24
		// half-bits fill one 12-bit symbol character.
		int halfBits = 8;
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (c != '(' && c != ')') {
				halfBits += isDigit(c) ? 7 : 12;
			}
		}
		// Rounded up, plus one character. "(01)12345678901231" gives 8 + 16 * 7 = 120 half-bits, 5
		// + 1 = 6 characters, 3 pairs, and 2 + 102 + 45 = 149 modules.
		int chars = (halfBits + 23) / 24 + 1;
		int pairs = (chars + 1) / 2;
		if (maxWidth > 0 && module > 0) {
			// A pair with its finder is 2 * 17 + 15 = 49 modules, and 2 go to the guards, with at
			// least one pair a row. maxWidth 300 at module 2 allows 3 pairs; longer data returns
			// that widest row.
			int perRow = Math.max(1, (maxWidth / module - 2) / 49);
			if (pairs > perRow) {
				return 2 + 49 * perRow;
			}
		}
		return 2 + 17 * chars + 15 * pairs;
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	// GS ( k pL pH cn 50 30 data
	private static void store(ByteBuilder bb, int cn, byte[] data, int length) {
		// p counts cn, 0x50 and 0x30 plus the data: length 100 gives p = 103, sent as 103, 0.
		int p = length + 3;
		bb.append(new byte[] { 0x1d, 0x28, 0x6b, (byte) (p % 256), (byte) (p / 256),
				(byte) cn, 0x50, 0x30 });
		bb.append(data, 0, length);
	}
}
