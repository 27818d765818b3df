/*
 * Turns text carrying embedded ESC | markup, stored bitmaps, barcodes and ready-made images into
 * ESC/POS byte streams for a receipt printer. setSettings and configure must run before any render
 * call, because settings and metrics are read throughout. The render methods write into the output
 * buffer made by the constructor, which nothing replaces, and return its whole contents.
 * renderString walks the text one character at a time and hands each escape sequence to
 * parseEscape. In line mode bytes go straight to output; in page mode (renderPage, renderPageData)
 * each printed line collects in its own CommandBuffer in pageBuffers, and flushColumns closes it
 * by rewriting its leading feed with the line's height, taken from the per-line heightMap, after
 * which the page methods emit bodyBuffer's setup and then every line buffer.
 */
package com.norvazo.command;

import com.norvazo.printer.exception.PrinterException;
import com.norvazo.printer.base.Transport;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PageRenderer {
	/**
	 * Collects bytes across all calls. Each render method returns everything written so far, and
	 * fixRightAlignment rewrites chunks inside it.
	 */
	private CommandBuffer output;
	/**
	 * Passed with every value to the metrics scaling methods and to BarcodeSpec.
	 */
	private int mapMode;
	/**
	 * Current character height multiplier. It keys the fourth level of heightMap, so in page mode
	 * it decides how tall a line is.
	 */
	private int heightScale;
	/**
	 * The last width and height sent with setCharacterScale, so an hC or vC sequence can resend
	 * the other axis unchanged. buildHeaderCommands resets both to 0.
	 */
	private int savedWidthScale;
	private int savedHeightScale;
	private String symbologies;
	/**
	 * Supplies scaling, dpi, cost units, stored bitmaps and header or body text. It is null until
	 * configure runs.
	 */
	private PrintConfig metrics;
	/**
	 * Copied from settings when a page starts; it is the second-level key of heightMap.
	 */
	private int codePage;
	/**
	 * True after a line break, feed, cut, bitmap or barcode. A cut, bitmap or barcode writes a
	 * feedDots(0) first only when it is false, so it starts on a fresh line.
	 */
	private boolean lastWasBreak;
	/**
	 * Page-mode setup commands, written to output ahead of all line buffers.
	 */
	private CommandBuffer bodyBuffer;
	/**
	 * One CommandBuffer per page line, in print order. Chunk 0 of each is an ESC J 0 that is later
	 * replaced by the line's feed.
	 */
	private List pageBuffers;
	/**
	 * Always the last element of pageBuffers; page-mode text goes here.
	 */
	private CommandBuffer currentBuffer;
	/**
	 * 1 while a page method runs. It routes text into the line buffers and turns the P and fP cuts
	 * into no-ops.
	 */
	private int inPageMode;
	/**
	 * 1 in renderPage, renderBitmap and renderImage. It enables the per-line and per-graphic
	 * position commands.
	 */
	private int inRasterMode;
	private ReceiptPrinter settings;
	/**
	 * Indexes charWidthSpec and lineHeightSpec and is the first-level key of heightMap.
	 */
	private int fontIndex;
	/**
	 * Dots a page line may fill before it wraps. It is also the base for center and right offsets.
	 */
	private int printableWidth;
	/**
	 * Charset used to turn characters and QR data into bytes.
	 */
	private String encodingName;
	private EscPosCommands commands;
	private Transport transport;
	private boolean compress;
	/**
	 * Running total of metrics.computeUnits results. It is only ever added to.
	 */
	private long costUnits;
	/**
	 * Chunk index, in currentBuffer, of the horizontal position command that alignmentOffset
	 * replaces.
	 */
	private int bufferIndex;
	private int rotation;
	/**
	 * Characters printed on the current line. A nonzero value tells CR, P and rA that text has
	 * already started.
	 */
	private int consecutiveChars;
	/**
	 * Running total of vertical dots taken by flushed lines, graphics and barcodes in page mode.
	 */
	private int printedRows;
	/**
	 * Horizontal position in dots on the current page line. lineColumn is the line-mode
	 * counterpart.
	 */
	private int columnPosition;
	/**
	 * Largest line width or graphic width seen in page mode. renderPageData sends it as the last
	 * pair of ESC W.
	 */
	private int maxRowHeight;
	/**
	 * Nested HashMaps for the current page line, keyed fontIndex → codePage → gap → heightScale →
	 * widthScale, with a character count at the leaf. Only the key sets are read.
	 */
	private HashMap heightMap;
	/**
	 * Width in dots printed so far on the current line-mode line.
	 */
	private int lineColumn;
	/**
	 * Current character width multiplier. It scales each character's advance.
	 */
	private int widthScale;
	/**
	 * Paragraph alignment set by markup: 0 left, 1 center (cA), 2 right (rA).
	 */
	private int savedAlign;
	private int mode;
	/**
	 * True while an R barcode is being built. Together with lastWasBreak it lets flushColumns
	 * close a line that holds no characters.
	 */
	private boolean inBarcode;
	/**
	 * Line spacing in dots, added to each flushed line's trailing feed.
	 */
	private int lineSpacing;
	/**
	 * Bytes the last character encoded to, 1 or 2. It is the third-level key of heightMap.
	 */
	private int gap;
	/**
	 * Column at which a mid-line rA started, or 0 when no right alignment is pending.
	 */
	private int rightAlignStart;
	/**
	 * Width in dots of the text printed since rightAlignStart.
	 */
	private int rightAlignWidth;

	/**
	 * Stores the command set, the transport and the compression flag, which only go on to
	 * BarcodeEncoder, and allocates output. settings and metrics stay null until setSettings and
	 * configure are called.
	 */
	public PageRenderer(final EscPosCommands escPosCommands, final Transport transport, final boolean compress) {
		this.inPageMode = 0;
		this.inRasterMode = 0;
		this.printableWidth = 0;
		this.bufferIndex = 0;
		this.printedRows = 0;
		this.columnPosition = 0;
		this.maxRowHeight = 0;
		this.lineColumn = 0;
		this.savedAlign = 0;
		this.savedWidthScale = 0;
		this.savedHeightScale = 0;
		this.consecutiveChars = 0;
		this.inBarcode = false;
		this.rightAlignStart = 0;
		this.rightAlignWidth = 0;
		this.lastWasBreak = false;
		this.output = null;
		this.commands = null;
		this.metrics = null;
		this.bodyBuffer = null;
		this.pageBuffers = null;
		this.currentBuffer = null;
		this.fontIndex = 0;
		this.encodingName = "";
		this.transport = null;
		this.compress = false;
		this.costUnits = 0L;
		this.commands = escPosCommands;
		this.output = new CommandBuffer();
		this.transport = transport;
		this.compress = compress;
	}

	public final void configure(final int mapMode, final int rotation, final String symbologies, final PrintConfig metrics, final String encodingName) {
		this.mapMode = mapMode;
		this.rotation = rotation;
		this.symbologies = symbologies;
		this.metrics = metrics;
		this.encodingName = encodingName;
	}

	/**
	 * Renders one text block in page mode. The first line buffer gets an ESC J 0 at chunk 0, any
	 * top offset as ESC J feeds, and an ESC $ 0 0 plus ESC \ move to the left offset. bufferIndex
	 * records that move's chunk index; renderString then fills and flushes the lines.
	 */
	public final byte[] renderPage(final String s) throws PrinterException {
		this.inPageMode = 1;
		this.inRasterMode = 1;
		this.heightScale = 1;
		this.widthScale = 1;
		this.codePage = this.settings.codePage;
		this.fontIndex = this.settings.fontIndex;
		this.bufferIndex = 0;
		// Orientations 1 and 3 take the line width from printArea[2], scaled vertically. Every
		// other orientation takes printArea[3], scaled horizontally.
		if (this.settings.orientation == 1 || this.settings.orientation == 3) {
			this.printableWidth = this.scaleVertical(this.settings.printArea[2]);
		} else {
			this.printableWidth = this.scaleHorizontal(this.settings.printArea[3]);
		}
		this.bodyBuffer = new CommandBuffer();
		this.currentBuffer = new CommandBuffer();
		this.currentBuffer.write(new byte[] {
				27, 74, 0
		});
		// bufferIndex counts the writes, so it ends as the index of the position command written
		// below.
		++this.bufferIndex;
		if (this.settings.verticalPosition > 0) {
			final int d = this.scaleHorizontal(this.settings.verticalPosition);
			// One ESC J moves at most 255 dots, so the offset is split. For 600 dots this gives
			// two 255 feeds and a final 90, leaving bufferIndex at 4.
			for (int n = d / 255, i = 0; i < n; ++i) {
				this.currentBuffer.write(new byte[] { 27, 74, (byte) 255 });
				++this.bufferIndex;
			}
			this.currentBuffer.write(new byte[] { 27, 74, (byte) (d % 255) });
			++this.bufferIndex;
		}
		final int b = this.scaleVertical(this.settings.leftOffset);
		// ESC \ takes its distance as a low byte then a high byte: 300 dots become 44 and 1.
		final int n2 = b % 256;
		final int n3 = b / 256;
		this.currentBuffer.write(new byte[] {
				27, 36, 0, 0, 27, 92, (byte) n2, (byte) n3
		});
		this.pageBuffers = new ArrayList();
		this.pageBuffers.add(this.currentBuffer);
		try {
			this.heightMap = new HashMap();
			this.lineSpacing = this.scaleHorizontal(this.settings.lineSpacing);
			this.renderString(s, true);
			final int d2 = this.scaleHorizontal(this.settings.lineSpacing);
			// spec holds a line height in dots for each font index.
			final int[] spec = ReceiptPrinter.parseIntList(this.settings.lineHeightSpec);
			ReceiptPrinter.parseIntList(this.settings.charSpec);
			int n5 = 1;
			int n4 = 1;
			int n6 = 24;
			// Walks fontIndex → codePage → gap → heightScale over the last line to find its
			// tallest row: the font's line height times the height multiplier, never below 1. Font
			// 0 at 24 dots with a double-height run yields 48.
			for (final Integer n7 : (Set<Integer>) this.heightMap.keySet()) {
				final HashMap hashMap = (HashMap) this.heightMap.get(n7);
				for (final Iterator iterator1 = hashMap.keySet().iterator(); iterator1.hasNext();) {
					final HashMap hashMap3 = (HashMap) hashMap.get(iterator1.next());
					final Iterator iterator3 = hashMap3.keySet().iterator();
					while (iterator3.hasNext()) {
						for (final Integer n9 : (Set<Integer>) ((HashMap) hashMap3.get(iterator3.next())).keySet()) {
							final int rowDots = spec[n7.intValue()];
							if (n5 < rowDots * n9.intValue()) {
								n5 = rowDots * n9.intValue();
								n4 = n9;
								n6 = rowDots;
							}
						}
					}
				}
			}
			// currentBuffer is now the last, unflushed line. Its leading feed becomes the height
			// just found, and its position chunk becomes the center or right offset if one
			// applies.
			this.currentBuffer.chunks.set(0, new byte[] { 27, 74, (byte) n5 });
			final byte[] c = this.alignmentOffset(this.columnPosition);
			if (c != null) {
				this.currentBuffer.chunks.set(this.bufferIndex, c);
			}
			// Orientations 1 to 4 select ESC T direction 0 to 3. Any other value writes no
			// direction.
			if (this.settings.orientation == 1) {
				this.bodyBuffer.write(new byte[] {
						27, 84, 0
				});
			} else if (this.settings.orientation == 2) {
				this.bodyBuffer.write(new byte[] { 27, 84, 1 });
			} else if (this.settings.orientation == 3) {
				this.bodyBuffer.write(new byte[] { 27, 84, 2 });
			} else if (this.settings.orientation == 4) {
				this.bodyBuffer.write(new byte[] { 27, 84, 3 });
			}
			// These follow the header, reset and footer commands that renderString already put in
			// bodyBuffer.
			this.bodyBuffer.write(new byte[] {
					27, 51, (byte) d2
			});
			final int b2 = this.scaleVertical(this.settings.printArea[0]);
			final int d3 = this.scaleHorizontal(this.settings.printArea[1]);
			final int b3 = this.scaleVertical(this.settings.printArea[2]);
			final int d4 = this.scaleHorizontal(this.settings.printArea[3]);
			final int n10 = b2 % 256;
			final int n11 = b2 / 256;
			final int n12 = d3 % 256;
			final int n13 = d3 / 256;
			final int n14 = b3 % 256;
			final int n15 = b3 / 256;
			final int n16 = d4 % 256;
			final int n17 = d4 / 256;
			// ESC W receives the four printArea values, each as a low/high byte pair.
			this.bodyBuffer.write(new byte[] {
					27, 87, (byte) n10, (byte) n11, (byte) n12, (byte) n13, (byte) n14, (byte) n15, (byte) n16, (byte) n17
			});
			// Setup comes first, then every line buffer in order, then a zero feed.
			this.output.write(this.bodyBuffer.toByteArray());
			for (int j = 0; j < this.pageBuffers.size(); ++j) {
				this.currentBuffer = (CommandBuffer) this.pageBuffers.get(j);
				if (this.currentBuffer != null) {
					this.output.write(this.currentBuffer.toByteArray());
				}
			}
			this.output.write(new byte[] {
					27, 74, 0
			});
		} catch (Exception ex) {
			// Any Exception raised while rendering is rethrown as PrinterException 106, keeping
			// its message.
			throw new PrinterException(106, ex.getMessage());
		} finally {
			// The flags are cleared even on failure, so later renderString calls run in line mode.
			this.inPageMode = 0;
			this.inRasterMode = 0;
		}
		return this.output.toByteArray();
	}

	/**
	 * Writes one stored bitmap straight to output. It first sends direction, print area and top
	 * offset as renderPage does, then the graphic from buildListGraphic for non-binary jobs or
	 * buildCompressedGraphic for binary ones. If the graphic comes back null, nothing is written
	 * between the setup and the final zero feed.
	 */
	public final byte[] renderBitmap(final BitmapJob bitmapJob) throws PrinterException {
		byte[] array = null;
		this.inRasterMode = 1;
		if (this.settings.orientation == 1 || this.settings.orientation == 3) {
			this.printableWidth = this.scaleVertical(this.settings.printArea[2]);
		} else {
			this.printableWidth = this.scaleHorizontal(this.settings.printArea[3]);
		}
		try {
			if (this.settings.orientation == 1) {
				this.output.write(new byte[] {
						27, 84, 0
				});
			} else if (this.settings.orientation == 2) {
				this.output.write(new byte[] { 27, 84, 1 });
			} else if (this.settings.orientation == 3) {
				this.output.write(new byte[] { 27, 84, 2 });
			} else if (this.settings.orientation == 4) {
				this.output.write(new byte[] { 27, 84, 3 });
			}
			final int b = this.scaleVertical(this.settings.printArea[0]);
			final int d = this.scaleHorizontal(this.settings.printArea[1]);
			final int b2 = this.scaleVertical(this.settings.printArea[2]);
			final int d2 = this.scaleHorizontal(this.settings.printArea[3]);
			final int n = b % 256;
			final int n2 = b / 256;
			final int n3 = d % 256;
			final int n4 = d / 256;
			final int n5 = b2 % 256;
			final int n6 = b2 / 256;
			final int n7 = d2 % 256;
			final int n8 = d2 / 256;
			this.output.write(new byte[] {
					27, 87, (byte) n, (byte) n2, (byte) n3, (byte) n4, (byte) n5, (byte) n6, (byte) n7, (byte) n8
			});
			if (this.settings.verticalPosition > 0) {
				final int d3 = this.scaleHorizontal(this.settings.verticalPosition);
				for (int n9 = d3 / 255, i = 0; i < n9; ++i) {
					this.output.write(new byte[] { 27, 74, (byte) 255 });
				}
				this.output.write(new byte[] { 27, 74, (byte) (d3 % 255) });
			}
			// The left offset is used only when neither savedAlign nor the job's own alignment
			// picks a position.
			final int b3 = this.scaleVertical(this.settings.leftOffset);
			if (!bitmapJob.binary) {
				array = this.buildListGraphic(bitmapJob, b3);
			} else {
				array = this.buildCompressedGraphic(bitmapJob, b3);
			}
			if (array != null) {
				this.output.write(array);
			}
			this.output.write(new byte[] {
					27, 74, 0
			});
		} catch (Exception ex) {
			throw new PrinterException(106, ex.getMessage());
		} finally {
			this.inPageMode = 0;
			this.inRasterMode = 0;
		}
		return this.output.toByteArray();
	}

	/**
	 * Writes a ready-made image byte array after the same setup. n is scaled like the line height,
	 * and whatever exceeds one line height is fed first. n2 is the image width in dots, n3 picks
	 * the horizontal placement, and n4 equal to -12 adds a further feed of one line height plus 6
	 * dots.
	 */
	public final byte[] renderImage(final byte[] array, final int n, final int n2, final int n3, final int n4) throws PrinterException {
		this.inRasterMode = 1;
		if (this.settings.orientation == 1 || this.settings.orientation == 3) {
			this.printableWidth = this.scaleVertical(this.settings.printArea[2]);
		} else {
			this.printableWidth = this.scaleHorizontal(this.settings.printArea[3]);
		}
		try {
			if (this.settings.orientation == 1) {
				this.output.write(new byte[] {
						27, 84, 0
				});
			} else if (this.settings.orientation == 2) {
				this.output.write(new byte[] { 27, 84, 1 });
			} else if (this.settings.orientation == 3) {
				this.output.write(new byte[] { 27, 84, 2 });
			} else if (this.settings.orientation == 4) {
				this.output.write(new byte[] { 27, 84, 3 });
			}
			final int b = this.scaleVertical(this.settings.printArea[0]);
			final int d = this.scaleHorizontal(this.settings.printArea[1]);
			final int b2 = this.scaleVertical(this.settings.printArea[2]);
			final int d2 = this.scaleHorizontal(this.settings.printArea[3]);
			final int n5 = b % 256;
			final int n6 = b / 256;
			final int n7 = d % 256;
			final int n8 = d / 256;
			final int n9 = b2 % 256;
			final int n10 = b2 / 256;
			final int n11 = d2 % 256;
			final int n12 = d2 / 256;
			this.output.write(new byte[] {
					27, 87, (byte) n5, (byte) n6, (byte) n7, (byte) n8, (byte) n9, (byte) n10, (byte) n11, (byte) n12
			});
			if (this.settings.verticalPosition > 0) {
				final int d3 = this.scaleHorizontal(this.settings.verticalPosition);
				for (int n13 = d3 / 255, i = 0; i < n13; ++i) {
					this.output.write(new byte[] { 27, 74, (byte) 255 });
				}
				this.output.write(new byte[] { 27, 74, (byte) (d3 % 255) });
			}
			// If n scales to 60 and the line height to 24, 36 dots are fed. Nothing is fed when n
			// does not exceed the line height.
			final int n14 = this.scaleHorizontal(n) - this.scaleHorizontal(this.settings.lineHeight);
			if (n14 > 0) {
				this.output.write(new byte[] {
						27, 74, (byte) n14
				});
			}
			if (n4 == -12) {
				final int feed = this.scaleHorizontal(this.settings.lineHeight) + 6;
				this.output.write(new byte[] {
						27, 74, (byte) feed
				});
			}
			// -2 centers the image, -3 aligns it right
			int b3;
			// With printableWidth 512 and n2 200, centering gives 156 and right alignment 312. A
			// positive n3 is scaled; any other value falls back to the left offset.
			if (n3 == -2) {
				b3 = (this.printableWidth - n2) / 2;
			} else if (n3 == -3) {
				b3 = this.printableWidth - n2;
			} else if (n3 > 0) {
				b3 = this.scaleVertical(n3);
			} else {
				b3 = this.scaleVertical(this.settings.leftOffset);
			}
			// A zero offset writes no position command.
			if (b3 != 0) {
				final int n15 = b3 % 256;
				final int n16 = b3 / 256;
				this.output.write(new byte[] {
						27, 36, 0, 0, 27, 92, (byte) n15, (byte) n16
				});
			}
			this.output.write(array);
			this.output.write(new byte[] {
					27, 74, 0
			});
		} catch (Exception ex) {
			throw new PrinterException(106, ex.getMessage());
		} finally {
			this.inPageMode = 0;
			this.inRasterMode = 0;
		}
		return this.output.toByteArray();
	}

	/**
	 * Renders a list of entries into one page. Each entry is a Map holding a PrintData string and
	 * an Integer RecLineSpacing, and n, kept in mode, picks the ESC T direction. Output is written
	 * only when at least one entry had non-empty text; otherwise the current output comes back
	 * unchanged.
	 */
	public final byte[] renderPageData(final List list, final int n) throws PrinterException {
		this.inPageMode = 1;
		this.heightScale = 1;
		this.widthScale = 1;
		this.codePage = this.settings.codePage;
		this.fontIndex = this.settings.fontIndex;
		this.mode = n;
		// The page line width comes from pageSize[1].
		this.printableWidth = this.scaleHorizontal(this.settings.pageSize[1]);
		this.bodyBuffer = new CommandBuffer();
		this.currentBuffer = new CommandBuffer();
		this.currentBuffer.write(new byte[] {
				27, 74, 0
		});
		this.pageBuffers = new ArrayList();
		this.pageBuffers.add(this.currentBuffer);
		// s keeps the text of a single-entry list. s2 turns to "0" once any entry has produced
		// text.
		String s = "";
		String s2 = "1";
		try {
			this.heightMap = new HashMap();
			for (int i = 0; i < list.size(); ++i) {
				final Map map = (Map) list.get(i);
				final String s3 = (String) map.get("PrintData");
				if (i == 0 && list.size() == 1) {
					s = s3;
				}
				// A missing RecLineSpacing fails when unboxed and surfaces as PrinterException
				// 106.
				this.lineSpacing = this.scaleHorizontal(((Integer) map.get("RecLineSpacing")).intValue());
				if (s3 != null && !s3.equals("")) {
					this.renderString(s3, true);
					s2 = "0";
				}
			}
			if (this.pageBuffers.size() > 0 && s2.equals("0") && (list.size() != 1 || s.length() > 0)) {
				final int d = this.scaleHorizontal(this.settings.lineSpacing);
				final int[] spec = ReceiptPrinter.parseIntList(this.settings.lineHeightSpec);
				ReceiptPrinter.parseIntList(this.settings.charSpec);
				int n3 = 1;
				int n2 = 1;
				int n4 = 24;
				// The same tallest-row search as in renderPage, run over the last, unflushed line.
				for (final Integer n5 : (Set<Integer>) this.heightMap.keySet()) {
					final HashMap hashMap = (HashMap) this.heightMap.get(n5);
					for (final Iterator iterator1 = hashMap.keySet().iterator(); iterator1.hasNext();) {
						final HashMap hashMap3 = (HashMap) hashMap.get(iterator1.next());
						final Iterator iterator3 = hashMap3.keySet().iterator();
						while (iterator3.hasNext()) {
							for (final Integer n7 : (Set<Integer>) ((HashMap) hashMap3.get(iterator3.next())).keySet()) {
								final int rowDots = spec[n5.intValue()];
								if (n3 < rowDots * n7.intValue()) {
									n3 = rowDots * n7.intValue();
									n2 = n7;
									n4 = rowDots;
								}
							}
						}
					}
				}
				this.printedRows += n3;
				if (this.maxRowHeight < this.columnPosition) {
					this.maxRowHeight = this.columnPosition;
				}
				// If the last line holds no characters, its leading ESC J 0 is removed instead of
				// rewritten.
				if (this.heightMap.size() > 0) {
					this.currentBuffer.chunks.set(0, new byte[] { 27, 74, (byte) n3 });
				} else {
					this.currentBuffer.chunks.remove(0);
				}
				// ESC L enters page mode and CAN clears the page buffer, before direction, spacing
				// and area are set.
				this.bodyBuffer.write(new byte[] { 27, 76 });
				this.bodyBuffer.write(new byte[] { 24 });
				// mode 258 selects direction 1; every other value selects direction 3.
				if (this.mode == 258) {
					this.bodyBuffer.write(new byte[] { 27, 84, 1 });
				} else {
					this.bodyBuffer.write(new byte[] { 27, 84, 3 });
				}
				this.bodyBuffer.write(new byte[] {
						27, 51, (byte) d
				});
				// The print area starts at 0,0 and is baseWidth wide and maxRowHeight tall, both
				// sent as low/high pairs.
				final int b = this.scaleVertical(this.settings.baseWidth);
				final int n8 = b % 256;
				final int n9 = b / 256;
				final int n10 = this.maxRowHeight % 256;
				final int n11 = this.maxRowHeight / 256;
				this.bodyBuffer.write(new byte[] {
						27, 87, 0, 0, 0, 0, (byte) n8, (byte) n9, (byte) n10, (byte) n11
				});
				this.output.write(this.bodyBuffer.toByteArray());
				for (int j = 0; j < this.pageBuffers.size(); ++j) {
					this.currentBuffer = (CommandBuffer) this.pageBuffers.get(j);
					if (this.currentBuffer != null) {
						this.output.write(this.currentBuffer.toByteArray());
					}
				}
				this.output.write(new byte[] {
						27, 74, 0
				});
				// FF prints the assembled page, and the status-back command follows it.
				this.output.write(new byte[] { 12 });
				this.output.write(this.commands.enableAutoStatusBack());
			}
		} catch (Exception ex) {
			throw new PrinterException(106, ex.getMessage());
		} finally {
			this.inPageMode = 0;
		}
		return this.output.toByteArray();
	}

	/**
	 * Renders text with ESC | markup. Character bytes and inline commands go to output in line
	 * mode and to currentBuffer in page mode, while the opening header, reset and footer commands
	 * go to output or bodyBuffer. The boolean seeds lastWasBreak, so a cut or graphic at the very
	 * start can skip its leading feed. It returns output's contents, which in page mode do not yet
	 * include the text.
	 */
	public final byte[] renderString(final String s, final boolean lastWasBreak) throws PrinterException {
		this.savedAlign = 0;
		this.lastWasBreak = lastWasBreak;
		int charCount = 0;
		// d is the line width in dots. In line mode, each character that ends at or past it adds
		// one line's cost.
		final int d = this.scaleVertical(this.settings.baseWidth);
		final StringBuffer sb2 = new StringBuffer(s);
		// A pending dirty flag is consumed once; in line mode it also writes a zero feed.
		if (this.settings.dirty) {
			this.settings.dirty = false;
			if (this.inPageMode == 0) {
				this.output.write(this.commands.feedDots(0));
			}
		}
		if (this.inPageMode == 0) {
			this.fontIndex = this.settings.fontIndex;
		}
		if (this.inPageMode == 0) {
			this.output.write(this.commands.selectRotation(this.rotation));
		}
		if (this.inPageMode == 0) {
			this.output.write(this.buildHeaderCommands());
		} else {
			this.bodyBuffer.write(this.buildHeaderCommands());
		}
		if (this.inPageMode == 0) {
			this.output.write(this.buildResetCommands());
		} else {
			this.bodyBuffer.write(this.buildResetCommands());
		}
		if (this.inPageMode == 0) {
			this.output.write(this.buildFooterCommands());
		} else {
			this.bodyBuffer.write(this.buildFooterCommands());
		}
		// length is read again after each tL or bL insertion.
		int length = sb2.length();
		this.widthScale = 1;
		this.heightScale = 1;
		for (int b = 0; b < length; b++) {
			final char char1;
			if ((char1 = sb2.charAt(b)) == '\n') {
				// Only a newline directly after another newline writes a byte into the page
				// buffer, so an empty line still takes a row when it is flushed.
				if (this.inPageMode == 1 && b > 0 && sb2.charAt(b - 1) == char1) {
					this.currentBuffer.write(char1);
				}
				if (this.inPageMode == 0) {
					// Line mode first settles a pending right alignment for the finished line.
					// Page mode closes the line buffer instead.
					this.fixRightAlignment();
					this.output.write("\n");
				} else {
					this.flushColumns();
				}
				this.consecutiveChars = 0;
				this.lineColumn = 0;
				// A CR directly after the LF belongs to the same break and is skipped.
				if (b < length - 1 && sb2.charAt(b + 1) == '\r') {
					++b;
				}
				this.lastWasBreak = true;
				this.costUnits += this.metrics.computeUnits(2, 1);
			} else if (char1 == '\r') {
				// A CR ends the line only when text was printed on it and no LF follows; it then
				// restarts the styles with the header commands. A CR before an LF is left to the
				// LF.
				if (this.consecutiveChars != 0 && (b >= length - 1 || sb2.charAt(b + 1) != '\n')) {
					if (this.inPageMode == 0) {
						this.output.write("\n");
					} else {
						this.currentBuffer.write("\n");
					}
					if (this.inPageMode == 0) {
						this.output.write(this.buildHeaderCommands());
					} else {
						this.currentBuffer.write(this.buildHeaderCommands());
					}
					this.consecutiveChars = 0;
					this.lineColumn = 0;
				}
				this.lastWasBreak = true;
			} else if (char1 == '\t') {
				final int n = ReceiptPrinter.parseIntList(this.settings.charWidthSpec)[this.fontIndex];
				// advance to the next tab stop of eight characters
				if (this.inPageMode == 0) {
					// With a 12-dot character the stops fall every 96 dots, so 30 moves to 96 and
					// 96 moves to 192.
					this.lineColumn = (this.lineColumn / (n << 3) + 1) * n << 3;
					this.output.write("\t");
				} else {
					this.columnPosition = (this.columnPosition / (n << 3) + 1) * n << 3;
					this.currentBuffer.write("\t");
				}
				// For cost, a tab counts as eight characters.
				charCount += 8;
			} else if (sb2.toString().startsWith("\u001b|tL", b)) {
				// The stored header or body text is spliced in right after the four-character tag.
				// b += 3 plus the loop step lands on its first character, so any markup inside it
				// is rendered too.
				sb2.insert(b + 4, this.metrics.headerBuffer.toString());
				length = sb2.length();
				b += 3;
			} else if (sb2.toString().startsWith("\u001b|bL", b)) {
				sb2.insert(b + 4, this.metrics.bodyBuffer.toString());
				length = sb2.length();
				b += 3;
			} else if (sb2.toString().startsWith("\u001b|", b)) {
				// parseEscape stores in array[0] how many characters follow the ESC, and the loop
				// step passes the ESC itself. After ESC | b C, which consumes 3, the next
				// character is the one after C.
				final int[] array = new int[1];
				if (this.inPageMode == 0) {
					this.output.write(this.parseEscape(sb2.toString(), b + 2, array));
				} else {
					this.currentBuffer.write(this.parseEscape(sb2.toString(), b + 2, array));
				}
				b += array[0];
			} else {
				int n2 = ReceiptPrinter.parseIntList(this.settings.charWidthSpec)[this.fontIndex];
				try {
					final Character c = new Character(char1);
					final char[] charArray;
					// The character is encoded with encodingName and the bytes are read back as
					// ISO-8859-1, so each char in charArray carries exactly one output byte. A
					// two-byte encoding sets gap to 2 and doubles the advance width.
					if ((charArray = new String(c.toString().getBytes(this.encodingName), "8859_1").toCharArray()).length < 2) {
						this.gap = 1;
					} else {
						this.gap = 2;
						n2 <<= 1;
					}
					if (this.inPageMode == 1) {
						// A character that would overrun printableWidth closes the current line
						// first, and the new line starts at that character's width.
						if (this.columnPosition + n2 * this.widthScale > this.printableWidth) {
							this.flushColumns();
							this.columnPosition = n2 * this.widthScale;
						} else {
							this.columnPosition += n2 * this.widthScale;
						}
						final int gap = this.gap;
						// count characters by font, code page, byte width, height and width multiplier
						try {
							final HashMap value = new HashMap();
							final HashMap hashMap = new HashMap();
							final HashMap hashMap2 = new HashMap();
							final HashMap fontMap;
							// Each branch creates whatever levels are missing for the current
							// font, code page, gap, height and width scale and starts the count at
							// 1. When the whole path already exists, the count is incremented.
							if ((fontMap = (HashMap) this.heightMap.get(this.fontIndex)) == null) {
								hashMap2.put(this.widthScale, 1);
								hashMap.put(this.heightScale, hashMap2);
								value.put(gap, hashMap);
								final HashMap value2 = new HashMap();
								value2.put(this.codePage, value);
								this.heightMap.put(this.fontIndex, value2);
							} else {
								final HashMap value3;
								if ((value3 = (HashMap) fontMap.get(this.codePage)) == null) {
									hashMap2.put(this.widthScale, 1);
									hashMap.put(this.heightScale, hashMap2);
									final HashMap gapMap = new HashMap();
									gapMap.put(gap, hashMap);
									fontMap.put(this.codePage, gapMap);
									this.heightMap.put(this.fontIndex, fontMap);
								} else {
									final HashMap value4;
									if ((value4 = (HashMap) value3.get(gap)) == null) {
										hashMap2.put(this.widthScale, 1);
										final HashMap heightScaleMap = new HashMap();
										heightScaleMap.put(this.heightScale, hashMap2);
										value3.put(gap, heightScaleMap);
										fontMap.put(this.codePage, value3);
										this.heightMap.put(this.fontIndex, fontMap);
									} else {
										final HashMap value5;
										if ((value5 = (HashMap) value4.get(this.heightScale)) == null) {
											final HashMap widthScaleMap = new HashMap();
											widthScaleMap.put(this.widthScale, 1);
											value4.put(this.heightScale, widthScaleMap);
											value3.put(gap, value4);
											fontMap.put(this.codePage, value3);
											this.heightMap.put(this.fontIndex, fontMap);
										} else {
											final Integer value6;
											if ((value6 = (Integer) value5.get(this.widthScale)) == null) {
												value5.put(this.widthScale, 1);
												value4.put(this.heightScale, value5);
												value3.put(gap, value4);
												fontMap.put(this.codePage, value3);
												this.heightMap.put(this.fontIndex, fontMap);
											} else {
												final Integer incremented = value6.intValue() + 1;
												value5.put(this.widthScale, incremented);
												value4.put(this.heightScale, value5);
												value3.put(gap, value4);
												fontMap.put(this.codePage, value3);
												this.heightMap.put(this.fontIndex, fontMap);
											}
										}
									}
								}
							}
						} catch (Exception ex2) {
							throw new PrinterException(106, ex2.getMessage());
						}
					} else {
						// lineColumn advances by the character width. Once rightAlignStart is set,
						// each later character's width is added to rightAlignWidth; a column
						// before the recorded start drops the pending alignment.
						this.lineColumn += n2 * this.widthScale;
						if (this.lineColumn >= d) {
							this.costUnits += this.metrics.computeUnits(2, 1);
						}
						if (this.lineColumn < this.rightAlignStart) {
							this.rightAlignWidth = 0;
							this.rightAlignStart = 0;
						}
						if (this.rightAlignStart > 0) {
							this.rightAlignWidth += n2 * this.widthScale;
						}
					}
					for (int charCode = 0; charCode < charArray.length; charCode++) {
						++charCount;
						if (this.inPageMode == 0) {
							this.output.write((byte) charArray[charCode]);
						} else {
							this.currentBuffer.write((byte) charArray[charCode]);
						}
					}
				} catch (UnsupportedEncodingException ex) {}
				++this.consecutiveChars;
				this.lastWasBreak = false;
			}
		}
		if (this.consecutiveChars != 0) {
			this.consecutiveChars = 0;
		}
		// Each printed byte, plus eight per tab, is charged once per call as character cost.
		this.costUnits += this.metrics.computeUnits(1, charCount);
		return this.output.toByteArray();
	}

	/**
	 * Interprets one ESC | sequence, with i pointing just past the bar. It returns the command
	 * bytes and stores in array[0] the characters consumed, counting the bar. An unrecognised
	 * letter consumes only the bar and any digits, so the rest prints as text. An optional number
	 * of up to 10 digits comes first, and the letter-only codes are tested only when there is no
	 * number.
	 */
	private byte[] parseEscape(final String s, int i, final int[] array) throws PrinterException {
		final CommandBuffer out = new CommandBuffer();
		int value = 0;
		boolean hasNumber = false;
		int consumed = 1;
		boolean proceed = true;
		if (i <= s.length() - 1) {
			if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
				try {
					int end;
					char digit;
					// For ESC | 25 l F, value becomes 25 and consumed 3 here; lF then adds 2.
					for (end = i; end < i + 10 && end < s.length() && ((digit = s.charAt(end)) >= '0' && digit <= '9'); end++) {
						value = value * 10 + (digit - 48);
					}
					consumed = 1 + (end - i);
					i = end;
					hasNumber = true;
				} catch (Throwable t) {
					array[0] = 1;
					return out.toByteArray();
				}
			} else if (s.startsWith("sL", i)) {
				consumed += 2;
				proceed = false;
			} else if (s.startsWith("bC", i)) {
				consumed += 2;
				out.write(new byte[] { 27, 71, 1 });
				proceed = false;
			} else if (s.startsWith("!bC", i)) {
				consumed += 3;
				out.write(this.commands.clearBold());
				proceed = false;
			} else if (s.startsWith("iC", i)) {
				consumed += 2;
				proceed = false;
			} else if (s.startsWith("!iC", i)) {
				consumed += 3;
				proceed = false;
			} else if (s.startsWith("rvC", i)) {
				consumed += 3;
				out.write(new byte[] { 29, 66, 1 });
				proceed = false;
			} else if (s.startsWith("!rvC", i)) {
				consumed += 4;
				out.write(this.commands.clearInvert());
				proceed = false;
			} else if (s.startsWith("tbC", i)) {
				consumed += 3;
				proceed = false;
			} else if (s.startsWith("!tbC", i)) {
				consumed += 4;
				proceed = false;
			} else if (s.startsWith("tpC", i)) {
				consumed += 3;
				proceed = false;
			} else if (s.startsWith("!tpC", i)) {
				consumed += 4;
				proceed = false;
			} else if (s.startsWith("cA", i)) {
				consumed += 2;
				out.write(this.commands.alignCenter());
				this.savedAlign = 1;
				proceed = false;
			} else if (s.startsWith("rA", i)) {
				consumed += 2;
				// With text already on the line in line mode, the current column is recorded so
				// fixRightAlignment can fill in the distance at the line's end. Otherwise the
				// printer's own right alignment is used.
				if (this.consecutiveChars != 0 && this.inPageMode != 1) {
					// placeholder position, patched once the line width is known
					out.write(new byte[] {
							27, 92, 0, 0
					});
					this.rightAlignStart = this.lineColumn;
					this.rightAlignWidth = 0;
				} else {
					out.write(this.commands.alignRight());
				}
				this.savedAlign = 2;
				proceed = false;
			} else if (s.startsWith("N", i)) {
				++consumed;
				out.write(this.buildHeaderCommands());
				this.savedAlign = 0;
				this.widthScale = 1;
				this.heightScale = 1;
				proceed = false;
			}
		}
		if (proceed) {
			// In page mode only the code is consumed. A missing number or one above 100 becomes
			// 100, and text already on the line is ended with a newline before the cut.
			if (s.startsWith("P", i)) {
				if (this.inPageMode != 0) {
					array[0] = consumed + 1;
					return out.toByteArray();
				}
				if (!hasNumber || value > 100) {
					value = 100;
				}
				++consumed;
				if (this.consecutiveChars != 0) {
					out.write("\n");
					this.consecutiveChars = 0;
				}
				out.write(this.commands.cutPaper(value));
				this.costUnits += this.metrics.computeUnits(3, 1);
				this.lastWasBreak = true;
			} else if (s.startsWith("fP", i)) {
				if (this.inPageMode != 0) {
					array[0] = consumed + 2;
					return out.toByteArray();
				}
				if (!hasNumber || value > 100) {
					value = 100;
				}
				consumed += 2;
				if (!this.lastWasBreak) {
					out.write(this.commands.feedDots(0));
				}
				final int cutPercent = value;
				int cutValue;
				if (value != 0 && cutPercent != 100) {
					if (cutPercent <= 0 || cutPercent >= 100) {
						throw new PrinterException(7001, "Cut value specified is incorrect\nValid values 1% to 100%");
					}
					cutValue = 66;
				} else {
					cutValue = 65;
				}
				out.write(new byte[] {
						29, 86, (byte) cutValue, 0
				});
				this.costUnits += this.metrics.computeUnits(4, 1);
				this.lastWasBreak = true;
			} else if (s.startsWith("sP", i)) {
				// sP has no page-mode check; it always feeds and then cuts.
				if (!hasNumber || value > 100) {
					value = 100;
				}
				consumed += 2;
				out.write(this.commands.feedDots(0 * this.metrics.getHorizontalScale()));
				out.write(this.commands.cutPaper(value));
				this.lastWasBreak = true;
			} else if (s.startsWith("B", i)) {
				++consumed;
				if (this.settings.bitmapMode != 0 && (this.inPageMode != 1 || value < 21)) {
					if (this.inPageMode == 1 || this.settings.rotation == 258 || this.settings.rotation == 257) {
						array[0] = 3;
						return out.toByteArray();
					}
					if (!this.lastWasBreak) {
						out.write(this.commands.feedDots(0));
					}
					out.write(this.commands.printNvBitmap(value, this.settings.bitmapMode));
					this.costUnits += this.metrics.computeUnits(7, 1);
				} else {
					if (value <= 0 || value > this.metrics.highestKey && value < 900) {
						array[0] = 3;
						return out.toByteArray();
					}
					if (this.metrics.elements.containsKey(new Integer(value))) {
						final BitmapJob bitmapJob = (BitmapJob) this.metrics.elements.get(new Integer(value));
						out.write(this.metrics.commands.feedDots(0));
						// In page mode the open line is closed, the graphic is built by
						// buildGraphicBytes and the position reset afterwards. The bitmap's height
						// and scaled width update printedRows and maxRowHeight.
						if (this.inPageMode == 1) {
							this.flushColumns();
							int left = 0;
							if (this.heightMap.size() == 0) {
								left = this.scaleVertical(this.settings.leftOffset);
							}
							final byte[] array3 = this.buildGraphicBytes(bitmapJob, left);
							out.write(array3);
							this.costUnits += this.metrics.computeUnits(6, array3.length);
							out.write(new byte[] {
									27, 36, 0, 0, 27, 92, 0, 0
							});
							this.printedRows = this.printedRows + bitmapJob.height + 1;
							final int n3 = bitmapJob.width * this.metrics.getVerticalScale();
							if (this.maxRowHeight < n3) {
								this.maxRowHeight = n3 + 1;
							}
						} else {
							if (!this.lastWasBreak) {
								out.write(this.commands.feedDots(0));
							}
							final byte[] bitmapBytes = this.settings.buildRasterCommand(bitmapJob, true);
							out.write(bitmapBytes);
							this.costUnits += this.metrics.computeUnits(6, bitmapBytes.length);
						}
						out.write(this.metrics.commands.feedDots(0));
					}
				}
				this.consecutiveChars = 0;
				this.lastWasBreak = true;
			} else if (s.startsWith("lF", i)) {
				consumed += 2;
				if (!hasNumber) {
					value = 1;
				}
				if (value > 9999) {
					value = 9999;
				}
				if (this.inPageMode == 0) {
					out.write(this.commands.feedLines(value));
				} else {
					if (value - 1 > 0) {
						this.currentBuffer.write(this.commands.feedLines(value - 1));
					}
					this.flushColumns();
				}
				this.consecutiveChars = 0;
				this.lastWasBreak = true;
			} else if (s.startsWith("uF", i)) {
				consumed += 2;
				if (!hasNumber) {
					value = 1;
				}
				if (value > 9999) {
					value = 9999;
				}
				// The scaled dot count is fed in steps of at most 255, so 600 dots become two 255
				// feeds and a 90.
				final int d2 = this.scaleHorizontal(value) * this.metrics.getHorizontalScale();
				final int n4 = d2 / 255;
				for (int j = 0; j < n4; ++j) {
					out.write(this.commands.feedDots(255));
				}
				out.write(this.commands.feedDots(d2 - n4 * 255));
				this.consecutiveChars = 0;
				this.lastWasBreak = true;
			} else if (s.startsWith("rF", i)) {
				consumed += 2;
				out.write((byte[]) null);
				this.consecutiveChars = 0;
				this.lastWasBreak = true;
			} else if (s.startsWith("E", i)) {
				if (!hasNumber) {
					value = 1;
				} else if (value > 999) {
					value = 999;
				}
				if (s.length() <= i + value) {
					value = s.length() - 1 - i;
				}
				consumed += value + 1;
				if (value > 0) {
					final int n5 = i + 1;
					final int rawEnd = n5 + value;
					out.write(s.substring(n5, rawEnd).getBytes());
				}
			} else if (s.startsWith("R", i)) {
				this.inBarcode = true;
				if (!hasNumber) {
					value = 1;
				} else if (value > 999) {
					value = 999;
				}
				if (s.length() <= i + value) {
					value = s.length() - 1 - i;
				}
				boolean failed = false;
				final CommandBuffer barcodeOut = new CommandBuffer();
				try {
					if (!this.settings.barcodeSupported) {
						throw new PrinterException(106, "Barcode is not supported.");
					}
					final BarcodeSpec barcodeSpec = new BarcodeSpec(this.symbologies, this.mapMode, this.metrics);
					barcodeSpec.parse(s.substring(i + 1, i + value + 1));
					if (barcodeSpec.symbology == 201) {
						throw new PrinterException(106, "PDF417 is not supported.");
					}
					if (!this.lastWasBreak && this.inPageMode == 0) {
						out.write(this.commands.feedDots(0));
					}
					// Line-mode placement: -1 left, -2 center, -3 right, and any non-negative
					// value a left margin.
					if (this.inPageMode == 0) {
						if (barcodeSpec.alignment == -1) {
							barcodeOut.write(this.metrics.commands.alignLeft());
						} else if (barcodeSpec.alignment == -2) {
							barcodeOut.write(this.metrics.commands.alignCenter());
						} else if (barcodeSpec.alignment == -3) {
							barcodeOut.write(this.metrics.commands.alignRight());
						} else if (barcodeSpec.alignment >= 0) {
							barcodeOut.write(this.metrics.commands.setLeftMargin(barcodeSpec.alignment));
						}
					}
					final int n7 = ReceiptPrinter.parseIntList(this.settings.lineHeightSpec)[this.fontIndex];
					// Outside symbology 204 in page mode, the part of the symbol's height beyond
					// one line is fed first. A mode % 48 of 1 adds 24 more dots before the symbol,
					// and 2 adds them after it.
					if (barcodeSpec.symbology != 204) {
						final int n8;
						if (this.inPageMode == 1 && (n8 = barcodeSpec.height - n7) > 0) {
							barcodeOut.write(new byte[] {
									27, 74, (byte) n8
							});
						}
						if (this.inPageMode == 1 && barcodeSpec.mode % 48 == 1) {
							barcodeOut.write(new byte[] { 27, 74, 24 });
						}
					}
					final BarcodeEncoder builder = new BarcodeEncoder(this.transport, this.compress);
					if (barcodeSpec.symbology == 204) {
						builder.prepareSymbol(barcodeSpec.data.getBytes(this.encodingName), barcodeSpec.data.getBytes(this.encodingName).length, barcodeSpec.scale);
						// In page mode the position first moves by -(n7 - 11) dots as a 16-bit
						// low/high pair; a 24-dot line gives -13, sent as 243 and 255.
						if (this.inPageMode == 1) {
							barcodeOut.write(29);
							barcodeOut.write('\\');
							barcodeOut.write((char) -(n7 - 3 - 8) % 256);
							barcodeOut.write((char) -(n7 - 3 - 8) / 256);
						}
						barcodeOut.write(BarcodeEncoder.encodeQr(barcodeSpec.data.getBytes(this.encodingName), barcodeSpec.data.getBytes(this.encodingName).length, barcodeSpec.scale, this.settings.qrEcLevel));
						if (this.inPageMode == 1) {
							// The feed then covers n7 - 3 plus the symbol height plus 2 dots, so
							// 300 goes out as 255 and 45.
							int remaining = n7 - 3 + builder.getSymbolHeight() + 2;
							int step;
							// feed past the symbol in steps of at most 255 dots
							do {
								if (255 < remaining) {
									step = 255;
								} else {
									step = remaining;
								}
								barcodeOut.write(27);
								barcodeOut.write('J');
								barcodeOut.write(step);
							} while ((remaining -= step) != 0);
						}
					} else {
						final byte[] a2 = builder.encode(barcodeSpec.data, barcodeSpec.symbology, barcodeSpec.height, barcodeSpec.scale, barcodeSpec.mode, this.fontIndex);
						if (this.inRasterMode == 1) {
							int b5 = 0;
							// In raster mode only a positive explicit alignment moves the symbol;
							// it is scaled and sent as ESC $ 0 0 then ESC \.
							if (barcodeSpec.alignment != -2 && barcodeSpec.alignment != -3 && barcodeSpec.alignment > 0) {
								b5 = this.scaleVertical(barcodeSpec.alignment);
							}
							if (b5 != 0) {
								barcodeOut.write(new byte[] {
										27, 36, 0, 0, 27, 92, (byte) (b5 % 256), (byte) (b5 / 256)
								});
							}
						}
						barcodeOut.write(a2);
						// In page mode one line height is fed, printedRows and maxRowHeight are
						// updated from the symbol, and the line is closed.
						if (this.inPageMode == 1) {
							barcodeOut.write(new byte[] {
									27, 74, (byte) n7
							});
							this.printedRows = this.printedRows + barcodeSpec.height + 1;
							if (this.maxRowHeight < builder.getRowHeight()) {
								this.maxRowHeight = builder.getRowHeight() + 1;
							}
							this.flushColumns();
						}
						if (this.inPageMode == 1 && barcodeSpec.mode % 48 == 2) {
							barcodeOut.write(new byte[] { 27, 74, 24 });
						}
						// The paragraph alignment from cA or rA is restored after the symbol's
						// own.
						if (this.savedAlign == 0) {
							barcodeOut.write(this.metrics.commands.alignLeft());
						} else if (this.savedAlign == 1) {
							barcodeOut.write(this.metrics.commands.alignCenter());
						} else if (this.savedAlign == 2) {
							barcodeOut.write(this.metrics.commands.alignRight());
						}
					}
					barcodeOut.write(this.metrics.commands.setLeftMargin(0));
					barcodeOut.write(this.commands.enableAutoStatusBack());
				} catch (Exception ex) {
					failed = true;
					this.inBarcode = false;
				}
				// Barcode cost is charged only when the symbol was written.
				if (!failed) {
					out.write(barcodeOut.toByteArray());
					this.costUnits += this.metrics.computeUnits(5, 1);
				}
				consumed += value + 1;
				this.inBarcode = false;
				this.lastWasBreak = true;
			} else if (s.startsWith("fT", i)) {
				// fT needs a number; without one only the bar is consumed. 0 and 1 select font 0,
				// 2 selects font 1, 3 selects font 2, and any other value throws.
				if (!hasNumber) {
					array[0] = 1;
					return out.toByteArray();
				}
				int n12;
				if (value == 0) {
					n12 = 0;
				} else if (value == 1) {
					n12 = 0;
				} else if (value == 2) {
					n12 = 1;
				} else {
					if (value != 3) {
						throw new PrinterException(106, "The input value is wrong.");
					}
					n12 = 2;
				}
				this.fontIndex = n12;
				consumed += 2;
				out.write(this.commands.selectFont(n12));
				this.settings.selectFontMetrics(n12);
			} else if (s.startsWith("uC", i)) {
				consumed += 2;
				if (!hasNumber) {
					value = 1;
				}
				out.write(this.commands.setUnderline(value));
			} else if (s.startsWith("rC", i)) {
				// No number, or 2, selects the second color; any other number selects the first.
				consumed += 2;
				if (!hasNumber) {
					out.write(this.commands.selectColorTwo());
				} else {
					switch (value) {
					case 2: {
						out.write(this.commands.selectColorTwo());
						break;
					}
					default: {
						out.write(this.commands.selectColorOne());
						break;
					}
					}
				}
			} else if (s.startsWith("sC", i)) {
				consumed += 2;
			} else if (s.startsWith("C", i)) {
				// C1 to C4 set width by height scales of 1x1, 2x1, 1x2 and 2x2. Any other number
				// consumes only the bar.
				++consumed;
				int widthFactor = 1;
				int heightFactor = 1;
				switch (value) {
				case 1: {
					this.widthScale = 1;
					this.heightScale = 1;
					break;
				}
				case 2: {
					widthFactor = 2;
					this.widthScale = 2;
					this.heightScale = 1;
					break;
				}
				case 3: {
					heightFactor = 2;
					this.heightScale = 2;
					this.widthScale = 1;
					break;
				}
				case 4: {
					widthFactor = 2;
					heightFactor = 2;
					this.widthScale = 2;
					this.heightScale = 2;
					break;
				}
				default: {
					array[0] = 1;
					return out.toByteArray();
				}
				}
				// GS ! with double width (0x10) and double height (0x01) bits
				final byte[] sizeCommand = new byte[3];
				sizeCommand[0] = 29;
				sizeCommand[1] = 33;
				sizeCommand[2] = 0;
				if (widthFactor == 2) {
					sizeCommand[2] |= 0x10;
				}
				if (heightFactor == 2) {
					sizeCommand[2] |= 1;
				}
				out.write(new String(sizeCommand).getBytes());
			} else if (s.startsWith("hC", i)) {
				// hC and vC each set one axis of setCharacterScale and resend the other axis from
				// its saved value.
				consumed += 2;
				if (!hasNumber) {
					value = 1;
				}
				out.write(this.commands.setCharacterScale(value, this.savedHeightScale));
				this.savedWidthScale = value;
				this.widthScale = value;
			} else if (s.startsWith("vC", i)) {
				consumed += 2;
				if (!hasNumber) {
					value = 1;
				}
				out.write(this.commands.setCharacterScale(this.savedWidthScale, value));
				this.savedHeightScale = value;
				this.heightScale = value;
			} else if (s.startsWith("iC", i)) {
				consumed += 2;
			}
		}
		array[0] = consumed;
		return out.toByteArray();
	}

	/**
	 * Converts map-mode units to dots through metrics, passing 1 as the middle argument;
	 * scaleHorizontal below does the same.
	 */
	private int scaleVertical(final int n) {
		return this.metrics.scaleVertical(this.mapMode, 1, n);
	}

	private int scaleHorizontal(final int n) {
		return this.metrics.scaleHorizontal(this.mapMode, 1, n);
	}

	/**
	 * The baseline style block: scales reset with both saved values cleared, left alignment, and
	 * bold, underline, color and invert all off. It is written at the start of each renderString
	 * call, after a lone CR, and for N.
	 */
	private byte[] buildHeaderCommands() throws PrinterException {
		final CommandBuffer out = new CommandBuffer();
		this.savedWidthScale = 0;
		this.savedHeightScale = 0;
		out.write(this.commands.setCharacterScale(this.savedWidthScale, this.savedHeightScale));
		out.write(this.commands.alignLeft());
		out.write(this.commands.clearBold());
		out.write(this.commands.clearUnderline());
		out.write(this.commands.selectColorOne());
		out.write(this.commands.clearInvert());
		return out.toByteArray();
	}

	private byte[] buildResetCommands() {
		final CommandBuffer out = new CommandBuffer();
		out.write((byte[]) null);
		return out.toByteArray();
	}

	public final void setSettings(final ReceiptPrinter settings) {
		this.settings = settings;
	}

	/**
	 * Printer setup written once per renderString. It sets motion units from the metrics' dpi with
	 * GS P, line spacing with ESC 3, and the settings font and right spacing, ignoring a failure
	 * of either. Upside-down printing is turned on when rotation has all bits of 0x103 set and
	 * settings.pageBuffer is empty; code page 932 adds FS &, and print density 2 adds the second
	 * color.
	 */
	private byte[] buildFooterCommands() {
		final CommandBuffer out = new CommandBuffer();
		final int verticalDpi = this.metrics.getVerticalDpi();
		final int horizontalDpi = this.metrics.getHorizontalDpi();
		out.write(new byte[] {
				29, 80, (byte) verticalDpi, (byte) horizontalDpi
		});
		final int a = this.scaleHorizontal(this.settings.lineSpacing);
		out.write(new byte[] {
				27, 51, (byte) a
		});
		try {
			out.write(this.commands.selectFont(this.settings.fontIndex));
		} catch (PrinterException ex) {}
		try {
			out.write(this.commands.setRightSpacing(this.settings.rightSpacing));
		} catch (PrinterException ex2) {}
		if ((this.settings.rotation & 0x103) == 259 && this.settings.pageBuffer.size() == 0) {
			out.write(new byte[] { 27, 123, 1 });
		} else {
			out.write(this.commands.clearUpsideDown());
		}
		if (this.settings.codePage == 932) {
			out.write(new byte[] { 28, 38 });
		}
		if (this.settings.printDensity == 2) {
			out.write(this.commands.selectColorTwo());
		}
		return out.toByteArray();
	}

	/**
	 * Closes the current page line and opens the next, acting only when the line holds characters
	 * or a barcode has just ended a line. The trailing ESC J is lineSpacing plus 3 dots per extra
	 * height multiple, less lineSpacing after a barcode. The leading feed becomes the tallest font
	 * row, and in raster mode the position chunk gets the line's center or right offset. heightMap
	 * is then emptied and a new buffer is appended.
	 */
	private void flushColumns() {
		final int columnPosition = this.columnPosition;
		if (this.heightMap.size() > 0 || this.lastWasBreak && this.inBarcode) {
			if (this.maxRowHeight < this.columnPosition) {
				this.maxRowHeight = this.columnPosition;
			}
			int n3 = 1;
			for (final Integer n4 : (Set<Integer>) this.heightMap.keySet()) {
				final HashMap hashMap = (HashMap) this.heightMap.get(n4);
				for (final Iterator iterator1 = hashMap.keySet().iterator(); iterator1.hasNext();) {
					final HashMap hashMap3 = (HashMap) hashMap.get(iterator1.next());
					final Iterator iterator3 = hashMap3.keySet().iterator();
					while (iterator3.hasNext()) {
						for (final Integer n6 : (Set<Integer>) ((HashMap) hashMap3.get(iterator3.next())).keySet()) {
							if (n3 < n6.intValue()) {
								n3 = n6;
							}
						}
					}
				}
			}
			// A lineSpacing of 30 with a double-height run gives 33.
			int n10 = this.lineSpacing + (3 * n3 - 3);
			if (this.lastWasBreak && this.inBarcode) {
				n10 -= this.lineSpacing;
			}
			this.currentBuffer.write(new byte[] {
					27, 74, (byte) n10
			});
			this.pageBuffers.set(this.pageBuffers.size() - 1, this.currentBuffer);
			this.columnPosition = 0;
			int n11 = 1;
			int n12 = 1;
			int n13 = 24;
			final int[] spec = ReceiptPrinter.parseIntList(this.settings.lineHeightSpec);
			for (final Integer n14 : (Set<Integer>) this.heightMap.keySet()) {
				final HashMap hashMap4 = (HashMap) this.heightMap.get(n14);
				for (final Iterator iterator2 = hashMap4.keySet().iterator(); iterator2.hasNext();) {
					final HashMap hashMap6 = (HashMap) hashMap4.get(iterator2.next());
					final Iterator iterator8 = hashMap6.keySet().iterator();
					while (iterator8.hasNext()) {
						for (final Integer n16 : (Set<Integer>) ((HashMap) hashMap6.get(iterator8.next())).keySet()) {
							final int rowDots = spec[n14.intValue()];
							if (n12 < rowDots * n16.intValue()) {
								n11 = n16;
								n13 = rowDots;
								n12 = rowDots * n16.intValue();
							}
						}
					}
				}
			}
			this.currentBuffer.chunks.set(0, new byte[] { 27, 74, (byte) n12 });
			final byte[] c;
			// columnPosition was saved before the reset, so the offset uses the finished line's
			// width.
			if (this.inRasterMode == 1 && (c = this.alignmentOffset(columnPosition)) != null) {
				this.currentBuffer.chunks.set(this.bufferIndex, c);
			}
			this.heightMap = new HashMap();
			this.printedRows += n12;
			this.currentBuffer = new CommandBuffer();
			this.pageBuffers.add(this.currentBuffer);
			this.currentBuffer.write(new byte[] {
					27, 74, 0
			});
			// In raster mode the new buffer's second chunk is the position command, which makes
			// bufferIndex 1. Outside raster mode no offset is ever written.
			if (this.inRasterMode == 1) {
				this.currentBuffer.write(new byte[] {
						27, 36, 0, 0, 27, 92, 0, 0
				});
				this.bufferIndex = 1;
			}
			return;
		}
	}

	/**
	 * Works out how far right-aligned text must move to end at baseWidth, and writes that distance
	 * into the newest ESC \ 0 0 chunk of output. A width of 576, start 200 and text width 120 give
	 * 256, sent as 0 and 1. With nothing pending, or no room left, the move stays at zero.
	 */
	private void fixRightAlignment() {
		if (this.rightAlignStart == 0) {
			return;
		}
		final int j = this.scaleVertical(this.settings.baseWidth) - this.rightAlignStart - this.rightAlignWidth;
		if (j <= 0) {
			return;
		}
		// patch the last placeholder position written for right alignment
		for (int i = this.output.chunks.size() - 1; i >= 0; --i) {
			final byte[] array;
			if ((array = (byte[]) this.output.chunks.elementAt(i)).length != 4 || array[0] != 27 || array[1] != 92 || array[2] != 0 || array[3] != 0) {
				continue;
			}
			final int n = j % 256;
			final int n2 = j / 256;
			this.output.chunks.set(i, new byte[] {
					27, 92, (byte) n, (byte) n2
			});
			break;
		}
		this.rightAlignWidth = 0;
		this.rightAlignStart = 0;
	}

	/**
	 * Returns ESC $ 0 0 plus ESC \ moving a line of width n to the center (savedAlign 1) or to the
	 * right edge (2) of printableWidth. Left alignment, or n of 0 or less, gives null, so the
	 * existing position chunk stays. With width 512 and n 200, center is 156 and right is 312,
	 * sent as 56 and 1.
	 */
	private byte[] alignmentOffset(final int n) {
		byte[] array = null;
		if (n > 0) {
			if (this.savedAlign == 1) {
				final int b = (this.printableWidth - n) / 2;
				array = new byte[] {
						27, 36, 0, 0, 27, 92, (byte) (b % 256), (byte) (b / 256)
				};
			} else if (this.savedAlign == 2) {
				final int b2 = this.printableWidth - n;
				array = new byte[] {
						27, 36, 0, 0, 27, 92, (byte) (b2 % 256), (byte) (b2 / 256)
				};
			}
		}
		return array;
	}

	/**
	 * Builds a downloaded image for page mode: GS * with the width in bytes, ceil(width / 8), and
	 * the height rounded up to 32 dots and counted in 8-dot units, so 100 by 50 gives 13 and 8.
	 * The following feed is that padded height less the line height minus 3, so 64 dots with a
	 * 24-dot line feed 43. GS / prints the image and GS L 0 0 clears the margin; a failed or null
	 * raster returns null.
	 */
	private byte[] buildGraphicBytes(final BitmapJob bitmapJob, int b) {
		byte[] array = null;
		final int width = bitmapJob.width;
		final int height = bitmapJob.height;
		final int n = (width + 7) / 8;
		final int n3 = (height + 31) / 32 << 2;
		final int n4 = bitmapJob.width * this.metrics.getVerticalScale();
		byte[] raster;
		try {
			raster = bitmapJob.converter.toRaster();
		} catch (PrinterException ex) {
			return null;
		}
		if (raster != null) {
			final CommandBuffer out = new CommandBuffer();
			out.write(new byte[] {
					29, 42, (byte) n, (byte) n3
			});
			out.write(raster);
			final int n5 = (n3 << 3) - (this.scaleHorizontal(this.settings.lineHeight) - 3);
			for (int n6 = n5 / 255, i = 0; i < n6; ++i) {
				out.write(new byte[] { 27, 74, (byte) 255 });
			}
			out.write(new byte[] { 27, 74, (byte) (n5 % 255) });
			// Placement follows savedAlign first, then the job's alignment, whose positive value
			// is used unscaled, then the given offset.
			if (this.inRasterMode == 1) {
				if (this.savedAlign == 1) {
					b = (this.printableWidth - n4) / 2;
				} else if (this.savedAlign == 2) {
					b = this.printableWidth - n4;
				} else {
					final int offset;
					if ((offset = bitmapJob.alignment) == -2) {
						b = (this.printableWidth - n4) / 2;
					} else if (offset == -3) {
						b = this.printableWidth - n4;
					} else if (offset > 0) {
						b = offset;
					}
				}
				if (b != 0) {
					out.write(new byte[] {
							27, 36, 0, 0, 27, 92, (byte) (b % 256), (byte) (b / 256)
					});
				}
			}
			out.write(new byte[] {
					29, 47, 0
			});
			out.write(new byte[] {
					29, 76, 0, 0
			});
			return out.toByteArray();
		}
		return array;
	}

	/**
	 * Emits the bitmap as 24-dot strips. Each strip is its own GS * with height 3 and width strip
	 * length / 24, so a 480-byte strip gives 20, followed by a feed, an optional position and GS /
	 * 0. Conversion errors propagate and null strips give null.
	 */
	private byte[] buildListGraphic(final BitmapJob bitmapJob, final int b) {
		byte[] array = null;
		int left = 0;
		final int n = bitmapJob.width * this.metrics.getVerticalScale();
		List stripList;
		try {
			stripList = bitmapJob.converter.toStrips();
		} catch (PrinterException ex) {
			throw ex;
		}
		// Outside raster mode left stays 0, so no position is written.
		if (this.inRasterMode == 1) {
			if (this.savedAlign == 1) {
				left = (this.printableWidth - n) / 2;
			} else if (this.savedAlign == 2) {
				left = this.printableWidth - n;
			} else {
				final int offset;
				if ((offset = bitmapJob.alignment) == -2) {
					left = (this.printableWidth - n) / 2;
				} else if (offset == -3) {
					left = this.printableWidth - n;
				} else if (offset > 0) {
					left = offset;
				} else {
					left = b;
				}
			}
		}
		if (stripList != null) {
			final CommandBuffer out = new CommandBuffer();
			// The first strip feeds 24 less the line height minus 3; every later strip feeds a
			// full 24.
			final int n2 = 24 - (this.scaleHorizontal(this.settings.lineHeight) - 3);
			for (int n3 = 0; n3 < stripList.size(); ++n3) {
				final byte[] array2 = (byte[]) stripList.get(n3);
				final int n4 = array2.length / 24;
				out.write(new byte[] {
						29, 42, (byte) n4, 3
				});
				out.write(array2);
				if (n3 == 0) {
					out.write(new byte[] {
							27, 74, (byte) n2
					});
				} else {
					out.write(new byte[] { 27, 74, 24 });
				}
				if (left != 0) {
					out.write(new byte[] {
							27, 36, 0, 0, 27, 92, (byte) (left % 256), (byte) (left / 256)
					});
				}
				out.write(new byte[] {
						29, 47, 0
				});
			}
			out.write(new byte[] {
					29, 76, 0, 0
			});
			return out.toByteArray();
		}
		return array;
	}

	/**
	 * Sends the packed image through GS ( L: the store header, the packed bytes, a feed, an
	 * optional position, then the print header. Packed data longer than 393216 bytes throws
	 * PrinterException 206, and a job without packed data returns null.
	 */
	private byte[] buildCompressedGraphic(final BitmapJob bitmapJob, final int b) {
		byte[] array = null;
		byte[] array2 = null;
		final int width = bitmapJob.width;
		int height = bitmapJob.height;
		final int n = bitmapJob.width * this.metrics.getVerticalScale();
		try {
			if (bitmapJob.packed != null && (array2 = bitmapJob.packed.pack(0, false)).length > 393216) {
				throw new PrinterException(206, (byte) 0);
			}
		} catch (PrinterException ex) {
			throw ex;
		}
		if (array2 != null) {
			final CommandBuffer out = new CommandBuffer();
			out.write(new byte[] {
					29, 40, 76, 5, 0, 48, 81, 67, 76, 82
			});
			out.write(array2);
			// Heights below 21 are raised to 21 for the first feed, and the difference is taken
			// back after printing.
			if (height < 21) {
				height = 21;
			}
			final int d2 = this.scaleHorizontal(this.settings.lineHeight);
			final int n2 = height - (d2 - 3);
			for (int n3 = n2 / 255, i = 0; i < n3; ++i) {
				out.write(new byte[] { 27, 74, (byte) 255 });
			}
			out.write(new byte[] { 27, 74, (byte) (n2 % 255) });
			if (this.inRasterMode == 1) {
				int left;
				if (this.savedAlign == 1) {
					left = (this.printableWidth - n) / 2;
				} else if (this.savedAlign == 2) {
					left = this.printableWidth - n;
				} else {
					final int offset;
					if ((offset = bitmapJob.alignment) == -2) {
						left = (this.printableWidth - n) / 2;
					} else if (offset == -3) {
						left = this.printableWidth - n;
					} else if (offset > 0) {
						left = offset;
					} else {
						left = b;
					}
				}
				if (left != 0) {
					out.write(new byte[] {
							27, 36, 0, 0, 27, 92, (byte) (left % 256), (byte) (left / 256)
					});
				}
			}
			out.write(new byte[] {
					29, 40, 76, 6, 0, 48, 85, 48, 48, 1, 1
			});
			// Takes back the padding. A 10-dot image with a 24-dot line gives 21 - 11 = 10 dots
			// forward, and a negative result writes 27, 75 with its magnitude.
			final int n4 = d2 - 3 - (height - bitmapJob.height);
			if (n4 > 0) {
				out.write(new byte[] {
						27, 74, (byte) n4
				});
			} else if (n4 < 0) {
				out.write(new byte[] { 27, 75, (byte) -n4 });
			}
			out.write(new byte[] {
					29, 76, 0, 0
			});
			return out.toByteArray();
		}
		return array;
	}

	public final boolean wasLastBreak() {
		return this.lastWasBreak;
	}

	/**
	 * Sum of all cost units since construction; nothing resets it.
	 */
	public final long getCostUnits() {
		return this.costUnits;
	}
}
