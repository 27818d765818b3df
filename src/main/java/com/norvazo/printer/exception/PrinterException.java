package com.norvazo.printer.exception;

/**
 * Error raised by the printer classes, carrying a UnifiedPOS result code (106 illegal, 108 offline,
 * 109 no such file, 111 failure, 112 timeout, 114 extended) and, for 114, the extended code
 * (201 cover open, 203 paper empty, 206 too big, 207 bad format).
 */
public class PrinterException extends RuntimeException {

	private final int code;
	private final int extendedCode;

	public PrinterException(int code) {
		// Extended code 0 and no message.
		this(code, 0, null);
	}

	public PrinterException(int code, String message) {
		this(code, 0, message);
	}

	public PrinterException(int code, int extendedCode, String message) {
		super(message);
		this.code = code;
		this.extendedCode = extendedCode;
	}

	/**
	 * The byte is widened with its sign, so details of 0x80 and above are stored negative: (byte)
	 * 0xC9 becomes -55.
	 */
	public PrinterException(int code, byte detail) {
		this(code, detail, null);
	}

	public int getCode() {
		return code;
	}

	public int getExtendedCode() {
		return extendedCode;
	}
}
