/*
 * Builds a fixed-layout header as a byte array: a three-byte prefix, a ten-byte tag, then size,
 * layout and dimension fields written through ByteBuilder. The result is exposed in data once the
 * constructor returns.
 */
package com.norvazo.command;

final class BitmapHeader {

	private byte headerPrefix[] = { 0x1d, 0x28, 0x7a };
	private byte fileTag[] = { 0x47, 0x72, 0x61, 0x79, 0x42, 0x4d, 0x50, 0x20,
			0x20, 0x20 };

	private int fileSize = 0;
	private int infoHeaderSize = 0x28;
	private int planeCount = 0x0004;
	private byte bitsPerPixel = 0x01;
	private byte compression = 0x01;
	private int width = 0;
	private int height = 0;

	public byte[] data = null;

	public BitmapHeader(int pixelWidth, int pixelHeight) {
		ByteBuilder bb = null;
		byte sourceBuf[] = null;

		// The size is (width+1)/2 bytes per row times the height, plus 14; for 100×50 that is
		// 50*50+14 = 2514.
		fileSize = ((pixelWidth + 1) / 2 * pixelHeight) + 14;
		width = pixelWidth;
		height = pixelHeight;

		bb = new ByteBuilder();

		bb.appendBytes(headerPrefix, 0, headerPrefix.length);
		bb.appendBytes(fileTag, 0, fileTag.length);
		bb.appendNumber(fileSize, 4);
		bb.appendNumber(infoHeaderSize, 2);
		bb.appendNumber(planeCount, 2);
		bb.appendNumber(bitsPerPixel, 1);
		bb.appendNumber(compression, 1);
		bb.appendNumber(width, 4);
		bb.appendNumber(height, 4);

		sourceBuf = bb.getBuffer();
		data = new byte[bb.getLength()];
		System.arraycopy(sourceBuf, 0, data, 0, bb.getLength());
	}
}
