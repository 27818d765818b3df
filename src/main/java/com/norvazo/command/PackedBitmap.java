package com.norvazo.command;

import com.norvazo.printer.exception.PrinterException;

/** The extended models' packed image (print mode 8): 4-bit GrayBMP graphics. */
public final class PackedBitmap {

	// GS ( L fn 81 "CLR": delete all download graphics
	private static final byte[] CLEAR_DOWNLOAD = { 0x1D, 0x28, 0x4C, 0x05, 0x00, 0x30, 0x51, 0x43, 0x4C, 0x52 };
	// GS ( L fn 85: print download graphics "00" at scale 1 x 1
	private static final byte[] PRINT_DOWNLOAD = { 0x1D, 0x28, 0x4C, 0x06, 0x00, 0x30, 0x55, 0x30, 0x30, 0x01, 0x01 };

	private final byte[] data;
	private final int lineBytes;
	private final int rows;

	// data: 1-bit rows of lineBytes bytes (BitmapConverter.getData()); the flag (!halfToning)
	// changes nothing here, as the pixels are already 1-bit
	public PackedBitmap(byte[] data, int lineBytes, int rows, boolean flag) {
		// The array is kept, not copied, so changes made before build show in the output.
		this.data = data;
		this.lineBytes = lineBytes;
		this.rows = rows;
	}

	// registers the image as download graphics under key; rotate turns it 180 degrees
	public byte[] pack(int key, boolean rotate) throws PrinterException {
		return build(false, key, rotate);
	}

	// registers the image under number: true as NV graphics ('C'), false as download graphics ('S')
	public byte[] buildRegisterCommand(int number, boolean nv) throws PrinterException {
		// Registration never rotates.
		return build(nv, number, false);
	}

	// deletes the download graphics, registers the image as key "00" and prints it; the caller
	// sets the alignment, so alignment and baseWidth are not needed here
	public byte[] buildPrintCommand(boolean reverse, int alignment, int baseWidth) throws PrinterException {
		byte[] image = pack(0, reverse);
		ByteBuilder bb = new ByteBuilder();
		// The image must be registered before PRINT_DOWNLOAD refers to it, and the clear comes
		// first so that it cannot delete the new image.
		bb.append(CLEAR_DOWNLOAD);
		bb.append(image);
		bb.append(PRINT_DOWNLOAD);
		return bb.toByteArray();
	}

	// GS D 30 'C'|'S' '0' kc1 kc2 '4' '1', then GS ( z "GrayBMP   " with 4-bit pixels,
	// two a byte, high nibble left, 0xF black, rows top to bottom
	private byte[] build(boolean nv, int key, boolean rotate) {
		int w = this.lineBytes * 8;
		// Padding dots are packed too: lineBytes 28 gives w = 224 dots and 112 bytes a row.
		int rowBytes = (w + 1) / 2;
		byte[] pixels = new byte[rowBytes * this.rows];
		for (int y = 0; y < this.rows; y++) {
			for (int x = 0; x < w; x++) {
				// 180 degrees: the last dot of the last row comes first
				int sx = rotate ? w - 1 - x : x;
				// With rotate, output row 0 reads source row rows - 1.
				int sy = rotate ? this.rows - 1 - y : y;
				if ((this.data[sy * this.lineBytes + (sx >> 3)] & (0x80 >> (sx & 7))) != 0) {
					pixels[y * rowBytes + (x >> 1)] |= (byte) ((x & 1) == 0 ? 0xF0 : 0x0F);
				}
			}
		}
		ByteBuilder bb = new ByteBuilder();
		bb.append(new PrintModeCommand(nv, key).data);
		bb.append(new BitmapHeader(w, this.rows).data);
		bb.append(pixels);
		return bb.toByteArray();
	}
}
