package com.norvazo.command;

/**
 * An image ready to print or register: its size in dots, its rows and row length in bytes, its
 * alignment (-1 left, -2 centre, -3 right, or a margin in dots), and either the 1-bit converter
 * or, for the extended models' binary mode, the packed form.
 */
public final class BitmapJob {
	public int width;
	public int height;
	public int rows;
	public int lineBytes;
	public int alignment;
	public boolean binary;
	/**
	 * Plain holder: nothing here checks that the fields agree with each other or with binary.
	 */
	public BitmapConverter converter;
	public PackedBitmap packed;
}
