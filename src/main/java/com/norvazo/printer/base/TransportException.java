package com.norvazo.printer.base;

/**
 * Error of a port: a message, or one of the port codes (1002 busy, 1009 I/O failed, 1010 timeout,
 * 108 offline, 201 cover open, 203 paper empty).
 */
public class TransportException extends Exception {

	private final int code;

	public TransportException(String message) {
		super(message);
		// A message-only error carries code 0, which is none of the port codes.
		this.code = 0;
	}

	public TransportException(int code) {
		super("Port error " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
