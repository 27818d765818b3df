package com.norvazo.printer.base;

/**
 * Data to send, with the size of the pieces it is sent in.
 */
public final class CommandBlock {

	private final byte[] data;
	private final int blockSize;

	public CommandBlock(byte[] data, int blockSize) {
		// The array is kept as given, not copied.
		this.data = data;
		this.blockSize = blockSize;
	}

	public byte[] getData() {
		return data;
	}

	public int getBlockSize() {
		return blockSize;
	}
}
