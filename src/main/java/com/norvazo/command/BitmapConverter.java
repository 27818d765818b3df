package com.norvazo.command;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.norvazo.printer.exception.PrinterException;
import java.util.ArrayList;
import java.util.List;

/** Turns an image into 1-bit printer data (rows, columns and 24-dot strips). */
public final class BitmapConverter {

	private final int width;
	private final int height;
	private final int lineBytes;
	private final byte[] data;

	public BitmapConverter(String filePath, int width, boolean halfToning, boolean binary) {
		this(BitmapFactory.decodeFile(filePath), width, halfToning, binary);
	}

	public BitmapConverter(byte[] encodedImage, int width, boolean halfToning, boolean binary) {
		this(BitmapFactory.decodeByteArray(encodedImage, 0, encodedImage.length), width, halfToning, binary);
	}

	// binary (the extended models' mode) keeps the same 1-bit layout: PackedBitmap packs it later
	public BitmapConverter(Bitmap bm, int width, boolean halfToning, boolean binary) {
		if (bm == null) {
			throw new IllegalArgumentException("The image can not be decoded.");
		}
		// a negative width keeps the natural size, otherwise scale keeping the aspect ratio
		if (width >= 0 && width != bm.getWidth()) {
			// Height keeps the ratio, rounded, and is at least 1: 400 x 300 scaled to width 200
			// gives 150 rows.
			int h = Math.max(1, (int) Math.round((double) bm.getHeight() * width / bm.getWidth()));
			bm = Bitmap.createScaledBitmap(bm, width, h, true);
		}
		this.width = bm.getWidth();
		this.height = bm.getHeight();
		// Rows are padded to 32 dots: width 200 gives 28 bytes (224 dots), and the padding bits
		// stay 0, which is white.
		this.lineBytes = (this.width + 31) / 32 * 4;
		this.data = new byte[this.lineBytes * this.height];

		int[] pixels = new int[this.width * this.height];
		bm.getPixels(pixels, 0, this.width, 0, 0, this.width, this.height);
		// luminance over a white background, so transparent pixels are white
		int[] lum = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int a = p >>> 24;
			// The weights sum to 1000, so l stays within 0 to 255.
			int l = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
			// Alpha 0 gives 255 (white); alpha 255 leaves l unchanged.
			lum[i] = (l * a + 255 * (255 - a)) / 255;
		}

		for (int y = 0; y < this.height; y++) {
			for (int x = 0; x < this.width; x++) {
				int i = y * this.width + x;
				// Diffused error has already been added, so lum may lie outside 0 to 255 when
				// compared.
				boolean black = lum[i] < 128;
				if (black) {
					this.data[y * this.lineBytes + (x >> 3)] |= (byte) (0x80 >> (x & 7));
				}
				if (halfToning) {
					// Floyd-Steinberg error diffusion
					int err = lum[i] - (black ? 0 : 255);
					if (x + 1 < this.width) {
						lum[i + 1] += err * 7 / 16;
					}
					if (y + 1 < this.height) {
						if (x > 0) {
							lum[i + this.width - 1] += err * 3 / 16;
						}
						lum[i + this.width] += err * 5 / 16;
						if (x + 1 < this.width) {
							lum[i + this.width + 1] += err / 16;
						}
					}
				}
			}
		}
	}

	// rows of lineBytes bytes (padded to 32 dots), MSB leftmost, 1 = black
	public byte[] getData() {
		return this.data;
	}

	public int getLineBytes() {
		return this.lineBytes;
	}

	public int getRows() {
		return this.height;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	// FS q data: (w+7)/8*8 columns of (h+7)/8 bytes each, top to bottom, MSB on top
	public byte[] getBitImageData() {
		// Width 200 and height 150 give 25 * 8 = 200 columns of 19 bytes.
		return columns((this.width + 7) / 8, (this.height + 7) / 8, 0);
	}

	// GS * x y data: x = (w+7)/8, y = (h+31)/32*4; x*8 columns of y bytes, MSB on top
	public byte[] toRaster() throws PrinterException {
		int x = (this.width + 7) / 8;
		int y = (this.height + 31) / 32 * 4;
		// x and y are single bytes, so the image is at most 2040 dots wide and, y being a multiple
		// of 4, 2016 dots high. Height 150 gives y = 20.
		if (x > 255 || y > 255) {
			throw new PrinterException(106, "Bitmap size is too big.");
		}
		return columns(x, y, 0);
	}

	// GS * n 3 data, one strip per 24 dots of height: n = (w+7)/8, n*8 columns of 3 bytes
	public List<byte[]> toStrips() throws PrinterException {
		int n = (this.width + 7) / 8;
		if (n > 255) {
			throw new PrinterException(106, "Bitmap size is too big.");
		}
		List<byte[]> strips = new ArrayList<byte[]>();
		// The last strip may run past the image, and those dots stay white. 50 rows make 3 strips.
		for (int top = 0; top < this.height; top += 24) {
			strips.add(columns(n, 3, top));
		}
		return strips;
	}

	// xBytes*8 columns from row top, each yBytes bytes; dots outside the image are white
	private byte[] columns(int xBytes, int yBytes, int top) {
		byte[] out = new byte[xBytes * 8 * yBytes];
		// Columns beyond width and rows beyond height stay zero, padding the block to whole bytes.
		for (int x = 0; x < this.width; x++) {
			for (int dy = 0; dy < yBytes * 8 && top + dy < this.height; dy++) {
				if ((this.data[(top + dy) * this.lineBytes + (x >> 3)] & (0x80 >> (x & 7))) != 0) {
					out[x * yBytes + (dy >> 3)] |= (byte) (0x80 >> (dy & 7));
				}
			}
		}
		return out;
	}
}
