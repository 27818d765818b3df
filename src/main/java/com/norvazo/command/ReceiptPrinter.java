/*
 * Drives a receipt printer by keeping its layout state and turning text, bitmaps and barcodes into
 * byte commands sent over a Transport. Lengths are stored in the current map-mode units and are
 * converted to printer dots through model whenever a command is built. Output takes one of three
 * routes. While lineMode is 1 it is collected in lineBuffers. While the relevant rotation is 257
 * or 258 it is queued as HashMap entries in pageBuffer and rendered later by setRotation.
 * Otherwise it is built at once and either queued in bufferedCommands while buffering, or passed
 * to writeToDevice, which waits for a matching reply. connect must run before any call that
 * touches transport, and most setters refuse to work until openConnection has set connectionState
 * to 2.
 */
package com.norvazo.command;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.norvazo.printer.exception.PrinterException;
import com.norvazo.printer.base.TransportException;
import com.norvazo.sdk.port.TransportFactory;
import com.norvazo.printer.base.Transport;
import com.norvazo.log.DumpWriter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Being abstract, this class is used through a subclass. model, commands, the spec strings and
 * profile are dereferenced without null checks, so they must be filled in before any printing or
 * font method runs.
 */
public abstract class ReceiptPrinter extends PrinterBase {

    /**
     * Static, so every instance shares it. Each constructor call zeroes the first 14 bytes of all
     * three rows, so creating a second printer object also resets these values for the first.
     */
    private static byte[][] statusBuffers = new byte[3][16];
    private static volatile boolean sharedFlag = false;
    /**
     * Current rotation code. 1 is normal and 259 is upside-down output handled inline; 257 and 258
     * send text into pageBuffer. setRotation stores only these four values after masking off the
     * flag bits. cutPaper skips work unless the code is 1 or 259, and setPrintMode refuses
     * anything but 1.
     */
    protected int rotation = 1;
    /**
     * Rotation applied to barcodes. setRotation copies the main rotation here only when the caller
     * sets bit 0x1000; otherwise it stays 1 and barcodes print unrotated.
     */
    private int barcodeRotation = 1;
    /**
     * Rotation applied to bitmaps. setRotation copies the main rotation here only when bit 0x2000
     * is set. A value of 259 makes the image builders mirror the image and its alignment.
     */
    private int bitmapRotation = 1;
    private volatile boolean busy = false;
    private volatile boolean stopped = false;
    protected int fontIndex = 0;
    private String address = null;
    /**
     * Comma-separated list in which each entry is a single char whose code point is a barcode type
     * number, as built by resetDefaults. printBarcode tokenizes it to decide whether a type is
     * allowed, and the renderers receive it through configure.
     */
    private String symbologies = null;
    /**
     * Chooses the prefix printBarcode adds to type 110 data that lacks one: 0, 1 and 2 pick "{A",
     * "{B" and "{C". With the default of 110 no case matches, so "{B" is used.
     */
    private int charsetIndex = 110;
    /**
     * Printer model object used for unit scaling (scaleHorizontal and scaleVertical), command
     * building (commands), stored bitmaps (putElement, removeElement, elements), the keyLimit
     * counter for rotated bitmaps, and computeUnits for extra reply waiting time.
     */
    protected PrintConfig model;
    /**
     * Its enableAutoStatusBack bytes are appended after flushLines output, the storage-type-1
     * bitmap batch and every direct barcode, and are sent by resetState after initialization.
     */
    protected EscPosCommands commands = null;
    /**
     * Byte arrays queued while buffering is true. setBufferingState(12) concatenates them in
     * insertion order into one write, and resetState discards them without sending.
     */
    protected Vector bufferedCommands = new Vector();
    /**
     * When true, form feeds, flushed lines, images, barcodes, inline text and rendered page data
     * are queued instead of written. Only setBufferingState and resetState switch it back off.
     */
    protected boolean buffering = false;
    /**
     * Cut flag passed with the buffered batch. sendImage sets it for each queued image, so the
     * last queued image decides it (true only for print mode 8).
     */
    private boolean pendingCut = false;
    /**
     * Set by every non-null writeText call and cleared when buffered text is queued. It selects
     * both the rotation given to the renderer and whether the text joins the buffer.
     */
    private boolean inlineText = false;
    /**
     * Bitmap storage route used by setBitmap. 0 keeps images in model only, 1 re-sends all stored
     * images as one batch, and any other value writes a single image to device storage. The
     * constructor sets it to 1.
     */
    protected int storageType = 0;
    /**
     * Byte limit checked against the batch total (storage type 1) or the single registration body
     * (other types) before anything is sent.
     */
    protected int bitmapCapacity = 393216;
    /**
     * When 0, setBitmap counts each image's size as whole 1024-byte blocks of 1020 data bytes: a
     * 2000-byte image gives (2000+1019)/1020 = 2 blocks, counted as 2048.
     */
    protected int bitmapMode = 1;
    protected int fontHeight = 12;
    /**
     * Comma-separated integer lists indexed by font number, parsed with parseIntList.
     * lineHeightSpec and charWidthSpec hold dot values per font; all must have an entry for every
     * font index used.
     */
    protected String charSpec = null;
    protected String lineHeightSpec = null;
    protected String charWidthSpec = null;
    /**
     * Maps a font number to the fontIndex sent to the encoders; the constructor maps 0, 1, 2 to
     * themselves.
     */
    private String fontSpec = null;
    /**
     * Extra per-font spacing taken from spacingSpec by selectFontMetrics; the constructor's spec
     * makes it 0 for fonts 0 to 2.
     */
    protected int rightSpacing = 0;
    private String spacingSpec = null;
    /**
     * Together with a non-null dumpWriter, makes writeToDevice copy every outgoing command to the
     * dump before sending. sendBytes bypasses it.
     */
    protected boolean dataLogging = false;
    /**
     * PDF417 column, row and error-correction values stored by printPdf417 for the type 201
     * encoder call. They stay set for later calls.
     */
    private int barcodeColumns = 0;
    private int barcodeRows = 0;
    private int barcodeEcc = 0;
    /**
     * Error-correction level stored by printQrCode and read only by the type 204 branch of
     * printBarcode.
     */
    protected int qrEcLevel = 0;
    private int barcodeWidthDots = 0;
    private int barcodeHeightDots = 0;
    /**
     * Chooses the reply sendCommand waits for. When true it appends a status query carrying four
     * marker bytes and expects them echoed; when false it appends GET_MAKER_NAME and expects
     * makerName.
     */
    protected boolean sendStatusQuery = true;
    /**
     * Passed to every PageRenderer and BarcodeEncoder created here.
     */
    protected boolean compressEnabled = true;
    /**
     * Print mode 8 (packed binary bitmaps) is rejected with code 106 unless this is true.
     */
    protected boolean extendedMode = false;
    /**
     * Filled by verifyDevice with one of its two fixed maker strings, including the trailing zero
     * char. sendCommand needs it whenever sendStatusQuery is false.
     */
    private String makerName = null;
    /**
     * Raw device-ID text collected by verifyDevice, ending with the zero byte that stopped the
     * read.
     */
    private String rawResponse = null;
    protected int codePage = 0;
    /**
     * Paper size in dots. openConnection derives pageSize[1] from it, and computeDotsPerUnit
     * divides it by a character width.
     */
    protected int paperWidthDots = 936;
    protected boolean barcodeSupported = false;
    protected boolean rotate90Supported = false;
    /**
     * Bit flags. Bit 2 must be set for sendFormFeed(2); the constructor clears all bits.
     */
    protected int capabilities = 0;
    protected boolean cutterSupported = false;
    protected boolean rotate180Supported = false;
    protected int offsetMode = 0;
    private int mapMode = 0;
    protected int defaultMode = 0;
    protected String profile = null;
    protected int lineHeight = 0;
    protected int lineSpacing = 0;
    protected int lineFeedUnit = 0;
    protected int baseWidth = 0;
    protected int heightDots = 0;
    /**
     * Selects the barcode layout branch in printBarcode: 1 or 259 choose a plain rotation command,
     * other values add a region setup and extra feeds.
     */
    protected int feedMode = 0;
    private boolean modeSettable = true;
    /**
     * Page width [0] and height [1] in map units, set by openConnection and converted by
     * setMapMode. setPrintArea checks both area corners against it.
     */
    protected int[] pageSize = new int[2];
    /**
     * openConnection sets 10, or 15 when storageType is 0.
     */
    private int statusFlags = 0;
    protected int leftOffset = 0;
    /**
     * Print area x, y, width, height in map units. clearPrintArea converts it to dots for its
     * region command.
     */
    protected int[] printArea = new int[4];
    protected int orientation = 0;
    /**
     * 2 means open. Only openConnection sets it to 2, and nothing in this class sets it back, so
     * disconnect leaves it at 2.
     */
    private int connectionState = 0;
    protected int verticalPosition = 0;
    protected DumpWriter dumpWriter = null;
    /**
     * Entries of "PrintData" text plus "RecLineSpacing" collected while text, bitmaps or barcodes
     * use rotation 257 or 258. setRotation renders and sends them, then replaces the list.
     */
    protected List pageBuffer = new ArrayList();
    public boolean dirty = false;
    /**
     * 3 is direct output. 1 means text, images and barcodes are rendered unrotated and collected
     * in lineBuffers until setPrintMode(2) or (3) prints them, or (4) discards them.
     */
    protected int lineMode = 3;
    protected Vector lineBuffers = new Vector();
    /**
     * True when output is at the start of a line. The image builders insert feedDots(0) first when
     * it is false, and writeText sets it from whether the rendered text ended with a break.
     */
    private boolean lineStart = true;
    protected String charsetName = "";
    /**
     * Base wait in milliseconds for a reply to written commands; sendCommand adds pendingDelay to
     * it.
     */
    protected long timeout = 8000L;
    /**
     * Extra reply wait from model.computeUnits: addDelay accumulates it for buffered output,
     * setDelay replaces it before a direct write. flushLines, buffer flushes and resetState clear
     * it.
     */
    private long pendingDelay = 0L;

    /**
     * Marks barcode, both rotations and cutting as supported and sets map mode 1, with font specs
     * mapping fonts 0 to 2 to indices 0 to 2 with no extra spacing. The width, height and line
     * spacing stay 0 until a subclass or selectFontMetrics fills them.
     */
    public ReceiptPrinter() {
        this.barcodeSupported = true;
        this.rotate90Supported = true;
        this.capabilities = 0;
        this.cutterSupported = true;
        this.rotate180Supported = true;
        this.lineFeedUnit = 0;
        this.defaultMode = 1;
        this.offsetMode = 0;
        this.mapMode = 1;
        this.feedMode = 1;
        this.modeSettable = true;
        this.pageSize[0] = 0;
        this.pageSize[1] = 0;
        this.statusFlags = 0;
        this.leftOffset = 0;
        this.printArea[0] = 0;
        this.printArea[1] = 0;
        this.printArea[2] = 0;
        this.printArea[3] = 0;
        this.orientation = 0;
        this.connectionState = 0;
        this.verticalPosition = 0;
        this.storageType = 1;
        this.charSpec = "";
        this.lineHeightSpec = "";
        this.charWidthSpec = "";
        this.fontSpec = "0,1,2";
        this.spacingSpec = "0,0,0";
        // Clears columns 0 to 13 of the shared rows; columns 14 and 15 keep their values.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 14; j++) {
                statusBuffers[i][j] = 0;
            }
        }
    }

    public final int getMapMode() {
        return this.mapMode;
    }

    public final synchronized void setMapMode(int mode) {
        switch (mode) {
            case 1, 2, 3, 4:
                if (mode != this.mapMode) {
                    // Horizontal quantities go through scaleUnits (model.scaleHorizontal) and
                    // vertical ones through unscaleUnits (model.scaleVertical). Both still receive
                    // the old mode as their source.
                    this.baseWidth = this.scaleUnits(this.mapMode, mode, this.baseWidth);
                    this.lineHeight = this.unscaleUnits(this.mapMode, mode, this.lineHeight);
                    this.lineSpacing = this.scaleUnits(this.mapMode, mode, this.lineSpacing);
                    this.pageSize[0] = this.scaleUnits(this.mapMode, mode, this.pageSize[0]);
                    this.pageSize[1] = this.unscaleUnits(this.mapMode, mode, this.pageSize[1]);
                    this.printArea[0] = this.scaleUnits(this.mapMode, mode, this.printArea[0]);
                    this.printArea[1] = this.unscaleUnits(this.mapMode, mode, this.printArea[1]);
                    this.printArea[2] = this.scaleUnits(this.mapMode, mode, this.printArea[2]);
                    this.printArea[3] = this.unscaleUnits(this.mapMode, mode, this.printArea[3]);
                    this.leftOffset = this.scaleUnits(this.mapMode, mode, this.leftOffset);
                    this.verticalPosition = this.unscaleUnits(this.mapMode, mode, this.verticalPosition);
                    // Updated last because each conversion above must read the old mode.
                    this.mapMode = mode;
                }
                break;
            default:
                break;
        }
    }

    protected void initialize() {
    }

    /**
     * Returns "width,height" in map units, for example "512,2000", or an empty string while not
     * open.
     */
    public String getPageSizeText() {
        String ans = "";
        if (this.connectionState == 2) {
            ans = "" + this.pageSize[0] + "," + this.pageSize[1];
        }
        return ans;
    }

    public final int getStatusFlags() {
        return this.statusFlags;
    }

    public final int getLeftOffset() {
        return this.leftOffset;
    }

    /**
     * Accepts only a non-negative offset while connectionState is 2; otherwise throws code 106 and
     * keeps the old value.
     */
    public final void setLeftOffset(int offset) throws PrinterException {
        boolean isLeftOffsetLegal = false;
        if ((this.connectionState == 2) && (offset >= 0)) {
            isLeftOffsetLegal = true;
        }
        if (isLeftOffsetLegal == true) {
            this.leftOffset = offset;
        }
        else {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
    }

    public final String getPrintAreaText() {
        String ans = "";
        if (this.connectionState == 2) {
            ans = "" + this.printArea[0] + "," + this.printArea[1] + "," + this.printArea[2] + "," + this.printArea[3];
        }
        return ans;
    }

    /**
     * Takes "x,y,width,height" in map units. Both the start corner and the far corner (x+width,
     * y+height) must lie within 0..pageSize. With a page of 512 by 2000, "10,20,500,100" is
     * accepted because the far corner is (510,120), but "10,20,510,100" is refused because 520
     * exceeds 512.
     */
    public final void setPrintArea(String area) throws PrinterException
    {
        boolean isAreaLegal = false;
        int param[] = new int[4];
        if (this.connectionState == 2) {
            // Only the first four tokens are parsed, and extra ones are ignored. A token that is
            // not an integer makes Integer.parseInt throw NumberFormatException, which passes to
            // the caller.
            String p[] = area.split(",");
            int i = 0;
            for (String s : p) {
                param[i] = Integer.parseInt(s);
                if (++i >= 4) {
                    break;
                }
            }
            // Fewer than four values leave i below 4, so the area stays illegal and code 106 is
            // thrown.
            if (i == 4) {
                isAreaLegal = true;
                int px = param[0];
                int py = param[1];
                // Point(x,y) IN PageSize?
                if ((px < 0) || (this.pageSize[0] < px) || (py < 0) || this.pageSize[1] < py)
                {
                    // Point(x,y) out PageSize.
                    isAreaLegal = false;
                }
                // Moves the check point to the far corner of the requested rectangle.
                px += param[2];
                py += param[3];
                // Point(x,y) IN PageSize?
                if ((px < 0) || (this.pageSize[0] < px) || (py < 0) || this.pageSize[1] < py)
                {
                    // Point(x,y) out PageSize.
                    isAreaLegal = false;
                }
            }
        }
        if (isAreaLegal) {
            this.printArea[0] = param[0];
            this.printArea[1] = param[1];
            this.printArea[2] = param[2];
            this.printArea[3] = param[3];
        }
        else {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
    }

    public final int getOrientation() {
        return this.orientation;
    }

    /**
     * Only codes 1 to 4 are accepted while open; anything else, or a closed connection, throws
     * code 106.
     */
    public final void setOrientation(int orientation) throws PrinterException
    {
        boolean isOrientationLegal = false;
        if (this.connectionState == 2) {
            switch (orientation) {
                case 1:
                case 2:
                case 3:
                case 4:
                    isOrientationLegal = true;
                    break;
                default:
            }
        }
        if (isOrientationLegal) {
            this.orientation = orientation;
        }
        else {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
    }

    public final int getConnectionState() {
        return this.connectionState;
    }

    /**
     * Marks the connection open and restores the page state: orientation 1, offsets and print area
     * zeroed, page width from baseWidth. It sends nothing and does not touch transport, so it can
     * be called before or after connect.
     */
    public final void openConnection()
    {
        this.connectionState = 2;
        this.statusFlags = 10;
        this.verticalPosition = 0;
        this.leftOffset = 0;
        this.orientation = 1;
        this.pageSize[0] = this.baseWidth;
        // The height comes from paperWidthDots converted from mode 1 into the current map mode, so
        // it tracks the unit system in use.
        this.pageSize[1] = this.scaleUnits(1, this.mapMode, this.paperWidthDots);
        this.printArea[0] = 0;
        this.printArea[1] = 0;
        this.printArea[2] = 0;
        this.printArea[3] = 0;
        // With storageType 0 the flags become 10 | 5 = 15.
        if (this.storageType == 0) {
            this.statusFlags |= 5;
        }
    }

    public final int getVerticalPosition() {
        return this.verticalPosition;
    }

    /**
     * Accepts only a non-negative position while open; otherwise throws code 106.
     */
    public final void setVerticalPosition(int position) throws PrinterException {
        boolean isPositionLegal = false;
        if (this.connectionState == 2) {
            if (position >= 0) {
                isPositionLegal = true;
            }
        }
        if (isPositionLegal == true) {
            this.verticalPosition = position;
        }
        else {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
    }

    /**
     * Loads per-font metrics from the spec strings and derives the line values from them. font
     * must be a valid index into all four lists, or an ArrayIndexOutOfBoundsException results.
     */
    public final synchronized void selectFontMetrics(int font) {
        parseIntList(this.profile);

        int [] lineHeights = parseIntList(this.lineHeightSpec);
        int [] charWidths = parseIntList(this.charWidthSpec);
        int [] fonts = parseIntList(this.fontSpec);
        int [] spacingList = parseIntList(this.spacingSpec);

        // fontIndex is the value later passed to the barcode encoder and used to pick the HRI
        // character width.
        this.fontIndex = fonts[font];
        // The spec holds dots, so it is converted from mode 1 into the current map mode before
        // storing.
        this.lineHeight = this.unscaleUnits(1, this.mapMode, lineHeights[font]);
        // Line spacing may never be less than the line height, so a taller font raises it.
        if (this.lineHeight > this.lineSpacing) {
            this.lineSpacing = this.lineHeight;
        }
        this.rightSpacing = spacingList[font];
        int dLineSpacing = this.toVerticalDots(this.lineSpacing);
        int dBaseWidth = this.toDots(this.baseWidth);
        int dLineHeight = this.toVerticalDots(this.lineHeight);
        // computeFeedDots rounds 102 divided by the spacing in dots: 34 dots gives 3, and 30 dots
        // gives round(3.4) = 3.
        this.lineFeedUnit = ReceiptPrinter.computeFeedDots(dLineSpacing);
        // Number of characters of this width that fit the paper, for example 936 / 24 = 39.
        this.heightDots = this.computeDotsPerUnit(charWidths[font]);
        this.computeLineCount(dBaseWidth, lineHeights[0], dLineHeight, dLineSpacing);
    }

    public final int getLineSpacing() {
        return this.lineSpacing;
    }

    /**
     * Rejects zero or negative values with code 106. Otherwise it stores the spacing clamped
     * between the current line height and 255 dots, then recomputes lineFeedUnit. lineHeightSpec
     * must hold at least one entry.
     */
    public final synchronized void setLineSpacing(int lineSpacing) throws PrinterException {
        int width = lineSpacing;

        if (width <= 0) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        // A request above 255 vertical dots is replaced by 255 dots converted into map units,
        // whatever lineHeight is.
        if (this.toVerticalDots(lineSpacing) > 255) {
            this.lineSpacing = this.unscaleUnits(1, this.mapMode, 255);
        } else {
            // A request smaller than the line height is raised to the line height.
            if (this.lineHeight > lineSpacing) {
                this.lineSpacing = this.lineHeight;
            } else {
                this.lineSpacing = lineSpacing;
            }
        }
        int dLineSpacing = this.toVerticalDots(this.lineSpacing);
        int dBaseWidth = this.toDots(this.baseWidth);
        int dLineHeight = this.toVerticalDots(this.lineHeight);
        int [] lineHeights = parseIntList(this.lineHeightSpec);
        this.lineFeedUnit = ReceiptPrinter.computeFeedDots(dLineSpacing);
        this.computeLineCount(dBaseWidth, lineHeights[0], dLineHeight, dLineSpacing);
    }

    public int getBaseWidth() {
        return this.baseWidth;
    }

    /**
     * Queues a cut escape as ordinary text through writeText, so it follows the current line mode
     * and buffering. Throws 106 when cutting is unsupported or the percentage is out of range.
     */
    public final void cutPaper(int completeness) throws PrinterException
    {
        if (!this.cutterSupported) {
            throw new PrinterException(106, "The receipt printer does not have paper cutting ability");
        }
        // 0 stands for a full cut, so 0 and 100 produce the same command.
        if (completeness == 0) {
            completeness = 100;
        }
        if ((completeness < 0) || (completeness > 100)) {
            throw new PrinterException(106, "The invalid percentage was specified");
        }
        // With rotation 257 or 258 the call returns silently without cutting; only 1 and 259 reach
        // writeText.
        if ((this.rotation != 1) && ((this.rotation & 0x103) != 259)) {
            return;
        }
        // For a completeness of 50 the text is ESC followed by "|50P".
        String s = "\u001b|" + completeness + "P";
        writeText(s);
    }

    /**
     * Opens transport through TransportFactory, retrying until it succeeds or timeout milliseconds
     * have passed. Any earlier transport is simply replaced. The do-while makes at least one
     * attempt even with a zero timeout, and only the error from the last failed attempt is thrown.
     */
    protected final void connect(int timeout, int portType, String address, int port, Context context, UsbDevice usbDevice) throws PrinterException {
        PrinterException failure = null;
        int t = timeout;
        // -1 means retry forever, with each attempt given 10000 ms.
        if (timeout == -1) {
            t = 10000;
        }
        this.portType = portType;
        this.address = address;
        boolean connected = false;
        long startAt = System.currentTimeMillis();
        // retry until the port opens or the timeout (-1: forever) runs out
        do {
            try {
                this.transport = TransportFactory.getInstance().open(this.portType, this.address, port, context, usbDevice, t);
                connected = true;
                break;
            } catch (TransportException e) {
                // 1002 becomes code 112; every other transport code becomes 106 with extended code
                // 60002.
                switch (e.getCode()) {
                    case 1002:
                        failure = new PrinterException(112, "The physical device can not be claimed for exclusive access.");
                        break;
                    case 1009:
                        failure = new PrinterException(106, 60002, "The physical device can not be claimed for exclusive access.");
                        break;
                    default:
                        failure = new PrinterException(106, 60002, "The physical device can not be claimed for exclusive access.");
                }
                // Interruptions during the back-off sleeps are swallowed, so they do not end the
                // retry loop.
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ee) { }
            } catch (Exception e) {
                failure = new PrinterException(106, e.getMessage());
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ee) { }
            }
            // Each later attempt gets only the time still left, for example 3000 ms after 2 s of a
            // 5000 ms budget.
            t = (timeout == -1) ? t : timeout - (int)(System.currentTimeMillis() - startAt);
        } while (((System.currentTimeMillis() - startAt) < timeout) || (timeout == -1));

        // Reached only after the loop exits without a successful open, so failure holds the last
        // attempt's error.
        if (!connected) {
            throw failure;
        }
    }

    /**
     * Checks that a printer answers, in three stages: a stable status byte, then the device ID,
     * then (only for unknown models) the maker name. Each read phase polls for up to 2000 ms with
     * short sleeps. It sets modelCode, rawResponse and makerName, which sendCommand later needs
     * when sendStatusQuery is false.
     */
    protected final void verifyDevice() throws PrinterException
    {
        int numRead = 0;
        int TIMEOUT_PER_CHECK = 2000;

        byte[] GET_STATUS = { 0x10, 0x04, 0x01 };
        byte[] GET_DEVICE_ID = { 0x1d, 0x49, 0x43 };
        byte[] GET_MAKER_NAME = { 0x1d, 0x49, 0x42 };
        String MAKER_NAMES[] = {
                new String(new byte[]{ '_', 'N', 'O', 'R', 'V', 'A', 'Z', 'O', 0 })
                , new String(new byte[]{ '_', 'N', 'O', 'R', 'V', 'A', 'Z', 'O', ' ', 'J', 'A', 'P', 'A', 'N', 0 })
        };

        byte[] byData = new byte[256];
        byte lastByte = 0;
        // Get Device Status: repeat until the same single byte is read twice.
        int i;
        // Up to five status queries. A failed write just moves on to the next try.
        for (i = 0; i < 5; i++) {
            try {
                this.transport.write(GET_STATUS);
            } catch (Exception e) {
                if (i > 4) {
                    throw new PrinterException(106, 60002, "The device can not perform the requested operation.");
                }
                continue;
            }
            // The 50 ms pause gives the printer time to answer before polling starts.
            sleepMs(50L);

            long startAt = System.currentTimeMillis();
            numRead = 0;
            while (System.currentTimeMillis() < startAt + TIMEOUT_PER_CHECK) {
                try {
                    numRead = this.transport.read(byData, 256);
                } catch (Exception ee) {
                }
                if (numRead > 0) {
                    break;
                }
                sleepMs(20L);
            }

            // a response of identical bytes counts as a single byte
            if ((numRead > 0) && (numRead > 1)) {
                // For example, the reply 0x12 0x12 0x12 is treated as the single byte 0x12, while
                // 0x12 0x16 keeps numRead at 2 and is ignored.
                int j;
                for (j = 1; j < numRead; j++) {
                    if (byData[0] != byData[j]) {
                        break;
                    }
                }
                if (j == numRead) {
                    numRead = 1;
                }
            }
            // The first single-byte reply is remembered and a second identical one ends the loop.
            // If five tries pass without two equal replies in a row, the last single byte seen is
            // still used.
            if (numRead == 1) {
                if (lastByte != byData[0]) {
                    lastByte = byData[0];
                } else {
                    break;
                }
            }
        }

        // No usable status byte gives extended code 60002. A byte with all of bits 0x1a set gives
        // 60003: 0x12 passes, while 0x1e fails.
        if (lastByte == 0) {
            throw new PrinterException(106, 60002, "Connect check failed.");
        }
        else if ((lastByte & 0x1a) == 0x1a) {
            throw new PrinterException(106, 60003, "Connect check failed.");
        }

        // Get Device ID.
        int idx = -1;
        // Device ID: bytes are appended as chars until a zero byte appears after an underscore has
        // been received. A zero before any underscore is kept as ordinary text.
        String resp = "";
        int totalRead = 0;
        try {
            this.transport.write(GET_DEVICE_ID);
        } catch (Exception e) {
            throw new PrinterException(106, 60002, "The device can not perform the requested operation.");
        }
        sleepMs(50L);

        long startAt = System.currentTimeMillis();
        while (System.currentTimeMillis() < startAt + TIMEOUT_PER_CHECK) {
            try {
                numRead = this.transport.read(byData, 256);
                totalRead += numRead;
            } catch (Exception ee) {
                numRead = 0;
            }

            if (numRead > 0) {
                for (int k = 0; k < numRead; k++) {
                    // The underscore test looks at the text collected so far, so the terminating
                    // zero may arrive in a later read.
                    if (resp.indexOf('_') != -1) {
                        if (byData[k] == 0x00) {
                            idx = 0;
                            break;
                        }
                    }
                    resp += String.valueOf((char) byData[k]);
                }
            }
            if (idx != -1) {
                break;
            }
            sleepMs(20L);
        }

        // No terminator within 2000 ms gives extended code 60001, with the total bytes read added
        // to the message.
        if (idx == -1) {
            throw new PrinterException(106, 60001, "The device check failed.(2) " + totalRead);
        }
        this.rawResponse = new String(resp);

        // Identify the model from the device ID.
        if (this.rawResponse.indexOf("NZ-P5003") != -1) {
            // The ID text is compared with a fixed list of model identifiers in order, and the
            // first contained one decides modelCode. An ID matching none gives 0.
            this.modelCode = 5003;
        } else if (this.rawResponse.indexOf("NZ-P5004") != -1) {
            this.modelCode = 5004;
        } else if (this.rawResponse.indexOf("NZ-P5001") != -1) {
            this.modelCode = 5001;
        } else if (this.rawResponse.indexOf("NZ-P5002") != -1) {
            this.modelCode = 5002;
        } else if (this.rawResponse.indexOf("NZ-P6001") != -1) {
            this.modelCode = 6001;
        } else if (this.rawResponse.indexOf("NZ-R1003") != -1) {
            this.modelCode = 1003;
        } else if (this.rawResponse.indexOf("NZ-R1004") != -1) {
            this.modelCode = 1004;
        } else if (this.rawResponse.indexOf("NZ-R1001") != -1) {
            this.modelCode = 1001;
        } else if (this.rawResponse.indexOf("NZ-R1002") != -1) {
            this.modelCode = 1002;
        } else if (this.rawResponse.indexOf("NZ-R2001") != -1) {
            this.modelCode = 2001;
        } else if (this.rawResponse.indexOf("NZ-R2002") != -1) {
            this.modelCode = 2002;
        } else if (this.rawResponse.indexOf("NZ-M3001") != -1) {
            this.modelCode = 3001;
        } else if (this.rawResponse.indexOf("NZ-L4001") != -1) {
            this.modelCode = 4001;
        } else if (this.rawResponse.indexOf("NZ-L4002") != -1) {
            this.modelCode = 4002;
        } else {
            this.modelCode = 0;
        }

        // A recognised model gets the first maker string without querying, so the maker stage
        // below runs only for model 0.
        if (this.modelCode != 0) {
            this.makerName = new String(MAKER_NAMES[0]);
            return;
        }

        // Get Maker Name.
        idx = -1;
        // Maker name: replies accumulate until one of the two fixed maker strings, including its
        // trailing zero char, appears in the text.
        resp = "";
        totalRead = 0;
        try {
            this.transport.write(GET_MAKER_NAME);
        } catch (Exception e) {
            throw new PrinterException(106, 60002, "The device can not perform the requested operation.");
        }
        sleepMs(50L);

        startAt = System.currentTimeMillis();
        while (System.currentTimeMillis() < startAt + TIMEOUT_PER_CHECK) {
            try {
                numRead = this.transport.read(byData, 256);
                totalRead += numRead;
            } catch (Exception ee) {
                numRead = 0;
            }
            if (numRead > 0) {
                for (int k = 0; k < numRead; k++) {
                    resp += String.valueOf((char) byData[k]);
                }
            }
            // The first string is checked first on each pass, so when both are present it wins.
            if (resp.indexOf(MAKER_NAMES[0]) != -1) {
                idx = 0;
                this.makerName = new String(MAKER_NAMES[0]);
                break;
            }
            if (resp.indexOf(MAKER_NAMES[1]) != -1) {
                idx = 1;
                this.makerName = new String(MAKER_NAMES[1]);
                break;
            }
            sleepMs(20L);
        }

        // Is Get Maker Name Failed?
        if (idx == -1) {
            // Neither maker string within 2000 ms gives extended code 60001, with "(1)" and the
            // total bytes read in the message.
            throw new PrinterException(106, 60001, "The device check failed.(1) " + totalRead);
        }
    }

    /**
     * Discards all pending output locally, then re-initializes the printer. Queued lines, buffered
     * commands and page data are dropped without being sent. transport must be open, since it is
     * used without a null check.
     */
    public final void resetState() {
        // reset printing data
        this.pendingDelay = 0L;
        // Line mode returns to 3 and collected lines are dropped.
        if(this.lineMode != 3 ||
                this.lineBuffers.size() > 0) {
            this.lineMode = 3;
            this.lineBuffers.removeAllElements();
        }
        // Buffering stops and the pending cut is forgotten along with the queued commands.
        if(this.buffering ||
                this.bufferedCommands.size() > 0) {
            this.buffering = false;
            this.pendingCut = false;
            this.bufferedCommands.removeAllElements();
        }
        // Rotation and both per-item rotations return to 1 together with the page data.
        if(this.rotation != 1
                || this.pageBuffer.size() > 0) {
            this.bitmapRotation = 1;
            this.barcodeRotation = 1;
            this.rotation = 1;
            this.pageBuffer.clear();
            this.pageBuffer = new ArrayList();
        }

        // send Initialize command
        byte[] tmp = { 0x1b, 0x40 };
        // After the initialize bytes, the 500 ms pause gives the printer time to reset before the
        // next command.
        boolean complete = true;
        try {
            this.transport.write(tmp);
            sleepMs(500L);
        } catch (TransportException ex) {
            complete = false;
        }
        // A failed initialize write ends the method quietly, so auto status back is not re-enabled
        // and no error reaches the caller.
        if(!complete) {
            return;
        }

        // send Enable Auto Status Back command
        EscPosCommands cmds = this.commands;
        // A failure here is also swallowed.
        tmp = cmds.enableAutoStatusBack();
        try {
            this.transport.write(tmp);
        } catch (TransportException ex) {
        }
    }

    /**
     * Builds a region command from printArea converted to dots, followed by 0x18, and adds it to
     * lineBuffers regardless of lineMode. It is sent only when flushLines runs. Throws 106 while
     * not open.
     */
    public final void clearPrintArea() throws PrinterException {
        if(this.connectionState != 2) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        ByteBuilder bb = new ByteBuilder();
        int x = this.toDots(this.printArea[0]);
        int y = this.toVerticalDots(this.printArea[1]);
        int w = this.toDots(this.printArea[2]);
        int h = this.toVerticalDots(this.printArea[3]);
        // Each value is split into low and high bytes: x = 600 dots gives 88 and 2.
        int xn = x % 256;
        int xl = x / 256;
        int yn = y % 256;
        int yl = y / 256;
        int wn = w % 256;
        int wl = w / 256;
        int hn = h % 256;
        int hl = h / 256;
        byte[] tmp = {0x1b, 0x57, (byte)xn, (byte)xl,
                                  (byte)yn, (byte)yl,
                                  (byte)wn, (byte)wl,
                                  (byte)hn, (byte)hl
                                  };
        bb.append(tmp);
        byte[] tmp2 = { 0x18 };
        bb.append(tmp2);

        byte[] cmd = bb.toByteArray();

        this.lineBuffers.add(cmd);
    }

    /**
     * Emits a form feed: direction 2 needs capability bit 2 and sends two bytes, direction 8 sends
     * a single 0x0c, and any other direction throws 106.
     */
    public final void sendFormFeed(int direction) throws PrinterException {
        byte[] ff = null;

        switch(direction) {
        case 2:
            if((this.capabilities & 2) != 2) {
                throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
            }

            ff = new byte[2];
            ff[0] = 0x1d;
            ff[1] = 0x0c;
            break;
        case 8:
            ff = new byte[1];
            ff[0] = 0x0c;
            break;
        default:
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }

        // A queued form feed adds model.computeUnits(10, 1) to the pending reply wait.
        if(this.buffering) {
            this.bufferedCommands.add(ff);
            this.addDelay(10, 1);
            return;
        }

        this.writeToDevice(this, ff, false);
    }

    /**
     * Sends everything collected in lineBuffers as one command. It does nothing when the list is
     * empty and does not clear the list itself; setPrintMode(3) clears it afterwards.
     */
    private void flushLines() throws PrinterException {
        int i;
        int sz = this.lineBuffers.size();
        if(sz == 0) {
            return;
        }

        ByteBuilder bb = new ByteBuilder();

        // Fixed prefix: a zero-amount 0x1b 0x4a command, then the two-byte 0x1b 0x4c sequence
        // twice, ahead of the collected lines.
        byte[] tmp = {0x1b, 0x4a, 0};
        bb.append(tmp);
        tmp = new byte[] { 0x1b, 0x4c };
        bb.append(tmp);
        bb.append(tmp);

        // line buffers:
        for(i = 0; i < sz; i++) {
            tmp = (byte[])this.lineBuffers.elementAt(i);
            bb.append(tmp);
        }

        // The collected data ends with 0x0c, followed by the auto-status-back bytes.
        tmp = new byte[] { 0x0c };
        bb.append(tmp);

        EscPosCommands cmds = this.commands;
        tmp = cmds.enableAutoStatusBack();
        bb.append(tmp);

        byte[] cmd = bb.toByteArray();
        // While buffering, the whole block is queued and pendingDelay is left unchanged.
        if(this.buffering) {
            this.bufferedCommands.add(cmd);
            return;
        }

        this.writeToDevice(this, cmd, false);
        // The extra wait has been used by this write, so it is cleared.
        this.pendingDelay = 0L;
    }

    /**
     * Switches between direct output (3) and collected output (1). Refused with code 106 unless
     * modes can be set, the connection is open and rotation is 1. Asking for the current mode does
     * nothing.
     */
    public final void setPrintMode(int mode) throws PrinterException {
        if(!this.modeSettable) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        if((this.connectionState != 2) ||
                (this.rotation != 1)) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        if(mode == this.lineMode) {
            return;
        }
        switch(mode) {
            // Starts collecting into a fresh list, so anything left from before is dropped.
            case 1:
                this.lineMode = mode;
                this.lineBuffers = new Vector();
                return;
            // Allowed only while collecting. It prints the collected data but stays in mode 1
            // without clearing the list.
            case 2:
                if(this.lineMode != 1) {
                    throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                }
                this.flushLines();
                return;
            // Prints the collected data and then continues into the mode 4 steps, which clear the
            // list and return to mode 3. Mode 4 reaches those steps directly and discards the data
            // unprinted.
            case 3:
                this.flushLines();
            case 4:
                break;
            default:
                return;
        }
        // Reached for modes 3 and 4. Leaving mode 3 for 4 is refused, because there is nothing to
        // end.
        if(this.lineMode == 3) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        this.lineBuffers.removeAllElements();

        this.lineMode = 3;
    }

    /**
     * 11 starts buffering and 12 sends the buffer and stops; any other value throws 106. A send
     * failure passes its PrinterException on unchanged, while unexpected exceptions become code
     * 111.
     */
    public final void setBufferingState(int state) throws PrinterException
    {
        if((state != 11) &&
                (state != 12)) {
            throw new PrinterException(106);
        }
        try {
            // A repeated 11 keeps the existing queue, because the list is replaced only when
            // buffering was off.
            if (state == 11) {
                if (!this.buffering) {
                    this.buffering = true;
                    this.bufferedCommands = new Vector();
                }
            } else if (state == 12) {
                // All queued arrays are joined into one write, which waits for a reply with the
                // pending cut flag. Afterwards the buffer is reset even if it was empty.
                int sz = this.bufferedCommands.size();
                if (sz > 0) {
                    ByteBuilder bb = new ByteBuilder();
                    for (int i = 0; i < sz; i++) {
                        byte[] tmp = (byte[]) this.bufferedCommands.elementAt(i);
                        bb.append(tmp);
                    }
                    this.writeToDevice(this, bb.toByteArray(), this.pendingCut);
                }
                this.buffering = false;
                this.pendingCut = false;
                this.bufferedCommands.removeAllElements();
                this.pendingDelay = 0L;
            }
        } catch (PrinterException ex) {
            throw ex;
        } catch (Exception ee) {
            // Any non-printer exception, such as a runtime error from the transport, is reported
            // as code 111.
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Registers (or deletes) bitmap number 1 to 20 according to storageType. Print mode 8 selects
     * a packed binary image and needs extendedMode. An empty file name deletes the entry, while a
     * null name fails in loadBitmapFile with code 106.
     */
    public final synchronized void setBitmap(int bitmapNumber, String fileName, int width, int printMode, boolean halfToning) throws PrinterException
    {
        boolean binary = false;
        if (printMode == 8) {
            if (this.extendedMode == false) {
                throw new PrinterException(106);
            }
            binary = true;
        }
        if ((bitmapNumber <= 0) || (bitmapNumber > 20)) {
            throw new PrinterException(106, "Bitmap number is invalid.");
        }
        try {
            // an empty file name deletes the registered bitmap
            if ((fileName != null) && (fileName.length() == 0)) {
                // Deleting works for storage types 0 (model only) and 2 (device storage). Type 1
                // and any other value throw 106.
                switch (this.storageType) {
                    case 0:
                        this.model.removeElement(bitmapNumber);
                        return;
                    case 2:
                        this.deleteNvBitmap(bitmapNumber);
                        return;
                    default:
                        throw new PrinterException(106, "Delete is not supported.");
                }
            }
            // width is in map units and is converted inside the loader; -1 as alignment keeps the
            // image's alignment code out of the way.
            BitmapJob job = this.loadBitmapFile(fileName, width, -1, halfToning, binary);
            // Storage type 0 only stores the job in model, with separate size limits for normal
            // (8184 by 2303) and binary (8192 by 26208) images. Nothing is sent.
            if (this.storageType == 0) {
                if ((!binary && ((job.width > 8184) || (job.height > 2303)))
                        || (binary && ((job.width > 8192) || (job.height > 26208)))) {
                    throw new PrinterException(114, 206, "Bitmap size is too big.");
                }
                this.model.putElement(bitmapNumber, job);
                return;
            }
            // Storage type 1 stores the job and then sends every stored image as one batch. Its
            // size limit is 8184 by 2304.
            if (this.storageType == 1) {
                if ((job.width > 8184) || (job.height > 2304)) {
                    throw new PrinterException(114, 206, "Bitmap size is too big.");
                }
                job.converter.getBitImageData();
                Thread.sleep(500L);
                this.model.putElement(bitmapNumber, job);
                ByteBuilder bb = new ByteBuilder();
                // Batch header followed by the count of images that follow.
                byte[] tmp = {0x1b, 0x7b, 0};
                bb.append(tmp);
                // every registered bitmap is sent again together, up to the highest one
                int count = bitmapNumber;
                // The count extends upward from the new number while the next key exists. With
                // keys 1, 2, 3 and 5 stored, registering 2 gives a count of 3 and sends keys 1 to
                // 3.
                while (this.model.elements.get(count + 1) != null) {
                    count++;
                }
                bb.append(new byte[]{0x1c, 0x71, (byte) count});
                int totalSize = 0;
                // Keys 1 to count are sent in order. A missing lower key makes the lookup fail,
                // which removes the new entry again and throws 106.
                for (int i = 0; i < count; i++) {
                    int xn;
                    int xl;
                    int yn;
                    int yl;
                    byte[] data;
                    try {
                        BitmapJob stored = (BitmapJob) this.model.elements.get(i + 1);
                        // Sizes are sent in bytes of eight dots, rounded up: a width of 200 gives
                        // 25, sent as 25 and 0.
                        int xBytes = (stored.width + 7) / 8;
                        int yBytes = (stored.height + 7) / 8;
                        xn = xBytes % 256;
                        xl = xBytes / 256;
                        yn = yBytes % 256;
                        yl = yBytes / 256;
                        data = stored.converter.getBitImageData();
                        int length = data.length;
                        // In mode 0 each image is counted in 1024-byte blocks, otherwise by its
                        // raw length.
                        totalSize += this.bitmapMode == 0 ? (length + 1019) / 1020 << 10 : length;
                    } catch (Exception e) {
                        this.model.removeElement(bitmapNumber);
                        throw new PrinterException(106, "Bitmap number is invalid.");
                    }
                    bb.append((byte) xn);
                    bb.append((byte) xl);
                    bb.append((byte) yn);
                    bb.append((byte) yl);
                    bb.append(data);
                }
                // The new job is already stored in model when this limit rejects the batch, and no
                // bytes have been sent.
                if (totalSize >= this.bitmapCapacity) {
                    throw new PrinterException(114, 206, "Bitmap size is too big.");
                }
                bb.append(this.commands.enableAutoStatusBack());
                // Sent with the fixed 60-second reply wait; the following 500 ms pause gives the
                // printer time to store the images.
                this.sendAndWait(bb.toByteArray());
                Thread.sleep(500L);
                return;
            }
            // Other storage types register a single image in device storage, replacing any entry
            // with the same number.
            ByteBuilder bb = new ByteBuilder();
            if (!binary) {
                byte[] header = { 0x1d, 0x38, 0x4c };
                ByteBuilder body = new ByteBuilder();
                // The number is sent as two ASCII digits: 7 becomes '0' '7', and 15 becomes '1'
                // '5'.
                byte[] id = {(byte) (bitmapNumber / 10 | 0x30), (byte) (bitmapNumber % 10 | 0x30)};
                body.append(new byte[]{ 48, 67, 48 });
                body.append(new byte[]{id[0], id[1], 1});
                // Each row is padded to a multiple of 32 dots: a width of 200 gives (200+31)/32 =
                // 7 groups, so 28 bytes and 224 dots.
                int lineBytes = (job.width + 31) / 32 << 2;
                int widthDots = lineBytes << 3;
                body.append(new byte[]{(byte) (widthDots % 256), (byte) (widthDots / 256),
                        (byte) (job.height % 256), (byte) (job.height / 256)});
                body.append(new byte[]{ 49 });
                body.append(job.converter.getData());
                // Size and width limits are checked before anything is sent.
                if ((body.size > this.bitmapCapacity) || (widthDots > 8192) || (job.height > 2304)) {
                    throw new PrinterException(114, 206, "Bitmap size is too big.");
                }
                // The old entry is deleted before free space is queried, so a body that then
                // proves too large leaves the number empty.
                this.deleteNvBitmap(bitmapNumber);
                if (body.size > this.queryBufferSize()) {
                    throw new PrinterException(114, 206, "Bitmap size is too big.");
                }
                bb.append(header);
                // The body length follows the header as four little-endian bytes.
                bb.append(new byte[]{(byte) body.size, (byte) (body.size >> 8),
                        (byte) (body.size >> 16), (byte) (body.size >> 24)});
                bb.append(body.toByteArray());
            } else {
                // Packed images supply their complete registration command, limited to 393216
                // bytes and then to bitmapCapacity and the free space.
                byte[] data = null;
                if ((job.packed != null) && ((data = job.packed.buildRegisterCommand(bitmapNumber, true)).length > 393216)) {
                    throw new PrinterException(206, (byte) 0);
                }
                if (data.length > this.bitmapCapacity) {
                    throw new PrinterException(114, 206, "Bitmap size is too big.");
                }
                this.deleteNvBitmap(bitmapNumber);
                if (data.length > this.queryBufferSize()) {
                    throw new PrinterException(114, 206, "Bitmap size is too big.");
                }
                bb.append(data);
            }
            this.sendAndWait(bb.toByteArray());
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Accepts 1, 257, 258 or 259 in the low 12 bits; 257 and 258 need the matching support flag.
     * Bits 0x1000 and 0x2000 extend the rotation to barcodes and bitmaps. Before switching, any
     * page data collected under the old rotation is rendered and sent or queued.
     */
    public final void setRotation(int rotation) throws PrinterException
    {
        int previous = this.rotation;
        int r = 0;

        // Masking with 4095 drops the flag bits, so 0x3102 is checked as 258.
        switch (r = rotation & 4095)
        {
            case 1:
            case 259:
                break;
            case 257:
                if (this.rotate180Supported == false) {
                    throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                }
                break;
            case 258:
                if (this.rotate90Supported == false) {
                    throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
                }
                break;
            default:
                throw new PrinterException(106, "Invalid value specified for rotation");
        }
        // For 0x1102 barcodes get 258 while bitmaps stay at 1; for 0x3102 both get 258.
        int barcodeRotation = r;
        if ((rotation & 0x1000) == 0) {
            barcodeRotation = 1;
        }
        int bitmapRotation = r;
        if ((rotation & 0x2000) == 0) {
            bitmapRotation = 1;
        }
        // Switching between normal and upside-down in the middle of a line marks the state dirty
        // and treats output as starting a new line.
        if ((r == 1) || (r == 259)) {
            if ((r != previous) && (!this.lineStart)) {
                this.dirty = true;
                this.lineStart = true;
            }
        }
        // render the data collected under the previous rotation
        if (this.pageBuffer.size() > 0) {
            // The renderer is configured with this.rotation, which still holds the old value
            // because the field is updated only at the end.
            PageRenderer renderer = new PageRenderer(this.model.commands, this.transport, this.compressEnabled);
            renderer.configure(this.mapMode, this.rotation, this.symbologies, this.model, this.charsetName);
            renderer.setSettings(this);
            byte[] tmp = renderer.renderPageData(this.pageBuffer, previous);
            if (this.buffering == true) {
                this.bufferedCommands.add(tmp);
            }
            else {
                this.writeToDevice(this, tmp, false);
            }
            this.pageBuffer.clear();
            this.pageBuffer = new ArrayList();
            // Keys for rotated bitmaps restart at 900 for the next page, matching what sendImage
            // stores under.
            this.model.keyLimit = 900;
        }
        // Stored last so that the page rendering above used the previous rotation.
        this.rotation = r;
        this.barcodeRotation = barcodeRotation;
        this.bitmapRotation = bitmapRotation;
    }

    /**
     * Sends text, possibly holding escape sequences, along one of three routes. In line mode 1 it
     * is rendered unrotated into lineBuffers. With rotation 257 or 258 it is saved as page data.
     * Otherwise it is rendered for the current rotation and queued or written, with null rejected
     * first and, in this last route, empty text too.
     */
    public final void writeText(String s) throws PrinterException {
        if (s == null) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        } else {
            // Set for every non-null call, before any route is chosen.
            inlineText = true;
        }
        byte[] tmp;
        // render text ignoring rotation
        if(this.lineMode == 1) {
            // Line-mode text is always rendered with rotation 1, and empty text is accepted here.
            PageRenderer renderer = new PageRenderer(this.model.commands, this.transport, this.compressEnabled);
            renderer.configure(this.mapMode, 1, this.symbologies, this.model, this.charsetName);
            renderer.setSettings(this);
            tmp = renderer.renderPage(s);
            this.lineBuffers.add(tmp);
            return;
        }

        // A fixed three-byte prefix is put in front of the text, and the line spacing at this
        // moment is saved so the later page render can use it.
        if((this.rotation == 258) || (this.rotation == 257)) {
            String cmd;
            tmp = new byte[3];
            tmp[0] = 0x1b;
            tmp[1] = 0x7c;
            tmp[2] = 0x4e;
            cmd = new String(tmp);
            cmd += s;
            HashMap pageData = new HashMap();
            pageData.put("PrintData", cmd);
            pageData.put("RecLineSpacing", this.lineSpacing);
            this.pageBuffer.add(pageData);
            return;
        }

        if (s == null) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        // Empty text is refused only on the direct route.
        if (s.length() <= 0) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        PageRenderer renderer = new PageRenderer(this.model.commands, this.transport, this.compressEnabled);
        // inlineText was set above, so the renderer receives the current rotation here.
        int rot = (this.inlineText) ?
                this.rotation : 1;
        renderer.configure(this.mapMode, rot, this.symbologies, this.model, this.charsetName);
        renderer.setSettings(this);
        tmp = renderer.renderString(s, this.lineStart);
        // Buffered text adds its cost to the pending wait and clears inlineText again.
        if(this.buffering && inlineText) {
            this.inlineText = false;
            this.bufferedCommands.add(tmp);
            this.pendingDelay += renderer.getCostUnits();
        } else {
            // A direct write replaces the pending wait with this text's cost, so sendCommand waits
            // timeout plus that cost for the reply.
            this.pendingDelay = renderer.getCostUnits();
            this.writeToDevice(this, tmp, false);
        }
        // Tracks whether the text ended with a line break, so the next image knows whether it must
        // feed first.
        this.lineStart = renderer.wasLastBreak();
    }

    /**
     * Prints an image file. Mode 8 needs extendedMode, non-printer exceptions become 111, and
     * width and alignment are converted as in loadBitmapFile.
     */
    public final void printFile(String fileName, int width, int bmpAlignment, int printMode, boolean halfToning) throws PrinterException
    {
        if (printMode == 8) {
            if (this.extendedMode == false) {
                throw new PrinterException(106);
            }
        }
        try {
            BitmapJob job = this.loadBitmapFile(fileName, width, bmpAlignment, halfToning, printMode == 8);
            this.sendImage(job, printMode);
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Same as printFile, but for an Android Bitmap; a null bitmap throws 106.
     */
    public final void printBitmap(Bitmap bm, int width, int bmpAlignment, int printMode, boolean halfToning) throws PrinterException {
        if (printMode == 8) {
            if (this.extendedMode == false) {
                throw new PrinterException(106);
            }
        }
        try {
            BitmapJob bj = this.loadBitmap(bm, width, bmpAlignment, halfToning, printMode == 8);
            this.sendImage(bj, printMode);
        } catch (PrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Routes a loaded image. In line mode 1 it is rendered into lineBuffers. With bitmap rotation
     * 257 or 258 it is stored in model and referenced from page data. Otherwise it is built as a
     * command for the print mode and queued or written.
     */
    private void sendImage(BitmapJob job, int printMode) throws PrinterException {
        try {
            boolean cut = false;
            byte[] cmd = null;
            // The collected image adds model.computeUnits(6, length) to the pending wait, based on
            // the size of the rendered bytes.
            if (this.lineMode == 1) {
                PageRenderer renderer = new PageRenderer(this.model.commands, this.transport, this.compressEnabled);
                renderer.configure(this.mapMode, 1, this.symbologies, this.model, this.charsetName);
                renderer.setSettings(this);
                cmd = renderer.renderBitmap(job);
                this.lineBuffers.add(cmd);
                addDelay(6, cmd.length);
                return;
            }
            // The job is stored under the current keyLimit and referenced by an escape in the page
            // text. keyLimit then moves on, so each rotated image on a page gets its own key.
            if ((this.bitmapRotation == 258) || (this.bitmapRotation == 257)) {
                int id = this.model.keyLimit;
                this.model.putElement(id, job);
                HashMap pageData = new HashMap();
                // With keyLimit 900 the page text is ESC followed by "|900B"; the next image uses
                // 901.
                String cmd2 = String.format("\u001b|%dB", new Object[]{Integer.valueOf(id)});
                pageData.put("PrintData", cmd2);
                pageData.put("RecLineSpacing", this.lineSpacing);
                this.pageBuffer.add(pageData);
                this.model.keyLimit++;
                return;
            }
            // Mode 8 uses the packed builder and requests a cut with the write. Mode 2 uses
            // buildBitmapData, and every other mode uses the raster builder.
            if (printMode == 8) {
                cmd = buildCompressedBitmap(job);
                cut = true;
            } else {
                if (printMode == 2) {
                    cmd = buildBitmapData(job);
                } else {
                    cmd = buildRasterCommand(job, false);
                }
            }
            // The queued image replaces pendingCut with its own flag and adds its size-based wait.
            if (this.buffering == true) {
                this.bufferedCommands.add(cmd);
                this.pendingCut = cut;
                addDelay(6, cmd.length);
                return;
            }
            // A direct write replaces the pending wait with this image's cost before sending.
            setDelay(6, cmd.length);
            writeToDevice(this, cmd, cut);
        } catch (PrinterException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Turns a file path or a URL into a BitmapJob. It checks that the file exists and that the
     * extension is bmp, jpg, jpeg, png or gif, converts width and alignment to dots, and lets
     * BitmapConverter decode the image. A missing file gives 109; an unreadable or unsupported
     * file gives 114 with extended code 207.
     */
    private BitmapJob loadBitmapFile(String file, int width, int bmpAlignment, boolean halfToning, boolean binary) throws PrinterException {
        BitmapJob bj = null;


        boolean isURLCorrect = true;
        if (file == null) {
            throw new PrinterException(106, "File name not found.");
        }
        try {
            // Text that parses as a URL is handled as a URI, and anything else as a plain path.
            URL url = new URL(file);
        } catch (Exception ee) { isURLCorrect = false; }

        File getFile = null;
        if (isURLCorrect) {
            String fileName = file.replaceAll("file://", "file:///").replaceAll(" ", "%20");
            URI uri = null;
            try {
                uri = new URI(fileName).parseServerAuthority();
            } catch (Exception e) {
                throw new PrinterException(109, "File name not found.");
            }
            // new File(URI) accepts only file URIs. For example, an http URL throws
            // IllegalArgumentException here, which the public callers report as code 111.
            getFile = new File(uri);
        }

        else {
            getFile = new File(file);
        }

        if (!(getFile.exists())) {
            throw new PrinterException(109, "File name not found.");
        }

        String name = getFile.getName();
        // The extension is the text after the last dot; a name without a dot is compared as a
        // whole and fails.
        String ext = name.substring(name.lastIndexOf('.') + 1, name.length()).toLowerCase();
        if (!ext.equalsIgnoreCase("bmp") &&
                !ext.equalsIgnoreCase("jpg") &&
                !ext.equalsIgnoreCase("jpeg") &&
                !ext.equalsIgnoreCase("png") &&
                !ext.equalsIgnoreCase("gif")) {
            throw new PrinterException(114, 207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }

        bj = new BitmapJob();
        // Negative widths pass through unchanged. Otherwise the width in map units becomes dots
        // divided by the vertical scale: 576 dots at scale 2 gives 288.
        width = width < 0 ? width : this.toDots(width) / this.model.getVerticalScale();
        // Negative alignments are the codes -1 (left), -2 (center) and -3 (right) and pass
        // through; other values become a left margin in dots.
        bmpAlignment = bmpAlignment < 0 ? bmpAlignment : this.toDots(bmpAlignment);
        try {
            String fn = getFile.getPath();
            bj.binary = binary;
            BitmapConverter converter = new BitmapConverter(fn, width, halfToning, binary);

            byte[] bytes = converter.getData();
            int nLineBytes = converter.getLineBytes();
            int h = converter.getRows();
            // Normal images keep the converter and derive their row count from the data length:
            // 5200 bytes at 26 bytes per row gives 200 rows.
            if (!bj.binary) {
                h = bytes.length / nLineBytes;
                bj.converter = converter;
            } else {
                // Binary images are packed at once, and the inverted halftoning flag is passed to
                // PackedBitmap.
                bj.packed = new PackedBitmap(bytes, nLineBytes, h, !halfToning);
            }
            bj.rows = h;
            bj.lineBytes = nLineBytes;
            bj.height = converter.getHeight();
            bj.width = converter.getWidth();
            bj.alignment = bmpAlignment;
        } catch (PrinterException ex) {
            throw ex;
        } catch (Exception ee) {
            throw new PrinterException(114, 207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }

        return bj;
    }

    /**
     * Same pipeline as loadBitmapFile, but the converter decodes an in-memory byte array. A null
     * array throws 106 and decoding failures give 114 with extended code 207.
     */
    private BitmapJob loadBitmapBytes(byte[] bytes, int width, int bmpAlignment, boolean halfToning, boolean mode) throws PrinterException
    {
        BitmapJob bj = null;
        if (bytes == null) {
            throw new PrinterException(106);
        }
        bj = new BitmapJob();
        width = width < 0 ? width : this.toDots(width) / this.model.getVerticalScale();
        bmpAlignment = bmpAlignment < 0 ? bmpAlignment : this.toDots(bmpAlignment);
        try {
            bj.binary = mode;
            BitmapConverter converter = new BitmapConverter(bytes, width, halfToning, mode);

            byte[] bmpData = converter.getData();
            int nLineBytes = converter.getLineBytes();
            int h = converter.getRows();
            if (!bj.binary) {
                h = bmpData.length / nLineBytes;
                bj.converter = converter;
            } else {
                bj.packed = new PackedBitmap(bmpData, nLineBytes, h, !halfToning);
            }
            bj.rows = h;
            bj.lineBytes = nLineBytes;
            bj.height = converter.getHeight();
            bj.width = converter.getWidth();
            bj.alignment = bmpAlignment;
        } catch (PrinterException ex) {
            throw ex;
        }
        catch (Exception ee) {
            throw new PrinterException(114, 207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }

        return bj;
    }

    /**
     * Same pipeline as loadBitmapFile, for an Android Bitmap. null throws 106.
     */
    private BitmapJob loadBitmap(Bitmap bm, int width, int bmpAlignment, boolean halfToning, boolean mode) throws PrinterException
    {
        BitmapJob bj = null;
        if (bm == null) {
            throw new PrinterException(106);
        }
        bj = new BitmapJob();
        width = width < 0 ? width : this.toDots(width) / this.model.getVerticalScale();
        bmpAlignment = bmpAlignment < 0 ? bmpAlignment : this.toDots(bmpAlignment);
        try {
            bj.binary = mode;
            BitmapConverter converter = new BitmapConverter(bm, width, halfToning, mode);

            byte[] bytes = converter.getData();
            int nLineBytes = converter.getLineBytes();
            int h = converter.getRows();
            if (!bj.binary) {
                h = bytes.length / nLineBytes;
                bj.converter = converter;
            } else {
                bj.packed = new PackedBitmap(bytes, nLineBytes, h, !halfToning);
            }
            bj.rows = h;
            bj.lineBytes = nLineBytes;
            bj.height = converter.getHeight();
            bj.width = converter.getWidth();
            bj.alignment = bmpAlignment;
        } catch (PrinterException ex) {
            throw ex;
        } catch (Exception ee) {
            throw new PrinterException(114, 207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }

        return bj;
    }

    /**
     * Builds a raster print command for a normal (non-packed) job: an optional line feed, an
     * upside-down reset, the alignment or margin, the image, then a reset to left alignment with
     * margin 0 so later output is not shifted. Alignments other than -1, -2, -3 or a non-negative
     * margin throw 106.
     */
    public final byte[] buildRasterCommand(BitmapJob job, boolean compressed) throws PrinterException
    {
        byte[] cmd = null;
        ByteBuilder bb = new ByteBuilder();

        try {
            // Starting an image mid-line first feeds to a new line. lineStart is set even if
            // building fails later.
            if (this.lineStart == false) {
                byte feed[] = this.model.commands.feedDots(0);
                bb.append(feed);
                this.lineStart = true;
            }
            // Normal image orientation is selected first; mirroring for 259 is done on the data
            // below.
            byte[] bitImageNormal = this.model.commands.clearUpsideDown();
            bb.append(bitImageNormal);

            byte[] bytes = job.converter.getData();
            int alignment = job.alignment;
            int margin = 0;
            int vs = this.model.getVerticalScale();
            byte[] tmp = null;
            // When compressed is false, the choice rests on bitmapRotation alone; when true, a
            // main rotation of 259 also selects the mirrored path.
            if ((this.bitmapRotation != 259) && ((!compressed) || (this.rotation != 259))) {
                if (alignment == -2) {
                    tmp = this.model.commands.alignCenter();
                    bb.append(tmp);
                }
                else if (alignment == -1) {
                    tmp = this.model.commands.alignLeft();
                    bb.append(tmp);
                }
                else if(alignment == -3) {
                    tmp = this.model.commands.alignRight();
                    bb.append(tmp);
                }
                else if(alignment >= 0) {
                    tmp = this.model.commands.setLeftMargin(alignment);
                    bb.append(tmp);
                }
                else {
                    throw new PrinterException(106, "Alignment is invalid or too long");
                }
            }
            else {
                // upside down: mirror the image and the alignment
                bytes = shiftBits(bytes, job.width, job.lineBytes);
                bytes = reverseBitOrder(bytes);

                // The image is turned by 180 degrees, so left and right alignment swap while
                // centering stays the same.
                if (alignment == -2) {
                    tmp = this.model.commands.alignCenter();
                    bb.append(tmp);
                }
                else if(alignment == -1) {
                    tmp = this.model.commands.alignRight();
                    bb.append(tmp);
                }
                else if(alignment == -3) {
                    tmp = this.model.commands.alignLeft();
                    bb.append(tmp);
                }
                else if(alignment >= 0) {
                    // A margin measured from the left is mirrored to the right edge: with 576 dots
                    // of width, a 200-dot image at scale 1 and a margin of 50, the new margin is
                    // 326, and a negative result becomes 0.
                    margin = toDots(this.baseWidth) - job.width * vs - alignment;
                    if (margin < 0) {
                        margin = 0;
                    }
                    tmp = this.model.commands.setLeftMargin(margin);
                    bb.append(tmp);
                }
                else {
                    throw new PrinterException(106, "Alignment is invalid or too long");
                }
            }
            // A zero-amount feed goes before the image data.
            tmp = this.model.commands.feedDots(0);
            bb.append(tmp);

            tmp = this.model.commands.buildRasterImage(bytes, job.width, job.height);
            bb.append(tmp);

            // Alignment and margin are reset so the next text is not shifted.
            tmp = this.model.commands.alignLeft();
            bb.append(tmp);
            tmp = this.model.commands.setLeftMargin(0);
            bb.append(tmp);

            cmd = bb.toByteArray();
        } catch (PrinterException e1) {
            throw e1;
        } catch (Exception e2) {
            throw new PrinterException(114, 207, "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }

        return cmd;
    }

    /**
     * Same output as buildRasterCommand without the compressed flag; bitmapRotation 259 alone
     * decides whether the image and its alignment are mirrored.
     */
    private byte[] buildBitmapData(BitmapJob job) throws PrinterException
    {
        byte[] cmd = null;
        ByteBuilder bb = new ByteBuilder();

        try {
            if (this.lineStart == false) {
                byte feed[] = this.model.commands.feedDots(0);
                bb.append(feed);
                this.lineStart = true;
            }
            byte[] bitImageNormal = this.model.commands.clearUpsideDown();
            bb.append(bitImageNormal);

            int margin = 0;
            byte[] bytes = job.converter.getData();
            int alignment = job.alignment;
            int vs = this.model.getVerticalScale();
            // The data is mirrored by first moving the row padding to the left edge and then
            // reversing all bits, so the padding ends up on the right again.
            if (this.bitmapRotation == 259) {
                bytes = shiftBits(bytes, job.width, job.lineBytes);
                bytes = reverseBitOrder(bytes);
                byte[] tmp;
                if(alignment == -2) {
                    tmp = this.model.commands.alignCenter();
                    bb.append(tmp);
                }
                else if(alignment == -1) {
                    tmp = this.model.commands.alignRight();
                    bb.append(tmp);
                }
                else if(alignment == -3) {
                    tmp = this.model.commands.alignLeft();
                    bb.append(tmp);
                }
                else if(alignment >= 0) {
                    // The same mirrored margin as in buildRasterCommand, floored at 0.
                    margin =  toDots(this.baseWidth) - job.width * vs - alignment;
                    if(margin < 0) {
                        margin = 0;
                    }
                    tmp = this.model.commands.setLeftMargin(margin);
                    bb.append(tmp);
                }
                else {
                    throw new PrinterException(106, "Alignment is invalid or too long");
                }
            } else {
                byte[] tmp;
                if(alignment == -2) {
                    tmp = this.model.commands.alignCenter();
                    bb.append(tmp);
                }
                else if(alignment == -1) {
                    tmp = this.model.commands.alignLeft();
                    bb.append(tmp);
                }
                else if(alignment == -3) {
                    tmp = this.model.commands.alignRight();
                    bb.append(tmp);
                }
                else if(alignment >= 0) {
                    tmp = this.model.commands.setLeftMargin(alignment);
                    bb.append(tmp);
                }
                else {
                    throw new PrinterException(106, "Alignment is invalid or too long");
                }
            }
            byte[] tmp = this.model.commands.feedDots(0);
            bb.append(tmp);


            tmp = this.model.commands.buildRasterImage(bytes, job.width, job.height);
            bb.append(tmp);

            tmp = this.model.commands.alignLeft();
            bb.append(tmp);
            tmp = this.model.commands.setLeftMargin(0);
            bb.append(tmp);

            cmd = bb.toByteArray();
        }catch (PrinterException e1) {
            throw e1;
        }
        catch (Exception e2) {
            throw new PrinterException(114, 207,
                    "The specifed file is either not a bitmap file, or it is an unsupported format.");
        }

        return cmd;
    }

    /**
     * Builds the print command for a packed (mode 8) image. Rows longer than 8192 bytes or more
     * than 26208 rows give code 206. The image data is not mirrored here; the packed builder
     * receives the mirror flag, the alignment and the paper width in dots instead.
     */
    private byte[] buildCompressedBitmap(BitmapJob job) throws PrinterException {
        byte[] cmd = null;

        // The limits are checked before lineStart is changed, so a rejected image leaves the line
        // state untouched.
        if ((job.lineBytes > 8192) || (job.rows > 26208)) {
            throw new PrinterException(206, (byte) 0);
        }

        ByteBuilder bb = new ByteBuilder();
        try {
            if (this.lineStart == false) {
                byte feed[] = this.model.commands.feedDots(0);
                bb.append(feed);
                this.lineStart = true;
            }
            byte[] bitImageNormal = this.model.commands.clearUpsideDown();
            bb.append(bitImageNormal);

            boolean reverse_flag = false;
            int alignment = job.alignment;
            byte[] tmp;
            int vs = this.model.getVerticalScale();
            int baseWidth = toDots(this.baseWidth);
            int margin = 0;
            // bitmapRotation 259 swaps left and right alignment and mirrors an explicit margin, as
            // the other builders do.
            if (this.bitmapRotation == 259) {
                reverse_flag = true;
                if(alignment == -2) {
                    tmp = this.model.commands.alignCenter();
                    bb.append(tmp);
                }
                else if(alignment == -1) {
                    tmp = this.model.commands.alignRight();
                    bb.append(tmp);
                }
                else if(alignment == -3) {
                    tmp = this.model.commands.alignLeft();
                    bb.append(tmp);
                }
                else if(alignment >= 0) {
                    margin =  baseWidth - job.width * vs - alignment;
                    if(margin < 0) {
                        margin = 0;
                    }
                    tmp = this.model.commands.setLeftMargin(margin);
                    bb.append(tmp);
                }
                else {
                    throw new PrinterException(106, "Alignment is invalid or too long");
                }
            } else {
                if(alignment == -2) {
                    tmp = this.model.commands.alignCenter();
                    bb.append(tmp);
                }
                else if(alignment == -1) {
                    tmp = this.model.commands.alignLeft();
                    bb.append(tmp);
                }
                else if(alignment == -3) {
                    tmp = this.model.commands.alignRight();
                    bb.append(tmp);
                }
                else if(alignment >= 0) {
                    tmp = this.model.commands.setLeftMargin(alignment);
                    bb.append(tmp);
                }
                else {
                    throw new PrinterException(106, "Alignment is invalid or too long");
                }
            }
            tmp = this.model.commands.feedDots(0);
            bb.append(tmp);
            // The alignment code and width are also passed on to the packed builder along with the
            // mirror flag.
            tmp = job.packed.buildPrintCommand(reverse_flag, alignment, baseWidth);

            bb.append(tmp);

            tmp = this.model.commands.alignLeft();
            bb.append(tmp);
            tmp = this.model.commands.setLeftMargin(0);
            bb.append(tmp);

            cmd = bb.toByteArray();
        } catch (PrinterException ex) {
            throw ex;
        } catch (Exception ee) {
            throw new PrinterException(207, (byte) 0);
        }

        return cmd;
    }

    // moves the padding bits of each line from the right edge to the left edge
    private static byte[] shiftBits(byte[] bytes, int width, int nMinLineBytes) {
        // Padding per row is lineBytes × 8 − width, split into whole bytes (align) and leftover
        // bits (nExtendLine).
        int bitMask = 0;
        // Width 200 with 26 bytes per row leaves 8 padding bits: align 1 and 0 bits, so each row
        // moves right by one byte. Width 203 leaves 5 bits: align 0 and a 5-bit shift.
        int nExtendLine = ((nMinLineBytes << 3) - width) % 8;
        int align = ((nMinLineBytes << 3) - width) / 8;

        byte[] retBytes = new byte[bytes.length];
        int index = 0;
        // For 0 leftover bits no case matches, so bitMask stays 0 and each output byte is simply
        // the source byte moved by align.
        switch (nExtendLine) {
            case 1 ->
                bitMask = 0x1;
            case 2 ->
                bitMask = 0x3;
            case 3 ->
                bitMask = 0x7;
            case 4 ->
                bitMask = 0xf;
            case 5 ->
                bitMask = 0x1f;
            case 6 ->
                bitMask = 0x3f;
            case 7 ->
                bitMask = 0x7f;
        }
        int invMask = 0xFF - bitMask;
        // Each row is handled separately, so bits never carry across row boundaries.
        for (int j = 0; j < bytes.length / nMinLineBytes; j++) {
            for (int i = 0; i < nMinLineBytes; i++) {
                // The first align bytes of a row become zero padding.
                if (i < align)
                    retBytes[index] = 0;
                else {
                    byte preInvByte = 0;
                    byte currByte = 0;
                    if (i - align >= 0) {
                        currByte = bytes[index - align];
                    }
                    if (i - align - 1 >= 0) {
                        preInvByte = bytes[(index - align - 1)];
                    }
                    // The upper bits of the current byte move right by nExtendLine, and the low
                    // nExtendLine bits of the previous source byte fill the top. With a 5-bit
                    // shift, 0xE0 becomes 0x07.
                    int currBits = currByte & invMask;
                    currBits >>= nExtendLine;
                    preInvByte = (byte)(preInvByte & bitMask);
                    preInvByte = (byte)(preInvByte << 8 - nExtendLine);
                    retBytes[index] = (byte)(currBits | preInvByte);
                }
                index++;
            }
        }
        return retBytes;
    }

    // reverses the byte order and the bit order within each byte
    private static byte[] reverseBitOrder(byte[] bytes) {
        // Reversing the byte order and the bits within each byte turns a row-major one-bit image
        // by 180 degrees. For example, 0x01 becomes 0x80 and 0xC0 becomes 0x03.
        int len = bytes.length;
        int last = len - 1;
        byte[] ret = new byte[len];
        for (int i = 0; i < len; i++) {
            int a = bytes[(last - i)];
            int b = 0;
            if ((a & 0x80) != 0) {
                b |= 1;
            }
            if ((a & 0x40) != 0) {
                b |= 0x2;
            }
            if ((a & 0x20) != 0) {
                b |= 0x4;
            }
            if ((a & 0x10) != 0) {
                b |= 0x8;
            }
            if ((a & 0x8) != 0) {
                b |= 0x10;
            }
            if ((a & 0x4) != 0) {
                b |= 0x20;
            }
            if ((a & 0x2) != 0) {
                b |= 0x40;
            }
            if ((a & 0x1) != 0) {
                b |= 0x80;
            }
            ret[i] = (byte)b;
        }
        return ret;
    }

    /**
     * Same as printFile, for encoded image bytes in memory. A null array throws 106.
     */
    public final void printBytes(byte[] bytes, int width, int alignment, int printMode, boolean halfToning) throws PrinterException
    {
        if (printMode == 8) {
            if (this.extendedMode == false) {
                throw new PrinterException(106);
            }
        }
        try {
            BitmapJob job = this.loadBitmapBytes(bytes, width, alignment, halfToning, printMode == 8);
            this.sendImage(job, printMode);
        } catch (PrinterException e) {
            throw e;
        } catch (Exception ee) {
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Builds and sends one barcode. The type must appear in symbologies, height and width must be
     * positive, and alignment is -1, -2, -3 or a margin in map units. Height and width are
     * converted to dots for the encoder. The command is collected in line mode 1, stored as page
     * text for barcode rotation 257 or 258, or else completed with layout and reset commands and
     * queued or written.
     */
    public final void printBarcode(String barcodeText, int barcodeType, int height, int width, int alignment, int textPosition) throws PrinterException
    {
        String ss = "";

        if (!barcodeSupported) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }
        if (barcodeText == null) {
            throw new PrinterException(106, "An attempt was made to perform an illegal or unsupported operation with the Device, or an invalid parameter value is used.");
        }

        boolean isSupportedSymbology = false;
        // Starts empty, so a type that leaves it unchanged has no tokens and is rejected by the
        // membership check below.
        StringTokenizer symbologyList = new StringTokenizer(ss);
        switch (barcodeType) {
            case 101: case 102: case 103: case 104: case 105: case 106:
            case 107: case 108: case 109: case 110: case 111: case 112:
            case 113: case 114: case 115: case 116: case 117: case 118:
            case 119: case 120: case 121: case 122: case 123:
            case 131: case 132: case 133: case 134: case 135: case 136: case 137:
            case 201:
            case 202:
            case 204:
            case 501:
                // Listed types are checked against the configured list.
                symbologyList = new StringTokenizer(this.symbologies, ",");
                break;
            default:
                // Types 502 to 505 pass this switch but keep the empty tokenizer.
                if ((barcodeType > 501) && (barcodeType <= 505)) {
                    break;
                }
                throw new PrinterException(106, "Symbology not supported");
        }
        isSupportedSymbology = false;
        // Each token is compared with a one-char string whose code point is the type number, the
        // format resetDefaults produces.
        while (symbologyList.hasMoreElements()) {
            String tmp = (String)symbologyList.nextElement();
            if (tmp.equals(new String(new char[] { (char)barcodeType } ))) {
                isSupportedSymbology = true;
                break;
            }
        }
        if (isSupportedSymbology == false) {
            throw new PrinterException(106, "Symbology not supported");
        }
        if (height <= 0) {
            throw new PrinterException(106, "Barcode Height is Invalid");
        }
        if (width <= 0) {
            throw new PrinterException(106, "Barcode Width is Invalid");
        }
        // Together these tests reject only alignments below -3; the codes -1 to -3 and any
        // non-negative margin pass.
        if ((alignment < 0) &&
                ((alignment >= 0) || (alignment < -3))) {
            throw new PrinterException(106, "Barcode Alignment is Invalid");
        }
        // Leading and trailing spaces are removed before encoding, so whitespace-only data fails
        // the empty check.
        String barcodeData = barcodeText.trim();

        // dspwidth is the line height in vertical dots, used for the text feeds around the
        // barcode.
        int h = this.toVerticalDots(height);
        int w = this.toDots(width);
        int marginH = alignment < 0 ? alignment : this.toDots(alignment);
        int widthLarge = this.toDots(this.baseWidth);
        int dspwidth = this.toVerticalDots(this.lineHeight);

        // Type 110 data without an explicit "{A", "{B" or "{C" prefix gets one from charsetIndex.
        // "ABC" with index 2 becomes "{CABC".
        if (barcodeType == 110) {
            if (barcodeData.length() == 0) {
                throw new PrinterException(106, "Not all characters in data are supported by symbology.");
            }
            // prepend a prefix chosen by the character set unless one is present
            if ((barcodeData.startsWith("{A") == false) &&
                    (barcodeData.startsWith("{B") == false) &&
                    (barcodeData.startsWith("{C") == false)) {
                String prefix = new String("{B");
                switch (this.charsetIndex) {
                    case 0:
                        prefix = "{A";
                        break;
                    case 1:
                        prefix = "{B";
                        break;
                    case 2:
                        prefix = "{C";
                }
                barcodeData = prefix + barcodeData;
            }
        }
        BarcodeEncoder encoder = new BarcodeEncoder(this.transport, this.compressEnabled);

        ByteBuilder bb = new ByteBuilder();
        if (barcodeData.length() == 0) {
            throw new PrinterException(106, "Not all characters in data are supported by symbology.");
        }
        // Every barcode begins with a zero-amount 0x1b 0x4a command and with bold and underline
        // turned off.
        byte[] LF = {0x1b, 0x4a, 0};
        bb.append(LF);

        byte[] tmp = this.model.commands.clearBold();
        bb.append(tmp);

        tmp = this.model.commands.clearUnderline();
        bb.append(tmp);
        // Text position -12 maps to 1 and -13 to 2; every other value, including the -11 the
        // wrapper methods pass, gives 0.
        int hriPosition = 0;
        if (textPosition == -12) {
            hriPosition = 1;
        } else if (textPosition == -13) {
            hriPosition = 2;
        }

        // A non-negative alignment is sent as a left margin in dots.
        if (alignment == -1) {
            tmp = this.model.commands.alignLeft();
            bb.append(tmp);
        }
        else if (alignment == -2) {
            tmp = this.model.commands.alignCenter();
            bb.append(tmp);
        }
        else if (alignment == -3) {
            tmp = this.model.commands.alignRight();
            bb.append(tmp);
        }
        else if (alignment >= 0) {
            tmp = this.model.commands.setLeftMargin(marginH);
            bb.append(tmp);
        }

        byte[] data = null;
        // QR data is encoded in charsetName, with the width in dots and the level stored by
        // printQrCode.
        if (barcodeType == 204) {
            try {
                data = BarcodeEncoder.encodeQr(barcodeData.getBytes(this.charsetName), barcodeData.getBytes(this.charsetName).length, w, this.qrEcLevel);
            } catch (UnsupportedEncodingException ex1) {
            }
        } else if (barcodeType == 201) {
            // PDF417 uses the settings stored by printPdf417 and receives height unconverted, in
            // map units.
            try {
                data = BarcodeEncoder.encodePdf417(
                        barcodeData.getBytes(this.charsetName),
                        barcodeData.getBytes(this.charsetName).length, this.barcodeColumns, this.barcodeRows, w, height, this.barcodeEcc);
            } catch (UnsupportedEncodingException ex2) {
            }
        } else if ((barcodeType != 133) && (barcodeType != 134) && (barcodeType != 137)) {
            // Other types get the converted height and width, the HRI position and the current
            // font index.
            data = encoder.encode(barcodeData, barcodeType, h, w, hriPosition, this.fontIndex);
        } else {
            // Types 133, 134 and 137 use the sizes stored by printBarcodeWithSize instead of the
            // height and width arguments.
            data = encoder.encodeSized(
                    barcodeData,
                    barcodeType,
                    this.toDots(this.barcodeWidthDots),
                    this.toDots(this.barcodeHeightDots));
        }
        // Collected barcodes are rendered unrotated, and center or right alignment is sent as
        // left.
        if (this.lineMode == 1) {
            PageRenderer renderer = new PageRenderer(this.model.commands, this.transport, this.compressEnabled);
            renderer.configure(this.mapMode, 1, this.symbologies, this.model, this.charsetName);
            renderer.setSettings(this);
            int a = alignment;
            if ((alignment == -2) || (alignment == -3)) {
                a = -1;
            }
            data = renderer.renderImage(data, height, encoder.getWidth(), a, textPosition);
            this.lineBuffers.add(data);
            return;
        }
        // Rotated barcodes are described as text for the page renderer, with the raw map-unit
        // height and width.
        if ((this.barcodeRotation == 258) || (this.barcodeRotation == 257)) {
            String cmd = String.format("s%dh%dw%dt%dd", barcodeType, height, width, textPosition);
            cmd += barcodeData;
            // Type 104, height 100, width 2, position -11 and data "123" give
            // "s104h100w2t-11d123", 18 chars, so the prefix is ESC followed by "|18R".
            cmd = String.format("\u001b|%dR", new Object[]{Integer.valueOf(cmd.length())}) + cmd + "";
            HashMap pageData = new HashMap();
            pageData.put("PrintData", cmd);
            pageData.put("RecLineSpacing", this.lineSpacing);
            this.pageBuffer.add(pageData);
            return;
        }

        // barcodeRotation 257 and 258 have already returned, so this branch depends on feedMode
        // being neither 1 nor 259. It selects normal rotation, sends a region command sized to the
        // paper width and the barcode width, and feeds past the barcode height.
        if (((this.feedMode != 1) && (this.feedMode != 259)) || ((this.barcodeRotation != 1) && (this.barcodeRotation != 259))) {
            tmp = this.model.commands.selectRotation(1);
            bb.append(tmp);
            // reg print area
            byte[] bt = {};
            bb.append(bt);
            bb.append(bt);
            // A width of 576 dots gives 64 and 2; the barcode width comes from the encoder.
            int xn = widthLarge % 256;
            int xl = widthLarge / 256;
            int barcodeWidth = encoder.getWidth();
            int wn = barcodeWidth % 256;
            int wl = barcodeWidth / 256;
            bt = new byte[]{0x1b, 0x57, (byte)(0), (byte)(0),
                                      (byte)(0), (byte)(0),
                                      (byte)xn, (byte)xl,
                                      (byte)wn, (byte)wl
                                      };
            bb.append(bt);
            if(this.feedMode == 258) {
                bt = new byte[0];
                bb.append(bt);
            }
            if(this.feedMode == 257) {
                bt = new byte[0];
                bb.append(bt);
            }

            // The feed is the barcode height minus the line height minus 3 dots, sent only when
            // positive and cast to a single byte.
            int size = h - dspwidth - 3;
            if (size > 0) {
                bt = new byte[3];
                bt[0] = 0x1b;
                bt[1] = 0x4a;
                bt[2] = (byte)size;
                bb.append(bt);
            }
        } else {
            // Upside-down output is selected when either feedMode or barcodeRotation is 259.
            int mode = 1;
            if ((this.feedMode == 259) || (this.barcodeRotation == 259)) {
                mode = 259;
            }
            tmp = this.model.commands.selectRotation(mode);
            bb.append(tmp);
        }
        // hriPosition % 48 == 1 holds only for position 1 here. For feed modes 257 and 258 it
        // feeds one line height plus the current font's character width first.
        if (((this.feedMode == 257) || (this.feedMode == 258)) &&
                (hriPosition % 48 == 1)) {
            int feed = dspwidth + PrinterBase.parseIntList(this.charWidthSpec)[this.fontIndex];
            byte[] bt = new byte[3];
            bt[0] = 0x1b;
            bt[1] = 0x4a;
            bt[2] = (byte)feed;
            bb.append(bt);
        }
        bb.append(data);
        // For those feed modes a line-height feed follows a barcode with HRI text, and then a 0x1b
        // 0x4a command with amount 0.
        if ((this.feedMode == 257) || (this.feedMode == 258)) {
            if (hriPosition % 48 > 0) {
                byte[] LF1 = new byte[3];
                LF1[0] = 0x1b;
                LF1[1] = 0x4a;
                LF1[2] = (byte)dspwidth;
                bb.append(LF1);
            }
            byte[] LF2 = new byte[3];
            LF2[0] = 0x1b;
            LF2[1] = 0x4a;
            bb.append(LF2);
            LF2 = new byte[0];
            bb.append(LF2);
            bb.append(LF2);
        }

        // Alignment, margin and auto status back are reset after every direct barcode.
        tmp = this.model.commands.alignLeft();
        bb.append(tmp);
        tmp = this.model.commands.setLeftMargin(0);
        bb.append(tmp);
        tmp = this.commands.enableAutoStatusBack();
        bb.append(tmp);

        byte[] cmd = bb.toByteArray();
        // A queued barcode adds model.computeUnits(5, 1) to the pending wait, while a direct one
        // replaces the wait with it.
        if (this.buffering) {
            addDelay(5, 1);
            this.bufferedCommands.add(cmd);
        } else {
            this.setDelay(5, 1);
            this.writeToDevice(this, cmd, false);
        }
    }

    /**
     * Stores the column, row and error-correction values, then prints through printBarcode as type
     * 201 with text position -11. The stored values stay for later calls.
     */
    public final void printPdf417(String stringData, int maxCols, int maxRows, int width, int height, int errCollectLevel, int alignment) throws PrinterException
    {
        barcodeColumns = maxCols;
        barcodeRows = maxRows;
        barcodeEcc = errCollectLevel;
        try {
            printBarcode(stringData, 201, height, width, alignment, -11);
        } catch (PrinterException e) {
            throw e;
        } catch (Exception ee) {
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Stores the level and prints as type 204. The height of 1 only needs to pass the positive
     * check, since the QR encoder call does not take it.
     */
    public final void printQrCode(String stringData, int width, int ecLevel, int alignment) throws PrinterException
    {
        this.qrEcLevel = ecLevel;

        try {
            printBarcode(stringData, 204, 1, width, alignment, -11);
        } catch (PrinterException e) {
            throw e;
        } catch (Exception ee) {
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Stores width and height for the sized encoder and passes 1 for both, so the positive checks
     * succeed. The stored sizes are read only for types 133, 134 and 137.
     */
    public final void printBarcodeWithSize(String stringData, int symbology, int width, int height, int alignment) throws PrinterException
    {
        barcodeWidthDots = width;
        barcodeHeightDots = height;

        try {
            printBarcode(stringData, symbology, 1, 1, alignment, -11);
        } catch (PrinterException e) {
            throw e;
        } catch (Exception ee) {
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Restores map and feed mode 1 and zeroes line height and spacing without converting any other
     * stored lengths, unlike setMapMode. It also rebuilds the supported barcode list.
     */
    protected final void resetDefaults()
    {
        this.mapMode = 1;
        this.feedMode = 1;
        this.lineHeight = 0;
        this.lineSpacing = 0;
        // Each entry is the char whose code is a barcode type number. Types left out, such as 105
        // or 111 to 119, are rejected by printBarcode.
        char[] s1 = { (char) 101, ',', (char) 102, ',', (char) 103, ',', (char) 104, ',', (char) 106, ',', (char) 107, ',', (char) 108, ',', (char) 109, ',', (char) 110, ',', (char) 120, ',', (char) 131, ',', (char) 132, ',', (char) 133, ',', (char) 134, ',', (char) 135, ',', (char) 136, ',', (char) 137, ',', (char) 201, ',', (char) 204 };
        this.symbologies = new String(s1);
    }

    /**
     * Converts a horizontal value from mode ptNumber to mode ps through the model.
     */
    private int scaleUnits(int ptNumber, int ps, int un) {
        return this.model.scaleHorizontal(ptNumber, ps, un);
    }

    /**
     * Vertical counterpart of scaleUnits.
     */
    private int unscaleUnits(int ptNumber, int ps, int un) {
        return this.model.scaleVertical(ptNumber, ps, un);
    }

    /**
     * Converts a horizontal length from the current map mode to mode 1, the unit used in commands.
     */
    private int toDots(int un) {
        return this.model.scaleHorizontal(this.mapMode, 1, un);
    }

    protected final int toVerticalDots(int units) {
        return this.model.scaleVertical(this.mapMode, 1, units);
    }

    /**
     * Writes without logging and without waiting for any reply.
     */
    protected final void sendBytes(byte[] data) throws PrinterException {
        sendCommand(data, false, false);
    }

    /**
     * The reply wait is the base timeout plus the pending delay, for example 8000 + 1200 = 9200
     * ms.
     */
    private void sendCommand(byte[] data, boolean mode, boolean cut) throws PrinterException
    {
        sendCommand(data, mode, this.timeout + this.pendingDelay, cut);
    }

    /**
     * Writes data and, when waitResponse is true, appends a query and reads until its reply
     * appears, a status error is parsed, or the timeout passes. Status bytes received before the
     * reply are handed to transport.handleStatus. Cover-open and paper-empty results become code
     * 114 with extended codes 201 and 203, a timeout becomes 112, and other status codes are
     * thrown as they are.
     */
    private void sendCommand(byte[] data, boolean waitResponse, long timeout, boolean cut) throws PrinterException
    {
        int result = 0;
        byte[] correct_sw = {};

        try {
            // Without a wait the data is written with its cut flag and the method returns at once.
            if (!waitResponse) {
                this.transport.write(data, cut);
                return;
            }
            // The last status is cleared so this exchange starts fresh.
            this.transport.lastStatus = 0;
            ByteBuilder bb = new ByteBuilder();
            bb.append(data);
            // The four marker bytes appended to the query come back inside the expected reply,
            // which identifies it among other incoming data.
            if (this.sendStatusQuery) {
                byte[] tmp = { 0x31, 0x32, 0x33, 0x34 };
                bb.append(new byte[]{ 0x1d, 0x28, 0x48 });
                byte[] query = { 0x06, 0x00, 0x30, 0x30 };
                bb.append(query);
                bb.append(tmp);
                correct_sw = new byte[]{ 0x37, 0x22, 0x31, 0x32, 0x33, 0x34, 0x00 };
            }
            else {
                // Without the status query, the maker-name request is appended and its text is
                // expected back, so verifyDevice must have set makerName first.
                bb.append(new byte[]{ 0x1d, 0x49, 0x42 });
                correct_sw = this.makerName.getBytes();
            }
            this.transport.write(bb.toByteArray(), cut);

            long startAt = System.currentTimeMillis();
            // Each pass appends newly read bytes to transport.receiveBuffer, which keeps data
            // across calls.
            do {
                byte[] input = new byte[256];
                int n_buffer;
                try {
                    n_buffer = this.transport.read(input, 256);
                } catch (TransportException e) {
                    n_buffer = 0;
                }
                this.transport.receiveLength += n_buffer;
                for(int i = 0; i < n_buffer; i++) {
                    this.transport.receiveBuffer.append(input[i]);
                }
                // 112 stands for still waiting and becomes the timeout code if nothing better is
                // found.
                result = 112;
                int transmitPos = this.transport.receiveLength;
                int responsePos = this.transport.receiveLength;
                if (this.transport.receiveLength > 0) {
                    // search the received data backwards for the expected response
                    int i = this.transport.receiveLength - 1;
                    // Searches backwards for the last place where the expected reply starts. A
                    // partial match at the very end counts as a match but leaves result at 112, so
                    // the loop reads more.
                    while (i >= 0) {
                        boolean match = false;
                        int k;
                        for (k = 0; (k < correct_sw.length) && (i + k < this.transport.receiveLength); k++) {
                            if (this.transport.receiveBuffer.toByteArray()[i + k] != correct_sw[k]) {
                                match = false;
                                break;
                            }
                            match = true;
                        }
                        if (match != true) {
                            i--;
                            continue;
                        }
                        transmitPos = i;
                        responsePos = i;
                        // Only a complete match succeeds. When bytes follow the reply, it is cut
                        // out of the buffer so the leftover status bytes remain for later.
                        if (k == correct_sw.length) {
                            // received correct SW: drop it from the buffer
                            int end = i + k;
                            // If the reply ends the buffer it is not removed, and transmitPos
                            // stays at its start.
                            if (this.transport.receiveLength > end) {
                                byte[] tmp = this.transport.receiveBuffer.toByteArray().clone();
                                this.transport.receiveBuffer = new ByteBuilder();
                                for (int n = 0; n < i; n++) {
                                    this.transport.receiveBuffer.append(tmp[n]);
                                }
                                for (int n = end; n < tmp.length; n++) {
                                    this.transport.receiveBuffer.append(tmp[n]);
                                }
                                this.transport.receiveLength = this.transport.receiveBuffer.size;
                                transmitPos = this.transport.receiveLength;
                            }
                            result = 0;
                        }
                        break;
                    }
                    // Bytes before the match, or the whole trimmed buffer, are passed on as status
                    // data.
                    if (transmitPos > 0) {
                        this.transport.handleStatus(this.transport.receiveBuffer.toByteArray(), transmitPos);
                    }
                    // A non-zero status parsed from the bytes before the reply ends the wait with
                    // that code.
                    if (responsePos > 0) {
                        int[] result2 = Transport.parseStatus(this.transport.receiveBuffer.toByteArray(), responsePos);
                        if (result2[0] != 0) {
                            result = result2[0];
                            break;
                        }
                    }
                }
            } while ((result == 112) && (System.currentTimeMillis() - startAt < timeout));
            // Cover open and paper empty get their own messages; other codes keep the "Timeout"
            // text.
            if (result != 0) {
                if (result == 201) {
                    throw new PrinterException(114, 201, "Cover open");
                } else if (result == 203) {
                    throw new PrinterException(114, 203, "Paper empty");
                }
                throw new PrinterException(result, "Timeout");
            }
        }
        catch (TransportException e) {
            // Transport codes map as follows: 1009 becomes 108, 1010 becomes 112, and 201, 203 and
            // 108 pass through unchanged. All others become 111.
            if (e.getCode() == 1009) {
                throw new PrinterException(108, "The device can not perform the requested operation");
            } else if (e.getCode() == 1010) {
                throw new PrinterException(112, "The device can not perform the requested operation");
            } else if (e.getCode() == 201) {
                throw new PrinterException(201, (byte) 0);
            } else if (e.getCode() == 203) {
                throw new PrinterException(203, (byte) 0);
            } else if (e.getCode() == 108) {
                throw new PrinterException(108);
            }
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
    }

    /**
     * Goes through writeToDevice, so it is logged and waits for a reply.
     */
    protected final void sendRaw(byte[] data) throws PrinterException {
        writeToDevice(null, data, false);
    }

    /**
     * Every command that needs a reply passes through here. The source argument is not read.
     */
    private void writeToDevice(Object source, byte[] data, boolean cut) throws PrinterException {
        if ((this.dataLogging == true) && (this.dumpWriter != null)) {
            this.dumpWriter.writeDump(data);
        }
        try {
            this.sendCommand(data, true, cut);
        }
        catch (PrinterException ex) {
            throw ex;
        }
    }

    /**
     * Waits a fixed 60 seconds for the reply, ignoring timeout and pendingDelay; used for slow
     * storage commands.
     */
    private void sendAndWait(byte[] data) throws PrinterException {
        this.sendCommand(data, true, 60000L, false);
    }

    /**
     * Closes transport only when its connection state is not 0, ignores any error, and always
     * drops the reference. After this, connect must run again before any output.
     */
    protected final void disconnect() {
        int i = 0;
        if (this.transport == null) {
            return;
        }
        try {
            // State 0 is treated as already closed.
            if (this.transport.connection.getState() != 0) {
                i = 1;
            } else {
                i = 0;
            }
            if (i != 0) {
                this.transport.close();
            }
        }
        catch (Exception e) {}
        this.transport = null;
    }

    /**
     * Deletes one bitmap from device storage if its number appears in the stored key list. If it
     * is the only entry, a delete-all command is sent instead. A missing number sends nothing.
     */
    private void deleteNvBitmap(int key) throws PrinterException {
        byte[] keyList = readNvKeyList();

        // The key list holds two ASCII digits per entry, so 7 is searched as '0' '7'.
        byte msbIdChar = (byte)(48 + key / 10);
        byte lsbIdChar = (byte)(48 + key % 10);

        int i = 0;
        for (i = 0; i < keyList.length; i += 2) {
            if ((keyList[i] == msbIdChar) && (keyList[(i + 1)] == lsbIdChar)) {
                break;
            }
        }
        // The number was not found, so nothing is deleted.
        if (i >= keyList.length) {
            return;
        }

        byte[] cmd = null;
        // The list holds exactly this one key.
        if ((keyList.length == 2) && (i == 0)) {
            cmd = new byte[] { 27, 61, 1, 29, 40, 76, 5, 0, 48, 65, 67, 76, 82 };
        } else {
            cmd = new byte[] { 27, 61, 1, 29, 40, 76, 4, 0, 48, 66, msbIdChar, lsbIdChar };
        }
        sendAndWait(cmd);
    }

    /**
     * Asks the printer for its free storage space. The reply must start with 55 and 49 and be at
     * least 3 bytes long, or code 111 is thrown. Text that is not a number yields 0, which makes
     * any non-empty registration body exceed it.
     */
    private int queryBufferSize() throws PrinterException {
        byte[] getStorageSize = { 27, 61, 1, 29, 40, 76, 2, 0, 48, 51 };
        byte[] storageInfo = sendAndReadResponse(getStorageSize);
        if ((storageInfo.length < 3) ||
                (storageInfo[0] != 55) ||
                (storageInfo[1] != 49)) {
            throw new PrinterException(111);
        }
        ByteBuilder bb = new ByteBuilder();
        // The digits sit between the two header bytes and the final byte: 55 49 '1' '2' '3' '4' 0
        // gives 1234.
        bb.append(storageInfo, 2, storageInfo.length - 3);
        String s = new String(bb.toByteArray());
        int bufferSize = 0;
        try {
            bufferSize = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
        }
        return bufferSize;
    }

    /**
     * Reads the stored bitmap key list, which may arrive in several blocks. Each block starts with
     * 55 and 114, and its third byte marks whether it is the last one (64). A first reply in any
     * other format gives code 106.
     */
    private byte[] readNvKeyList() throws PrinterException {
        byte[] cmd = new byte[] {
                0x1b, 0x3d, 1, 0x1d, 40, 0x4c, 4, 0, 0x30, 0x40, 0x4b, 0x43
        };
        byte[] ACK = { 6 };
        byte[] resp = null;
        ByteBuilder bb = new ByteBuilder();

        resp = sendAndReadResponse(cmd);
        // collect blocks until the last one (marked 64) or an empty reply
        while ((resp[0] == 55) && (resp[1] == 114)) {
            // The payload lies between the 3-byte header and the final byte; blocks of four bytes
            // or fewer carry no keys.
            if (resp.length > 4) {
                bb.append(resp, 3, resp.length - 3 - 1);
            }
            // After a non-final block, an acknowledgment requests the next block. An empty reply
            // ends the loop with the keys gathered so far.
            if (resp[2] != 64) {
                resp = sendAndReadResponse(ACK);
                if (resp.length != 0) {
                    continue;
                }
            }
            // The last block is acknowledged before the collected keys are returned.
            try {
                this.transport.write(ACK);
            } catch (TransportException e) {
                if (e.getCode() == 1009) {
                    throw new PrinterException(108, "The device can not perform the requested operation");
                } else if (e.getCode() == 1010) {
                    throw new PrinterException(112, "The device can not perform the requested operation");
                } else {
                    throw new PrinterException(111, "The device can not perform the requested operation");
                }
            }
            return bb.toByteArray().clone();
        }

        // Reached when the reply does not start with 55 and 114.
        throw new PrinterException(106);
    }

    /**
     * Writes a command and collects one framed reply, from the first byte 55 through the next zero
     * byte, for up to 2000 ms. Bytes before or after the frame go to transport.receiveBuffer as
     * status data. If no complete frame arrives in time, whatever was collected (possibly nothing)
     * is returned without an error.
     */
    private byte[] sendAndReadResponse(byte[] cmd) throws PrinterException
    {
        long startTime = 0L;
        int startPos = -1;
        int endPos = -1;

        // Earlier status bytes are discarded so that they cannot be mistaken for this reply.
        this.transport.receiveBuffer = new ByteBuilder();
        this.transport.receiveLength = 0;
        ByteBuilder bb = new ByteBuilder();
        try
        {
            this.transport.write(cmd);

            startTime = System.currentTimeMillis();
            // the response starts with 55 and ends with 0; other bytes are status data
            do {
                byte[] input = new byte[256];
                int n_buffer = 0;
                try {
                    n_buffer = this.transport.read(input, 256);
                } catch (TransportException ee) {
                    n_buffer = 0;
                }
                if (n_buffer > 0) {
                    int i;
                    // For a read of 0x14 55 49 '5' 0 0x14, the frame starts at index 1, 0x14 is
                    // handled as status, the frame 55 49 '5' 0 is kept, and the final 0x14
                    // replaces the receive buffer.
                    if (startPos < 0) {
                        for (i = 0; i < n_buffer; i++) {
                            if (input[i] == 55) {
                                startPos = i;
                                break;
                            }
                        }
                        if (startPos < 0) {
                            this.transport.receiveBuffer.append(input, n_buffer);
                            this.transport.receiveLength += n_buffer;
                            this.transport.handleStatus(this.transport.receiveBuffer.toByteArray(), this.transport.receiveLength);
                        }
                        else {
                            // Bytes before the frame start are status data.
                            if (startPos > 0) {
                                this.transport.receiveBuffer.append(input, startPos);
                                this.transport.receiveLength += startPos;
                                this.transport.handleStatus(this.transport.receiveBuffer.toByteArray(), this.transport.receiveLength);
                            }
                            // The end search starts after the 55, so a zero immediately following
                            // it closes the frame.
                            for (i = startPos + 1; i < n_buffer; i++) {
                                if (input[i] == 0) {
                                    endPos = i + 1;
                                    break;
                                }
                            }
                            if (startPos < endPos) {
                                bb.append(input, startPos, endPos - startPos);
                                // Bytes after the frame replace the receive buffer rather than
                                // being appended to it.
                                if (endPos < n_buffer) {
                                    this.transport.receiveBuffer = new ByteBuilder();
                                    this.transport.receiveBuffer.append(input, endPos, n_buffer - endPos);
                                    this.transport.receiveLength = (n_buffer - endPos);
                                    this.transport.handleStatus(this.transport.receiveBuffer.toByteArray(), this.transport.receiveLength);
                                }
                            }
                            else {
                                bb.append(input, startPos, n_buffer - startPos);
                            }
                        }
                    }
                    else {
                        // A frame that continues across reads is ended by the first zero in a
                        // later read.
                        for (i = 0; i < n_buffer; i++) {
                            if (input[i] == 0) {
                                endPos = i + 1;
                                break;
                            }
                        }
                        if (endPos < 0) {
                            bb.append(input);
                        }
                        else {
                            bb.append(input, endPos);
                            if (endPos < n_buffer) {
                                this.transport.receiveBuffer = new ByteBuilder();
                                this.transport.receiveBuffer.append(input, endPos, n_buffer - endPos);
                                this.transport.receiveLength = (n_buffer - endPos);
                                this.transport.handleStatus(this.transport.receiveBuffer.toByteArray(), this.transport.receiveLength);
                            }
                        }
                    }
                }
                // A complete frame ends the wait early.
                if (endPos >= 0) {
                    break;
                }
                // While waiting, buffered status is checked, so a cover-open or paper-empty state
                // aborts with code 114 before the 2000 ms pass.
                if (this.transport.receiveLength > 0) {
                    int[] result2 = Transport.parseStatus(this.transport.receiveBuffer.toByteArray(), this.transport.receiveLength);
                    if (result2[0] != 0) {
                        if (result2[0] == 201) {
                            throw new PrinterException(114, 201, "Cover open");
                        } else if (result2[0] == 203) {
                            throw new PrinterException(114, 203, "Paper empty");
                        }
                        throw new PrinterException(result2[0], "Timeout");
                    }
                }
            } while (System.currentTimeMillis() - startTime < 2000L);
        }
        catch (TransportException e) {
            if (e.getCode() == 1009) {
                throw new PrinterException(108, "The device can not perform the requested operation");
            } else if (e.getCode() == 1010) {
                throw new PrinterException(112, "The device can not perform the requested operation");
            } else if (e.getCode() == 201) {
                throw new PrinterException(201, (byte) 0);
            } else if (e.getCode() == 203) {
                throw new PrinterException(203, (byte) 0);
            } else if (e.getCode() == 108) {
                throw new PrinterException(108);
            }
            throw new PrinterException(111, "The device can not perform the requested operation");
        }
        // A copy is returned, so callers own the array.
        return bb.toByteArray().clone();
    }

    /**
     * Counts whole lines of resumeHeight that fit into the height, adjusted by the margin
     * difference. It returns 0 when neither rotation is supported.
     */
    public final int computeLineCount(int height, int bottomMargin, int heightNeeded, int resumeHeight)
    {
        if ((this.rotate180Supported == false) &&
                (this.rotate90Supported == false)) {
            return 0;
        }
        // Height 576, margin 24 and needed height 24 leave 576 usable; at 30 per line that gives
        // floor(19.2) = 19. A resumeHeight of 0 divides to float infinity, which the int cast
        // turns into Integer.MAX_VALUE.
        int usableHeight = height - (bottomMargin - heightNeeded);
        int lines = (int)Math.floor(usableHeight / (float) resumeHeight);

        return lines;
    }

    /**
     * Returns how many characters of totalDots width fit the paper, or 0 when neither rotation is
     * supported.
     */
    public final int computeDotsPerUnit(int totalDots)
    {
        if ((this.rotate180Supported == false) &&
                (this.rotate90Supported == false)) {
            return 0;
        }
        // 936 / 24 rounds to 39; a width of 0 gives infinity, which Math.round turns into
        // Integer.MAX_VALUE.
        return Math.round(this.paperWidthDots / (float) totalDots);
    }

    /**
     * Returns 102 divided by the feed height in dots, rounded: 30 gives 3 and 20 gives 5.
     */
    public static int computeFeedDots(int feedHeightInDots)
    {
        int height = Math.round(102.0F / (float) feedHeightInDots);
        return height;
    }

    /**
     * Adds model.computeUnits for the given code and value to the pending reply wait; used while
     * output is queued, so one flush waits for all of it.
     */
    public final void addDelay(int delayCode, int delayValue) {
        this.pendingDelay += this.model.computeUnits(delayCode, delayValue);
    }

    /**
     * Replaces the pending reply wait before a single direct write.
     */
    private void setDelay(int delayCode, int delayValue)
    {
        this.pendingDelay = this.model.computeUnits(delayCode, delayValue);
    }

}
