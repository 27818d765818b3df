package com.norvazo.command;

import java.util.Vector;

/**
 * Output of PageRenderer: the pieces written, kept apart so that a piece can be patched later.
 */
final class CommandBuffer {

	public Vector<byte[]> chunks = new Vector<byte[]>();
	public int count = 0;

	public void write(byte[] data) {
		if (data == null) {
			return;
		}
		// Kept by reference: changing a written array later changes what toByteArray returns.
		chunks.add(data);
		count += data.length;
	}

	public void write(String text) {
		// Uses the platform default charset.
		write(text.getBytes());
	}

	public void write(int b) {
		write(new byte[] { (byte) b });
	}

	public byte[] toByteArray() {
		ByteBuilder bb = new ByteBuilder();
		for (byte[] chunk : chunks) {
			bb.append(chunk);
		}
		return bb.toByteArray();
	}
}
