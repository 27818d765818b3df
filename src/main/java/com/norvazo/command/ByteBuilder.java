/*
 * Growable byte buffer: bytes are copied in and size counts the valid ones, which toByteArray and
 * getBytes copy out.
 */
package com.norvazo.command;

import java.util.Arrays;

/**
 * Growable byte buffer.
 */
public final class ByteBuilder {

	private byte[] buffer = new byte[64];
	public int size = 0;

	public void append(byte b) {
		ensure(1);
		buffer[size++] = b;
	}

	public void append(byte[] data) {
		append(data, 0, data.length);
	}

	public void append(byte[] data, int length) {
		append(data, 0, length);
	}

	public void append(byte[] data, int offset, int length) {
		ensure(length);
		System.arraycopy(data, offset, buffer, size, length);
		size += length;
	}

	public void appendBytes(byte[] data, int offset, int length) {
		append(data, offset, length);
	}

	// Appends the value little-endian in the given number of bytes.
	public void appendNumber(int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			append((byte) (value >> (8 * i)));
		}
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(buffer, size);
	}

	public byte[] getBytes() {
		return toByteArray();
	}

	/**
	 * The internal array, valid only up to size and replaced when it grows.
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	public int getLength() {
		return size;
	}

	/**
	 * Grows to double the length, or to the exact need if larger.
	 */
	private void ensure(int more) {
		if (size + more > buffer.length) {
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + more));
		}
	}
}
