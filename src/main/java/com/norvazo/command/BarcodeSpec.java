/*
 * Parses a barcode parameter string into the public fields, which callers read after parse returns
 * and which hold their defaults until then. Tags must come in the order s, h, w, optional a, t,
 * then d; number moves pos past each one, so a tag out of order is reported as malformed. Height,
 * module width and a non-negative alignment are converted from map-mode units through the metrics
 * object, while negative alignments are kept as codes.
 */
package com.norvazo.command;

import com.norvazo.printer.exception.PrinterException;

/**
 * Parameters of an ESC|#R barcode sequence, "s#h#w#[a#]t#d<data>", in dots.
 */
public final class BarcodeSpec {

	private final String symbologies;
	private final int mapMode;
	private final PrintConfig metrics;
	private int pos = 0;

	public int symbology = 0;
	// height in dots, module width in dots
	public int height = 0;
	public int scale = 0;
	// -1 left, -2 centre, -3 right, else left margin in dots
	public int alignment = -1;
	// text position: 0 none, 1 above, 2 below
	public int mode = 0;
	public String data = null;

	public BarcodeSpec(String symbologies, int mapMode, PrintConfig metrics) {
		this.symbologies = symbologies;
		this.mapMode = mapMode;
		this.metrics = metrics;
	}

	public void parse(String params) throws PrinterException {
		if (params == null) {
			throw malformed();
		}
		this.pos = 0;
		int s = number(params, 's');
		int h = number(params, 'h');
		int w = number(params, 'w');
		int a = -1;
		if (this.pos < params.length() && params.charAt(this.pos) == 'a') {
			a = number(params, 'a');
		}
		int t = number(params, 't');
		if (this.pos >= params.length() || params.charAt(this.pos) != 'd') {
			throw malformed();
		}
		if (!isSupported(s)) {
			throw new PrinterException(106, "Symbology not supported");
		}
		// t must lie in -13..-11 and a must not be below -3; an alignment of 0 or more is a
		// margin, not a code.
		if (h <= 0 || w <= 0 || a < -3 || t > -11 || t < -13) {
			throw malformed();
		}
		this.symbology = s;
		this.height = this.metrics.scaleVertical(this.mapMode, 1, h);
		this.scale = this.metrics.scaleHorizontal(this.mapMode, 1, w);
		this.alignment = a < 0 ? a : this.metrics.scaleHorizontal(this.mapMode, 1, a);
		// The text position comes from t, for example t = -13 gives -11 - (-13) = 2, below; -11
		// gives 0.
		this.mode = -11 - t;
		// The data is everything after 'd' and may be empty; "s110h60w2t-12dAB" gives data "AB"
		// and mode 1.
		this.data = params.substring(this.pos + 1);
	}

	// reads tag then a signed decimal number
	private int number(String params, char tag) throws PrinterException {
		// start is computed before the tag check, and pos moves only when a number is read.
		int start = this.pos + 1;
		if (this.pos >= params.length() || params.charAt(this.pos) != tag) {
			throw malformed();
		}
		int end = start;
		if (end < params.length() && params.charAt(end) == '-') {
			end++;
		}
		while (end < params.length() && params.charAt(end) >= '0' && params.charAt(end) <= '9') {
			end++;
		}
		try {
			// A tag followed by nothing or by "-" alone yields "" or "-", which parseInt rejects,
			// so it is reported as malformed.
			int value = Integer.parseInt(params.substring(start, end));
			this.pos = end;
			return value;
		} catch (NumberFormatException e) {
			throw malformed();
		}
	}

	// the supported list holds each symbology number as one char, ',' between
	private boolean isSupported(int s) {
		// The upper bound stops the char cast from wrapping, which would turn 65646 into 110 and
		// match wrongly.
		if (this.symbologies == null || s <= 0 || s > Character.MAX_VALUE) {
			return false;
		}
		String code = String.valueOf((char) s);
		for (String item : this.symbologies.split(",")) {
			if (item.equals(code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returned rather than thrown so each caller writes its own throw.
	 */
	private static PrinterException malformed() {
		return new PrinterException(106, "Barcode parameters are Invalid");
	}
}
