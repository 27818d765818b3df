/*
 * Drives one family of receipt printers over TCP, Bluetooth or USB on top of ReceiptPrinter,
 * turning text, feed, bitmap, drawer, watermark and raw byte requests into printer commands. Each
 * connect method checks its address, then runs resetDefaults, connect, verifyDevice, configure,
 * initialize and sendInitCommand in that order, so the per-model settings that configure picks
 * from modelCode are in place before initialize derives dot and line metrics from them. Output
 * goes straight to the transport or, while buffering is on, into bufferedCommands, sometimes with
 * delay entries queued alongside. Status is read by repeating a query until a stable byte arrives,
 * and the result is cached in printerStatus for the getters. The int-returning command methods
 * return 0 on success and a numeric code on rejected input.
 */
package com.norvazo.log;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.norvazo.printer.exception.PrinterException;
import com.norvazo.printer.base.TransportException;
import com.norvazo.command.ByteBuilder;
import com.norvazo.command.EscPosCommands;
import com.norvazo.command.PrintConfig;
import com.norvazo.command.WaterMarkCommand;
import com.norvazo.command.ReceiptPrinter;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

final class CitizenPrinter extends ReceiptPrinter {

    /**
     * Lowercased aliases of the Shift_JIS charset, filled once by loadCharsetAliases; setCharset
     * picks code page 932 when the requested name is in this list.
     */
    private ArrayList shiftJisAliases;
    private ArrayList aliasList2;
    private ArrayList aliasList3;
    private ArrayList aliasList4;
    /**
     * Sum written by readStatusBytes: 0 or 2 from the first reply, plus 4, 128, or 16 and/or 32
     * from the follow-up reply; read back through getExtendedStatus and getMaskedStatus.
     */
    private int printerStatus;
    private boolean ready;
    /**
     * When false, printData queues no delay for ESC 0x1E sequences; of the configure branches,
     * only the 3001 branch clears it.
     */
    private boolean escape30Enabled;
    /**
     * Bytes appended after the auto status command in sendInitCommand whenever initMode is above
     * zero.
     */
    private byte[] initData;
    /**
     * Set per model by configure: 1, 2 or 3 make sendInitCommand append initData, while 0 sends
     * the status command alone.
     */
    private int initMode;

    /**
     * Sorted map of every charset the runtime offers, shared by all instances, loaded once when
     * the class initializes and scanned by each constructor call.
     */
    private static SortedMap charsets;
    // Bluetooth address prefix of the printers
    static final String BLUETOOTH_PREFIX = "02:4E:5A";

    static {
        charsets = Charset.availableCharsets();
    }

    public CitizenPrinter(String charsetName) {
        this.shiftJisAliases = new ArrayList();
        this.aliasList2 = new ArrayList();
        this.aliasList3 = new ArrayList();
        this.aliasList4 = new ArrayList();
        this.printerStatus = 0;
        this.initData = new byte[] { 27, 64 };
        this.ready = true;
        this.escape30Enabled = true;
        this.initMode = 0;
        // The alias lists must be filled before setCharset runs, because setCharset looks the name
        // up in shiftJisAliases; a null charsetName fails there with a NullPointerException from
        // toLowerCase.
        this.loadCharsetAliases();
        this.setCharset(charsetName);
    }

    /**
     * Creates a fresh EscPosCommands and PrintConfig on each call and picks the metrics by
     * modelCode. It must run before initialize, which reads model, lineSpacing, fontHeight,
     * baseWidth and bitmapMode.
     */
    private void configure() {
        this.commands = new EscPosCommands();
        this.model = new PrintConfig(this.commands);

        this.timeout = 8000L;
        this.fontHeight = 12;

        // In every branch the profile string equals baseWidth divided by the 12 and 9 dot widths
        // in charWidthSpec, rounded down: 576 gives 48,64,64, 832 gives 69,92,92 and 384 gives
        // 32,42,42.
        switch(this.modelCode) {
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 2001:
            case 2002:
                // Both sub-groups get the same specs and differ only in initMode: 2 for the 200x
                // codes, 1 for the 100x codes.
                if ((this.modelCode == 2001) || (this.modelCode == 2002)) {
                    this.lineHeightSpec = "24,17,24";
                    this.charSpec = "24,17,24";
                    this.initMode = 2;
                }
                else {
                    this.lineHeightSpec = "24,17,24";
                    this.charSpec = "24,17,24";
                    this.initMode = 1;
                }
                this.lineHeight = 24;
                this.lineSpacing = 34;
                this.charWidthSpec = "12,9,9";
                this.paperWidthDots = 1662;
                this.baseWidth = 576;
                this.profile = "48,64,64";
                this.sendStatusQuery = true;
                this.compressEnabled = true;
                this.extendedMode = false;
                this.bitmapMode = 2;
                this.bitmapCapacity = 393216;
                this.byteAlign = 1;
                this.model.setProfile(300);
                this.ready = true;
                break;
            // The narrowest width in this switch, with status queries, compression and the ESC
            // 0x1E delay all switched off.
            case 3001:
                this.lineHeight = 24;
                this.lineSpacing = 34;
                this.charWidthSpec = "12,9,9";
                this.lineHeightSpec = "24,17,24";
                this.charSpec = "24,17,24";
                this.baseWidth = 384;
                this.profile = "32,42,42";
                this.paperWidthDots = 938;
                this.sendStatusQuery = false;
                this.compressEnabled = false;
                this.extendedMode = false;
                this.bitmapMode = 1;
                this.bitmapCapacity = 262144;
                this.byteAlign = 0;
                this.model.setProfile(100);
                this.ready = true;
                this.escape30Enabled = false;
                this.initMode = 0;
                break;
            case 4001:
            case 4002:
                // 4002 widens the print area to 832 dots; 4001 keeps 576.
                if(this.modelCode == 4001) {
                    this.baseWidth = 576;
                    this.profile = "48,64,64";
                }
                else {
                    this.baseWidth = 832;
                    this.profile = "69,92,92";
                }

                this.lineHeight = 24;
                this.lineSpacing = 34;
                this.charWidthSpec = "12,9,9";
                this.lineHeightSpec = "24,17,24";
                this.charSpec = "24,17,24";
                this.paperWidthDots = 1662;
                this.model.setProfile(200);
                this.sendStatusQuery = false;
                this.compressEnabled = false;
                this.extendedMode = false;
                this.bitmapMode = 2;
                this.bitmapCapacity = 393216;
                this.byteAlign = 0;
                this.ready = true;
                this.initMode = 0;
                break;
            case 5001:
            case 5002:
            case 5003:
            case 5004:
            case 6001:
                // This is the only group that sets extendedMode, which printWatermark requires; it
                // also uses initMode 3.
                if (this.modelCode == 6001) {
                    this.baseWidth = 432;
                    this.profile = "36,48,48";
                }
                else {
                    this.baseWidth = 576;
                    this.profile = "48,64,64";
                }
                this.lineHeightSpec = "24,17,24";
                this.charSpec = "24,17,24";
                this.lineHeight = 24;
                this.lineSpacing = 34;
                this.charWidthSpec = "12,9,9";
                this.paperWidthDots = 1662;
                this.sendStatusQuery = true;
                this.compressEnabled = true;
                this.extendedMode = true;
                this.bitmapMode = 2;
                this.bitmapCapacity = 393216;
                this.byteAlign = 1;
                this.model.setProfile(300);
                this.ready = true;
                this.initMode = 3;
                break;
            // Unknown codes get a 576-dot layout with the same paperWidthDots and bitmap settings
            // as the 3001 branch, but profile 200.
            default:
                this.lineHeight = 24;
                this.lineSpacing = 34;
                this.charWidthSpec = "12,9,9";
                this.lineHeightSpec = "24,17,24";
                this.charSpec = "24,17,24";
                this.baseWidth = 576;
                this.profile = "48,64,64";
                this.paperWidthDots = 938;
                this.sendStatusQuery = false;
                this.compressEnabled = false;
                this.extendedMode = false;
                this.bitmapMode = 1;
                this.bitmapCapacity = 262144;
                this.byteAlign = 0;
                this.model.setProfile(200);
                this.ready = true;
                this.initMode = 0;
                break;
        }
    }

  @Override
  protected final void initialize()
  {
    this.barcodeSupported = true;
    this.rotate180Supported = true;
    this.capabilities = 2;
    this.cutterSupported = true;
    this.rotate90Supported = true;

    this.lineFeedUnit = 3;
    this.feedMode = 1;

    // resetDpi comes first, then lineSpacing is converted into lineFeedUnit and fontHeight into
    // heightDots, replacing the lineFeedUnit of 3 set above.
    this.model.resetDpi();

    this.lineFeedUnit = this.computeFeedDots(this.lineSpacing);
    this.heightDots = this.computeDotsPerUnit(this.fontHeight);

    this.computeLineCount(this.baseWidth, this.lineHeight, this.lineHeight, this.lineSpacing);
    // storageType copies bitmapMode, which is 1 or 2 depending on the configure branch.
    this.storageType = this.bitmapMode;
  }

    /**
     * Returns 1101 before any connection attempt unless the address is exactly four dot-separated
     * decimal parts in 0..255 and the port is in 0..65535; a three-part string, or a part such as
     * 300 or abc, is rejected.
     */
    public final int connectByIp(String ipAddr, int port, int timeout) {
        if (ipAddr == null) {
            return 1101;
        }

        String octets[] = ipAddr.split("\\.");
        if (octets.length != 4) {
            return 1101;
        }

        // Parsing into a short lets a value like 300 reach the range check; only text that is not
        // a number, or lies beyond the short range, throws and maps to 1101.
        short octet = 0;
        for (int i = 0; i < 4; i++) {
            try {
                octet = Short.parseShort(octets[i]);
            } catch (NumberFormatException e) {
                return 1101;
            }
            if ((octet < 0) || (255 < octet)) {
                return 1101;
            }
        }

        if ((65535 < port) || (port < 0)) {
            return 1101;
        }

        // Every connect method ends with this same sequence; only the transport type passed to
        // connect differs: 6 here, 7 or 8 for Bluetooth, 2 for USB.
        this.resetDefaults();
        this.connect(timeout, 6, ipAddr, port, null, null);
        this.verifyDevice();
        configure();
        this.initialize();
        this.sendInitCommand();
        return 0;
    }

    /**
     * Returns 1007 when there is no default adapter or it is off. An address without a colon is
     * first treated as a key for looking up bonded devices, and only then is the address format
     * checked.
     */
    public final int connectBluetooth(String addr, boolean secure, int timeout) {
        BluetoothAdapter adapt;

        adapt = BluetoothAdapter.getDefaultAdapter();
        if (adapt == null) {
            return 1007;
        }

        if (adapt.isEnabled() == false) {
            return 1007;
        }

        // Resolve a device name, or the first bonded device with a matching address prefix
        if ((addr == null) || (addr.indexOf(":") == -1)) {
            String bondedAddr = "";
            Set devs = adapt.getBondedDevices();
            Iterator it = devs.iterator();
            // A null or empty key takes the first bonded device whose address begins with
            // BLUETOOTH_PREFIX, in the order the bonded-device set iterates.
            if ((addr == null) || (addr.length() == 0)) {
                while (it.hasNext()) {
                    BluetoothDevice dev = (BluetoothDevice)it.next();
                    String devAddr = dev.getAddress();
                    String[] filters = { BLUETOOTH_PREFIX, };
                    boolean found = false;
                    for (String ms : filters) {
                        if (devAddr.startsWith(ms)) {
                            found = true;
                            break;
                        }
                    }
                    if (found == true) {
                        bondedAddr = dev.getAddress();
                        break;
                    }
                }
            } else {
                // Any other key must equal a bonded device's name exactly, case included.
                while (it.hasNext()) {
                    BluetoothDevice dev = (BluetoothDevice)it.next();
                    if (addr.equals(dev.getName())) {
                        bondedAddr = dev.getAddress();
                        break;
                    }
                }
            }
            // bondedAddr still holding its initial literal means no bonded device matched,
            // reported as 1008.
            if (bondedAddr == "") {
                return 1008;
            }

            addr = bondedAddr;
        }

        // A usable address has six colon-separated parts of exactly two hex characters each; a
        // one-character part or ZZ fails with 1101.
        String parts[] = addr.split(":");
        if (parts.length != 6) {
            return 1101;
        }

        short octet;
        for (int i = 0; i < 6; i++) {
            if (parts[i].length() != 2) {
                return 1101;
            }

            try {
                octet = Short.parseShort(parts[i], 16);
            }
            catch (NumberFormatException e) {
                return 1101;
            }

            // A two-character part such as -1 passes the length check and parses as negative, so
            // it is rejected here.
            if ((octet < 0) || (255 < octet)) {
                return 1101;
            }
        }

        this.resetDefaults();

        // secure selects transport type 8 and otherwise 7; the port argument is 0.
        if (true == secure) {
            this.connect(timeout, 8, addr, 0, null, null);
        } else {
            this.connect(timeout, 7, addr, 0, null, null);
        }

        this.verifyDevice();
        this.configure();
        this.initialize();
        this.sendInitCommand();
        return 0;
    }

    /**
     * Returns 1006 without a context. With no device given it scans the attached devices: 1003
     * means none has a printer-class interface 0, and 1004 means printer-class devices exist but
     * none has vendor id 7568 or 10032.
     */
    public final int connectUsb(Context context, UsbDevice dev, int timeout) {
        UsbDevice dev2 = null;
        if (context == null) {
            return 1006;
        }

        UsbManager mgr = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (mgr == null) {
            return 1101;
        }

        int devCnt = 0;

        if (dev == null) {
            // Pick the first printer-class device with a supported vendor id
            HashMap map = mgr.getDeviceList();
            Iterator it = map.values().iterator();
            while (it.hasNext()) {
                dev2 = (UsbDevice)it.next();
                // Only interface 0 is inspected, both here and for a device the caller passes in.
                UsbInterface edt = dev2.getInterface(0);
                if (edt.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                    dev2 = null;
                    continue;
                }

                devCnt++;
                if ((dev2.getVendorId() == 7568) || (dev2.getVendorId() == 10032)) {
                    break;
                }
                // Clearing dev2 for each rejected device stops a non-matching last device from
                // being used after the loop.
                dev2 = null;
            }
            if (devCnt == 0) {
                return 1003;
            }
        }
        else {
            dev2 = dev;
        }

        if (dev2 == null) {
           return 1004;
        }

        // A device passed in by the caller gets the same vendor and class checks as one found by
        // the scan.
        if ((dev2.getVendorId() != 7568) && (dev2.getVendorId() != 10032)) {
           return 1004;
        }

        UsbInterface iface = dev2.getInterface(0);
        if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
            return 1101;
        }

        this.resetDefaults();
        // For USB, the device name serves as the address, and both the context and the device are
        // handed to connect.
        this.connect(timeout, 2, dev2.getDeviceName(), 0, context, dev2);
        this.verifyDevice();
        this.configure();
        this.initialize();
        this.sendInitCommand();
        return 0;
    }

    /**
     * Returns 0 whatever disconnect does.
     */
    public final int closePort() {
        disconnect();
        return 0;
    }

    /**
     * Puts ESC | tokens in front of the caller's text and sends the result with writeText.
     * Alignment 0 adds no token, 1 adds |cA and 2 adds |rA. styleFlags bits 1 and 2 choose the
     * font token, 8 adds |bC, 16 adds |uC and 128 adds |rvC.
     */
    public final int printText(String data, int alignment, int styleFlags, int scale) {
        if (data == null) {
            return 1101;
        }

        if (0 != alignment && 1 != alignment && 2 != alignment) {
            return 1101;
        }
        if (0 != styleFlags && 1 != (styleFlags & 1) && 2 != (styleFlags & 2) && 8 != (styleFlags & 8) && 16 != (styleFlags & 16) && 128 != (styleFlags & 128)) {
            return 1101;
        }

        // scale packs the width in its high nibble and the height in its low nibble, each 0..7;
        // 0x80 and above, or a low nibble of 8 or more, is rejected.
        if (scale > 0xFF) {
            return 1101;
        }
        int wz = 0xF0 & scale;
        int hz = 0xF & scale;
        if ((0x70 < wz) || (7 < hz)) {
            return 1101;
        }

        String str = "";

        if (1 == alignment) {
            str = str + '\u001b' + "|cA";
        } else if (2 == alignment) {
            str = str + '\u001b' + "|rA";
        }

        // Bit 1 wins over bit 2 when both are set; with neither set, the |1fT token is still
        // emitted.
        if (1 == (styleFlags & 1)) {
            str = str + '\u001b' + "|2fT";
        } else if (2 == (styleFlags & 2)) {
            str = str + '\u001b' + "|3fT";
        } else {
            str = str + '\u001b' + "|1fT";
        }

        if (8 == (styleFlags & 8)) {
            str = str + '\u001b' + "|bC";
        }
        if (16 == (styleFlags & 16)) {
            str = str + '\u001b' + "|uC";
        }
        if (128 == (styleFlags & 128)) {
            str = str + '\u001b' + "|rvC";
        }

        // Scale nibbles are zero-based multipliers
        wz = (wz / 16) + 1;
        hz = hz + 1;
        // Example: scale 0x21 gives wz 0x20/16+1 = 3 and hz 1+1 = 2, emitting |3hC and then |2vC;
        // scale 0 adds neither token.
        if (wz > 1) {
            str = str + '\u001b' + String.format("|%dhC", wz);
        }
        if (hz > 1) {
            str = str + '\u001b' + String.format("|%dvC", hz);
        }
        str = str + data;

        // A PrinterException from writeText reaches the caller unchanged.
        try {
            this.writeText(str);
        } catch (PrinterException e) {
            throw e;
        }
        return 0;
    }

    /**
     * Accepts any non-negative count, 0 included; 30 becomes ESC followed by |30uF, sent through
     * writeText like printText output.
     */
    public final int feedUnits(int units) {
        String text;
        if (units < 0) {
            return 1101;
        }

        text = "\u001b|" + String.format("%duF", units);

        try {
            this.writeText(text);
        } catch (PrinterException e) {
            throw e;
        }
        return 0;
    }

    /**
     * Accepts slots 1..20. A fixed three-byte prefix is followed by the EscPosCommands bitmap
     * command for the slot and the current bitmapMode. While buffering, the bytes are queued with
     * a delay entry of kind 7.
     */
    public final int printNvBitmap(int slot) {
        if ((slot <= 0) || (20 < slot)) {
            return 1101;
        }

        ByteBuilder t;
        t = new ByteBuilder();

        t.append(new byte[] { 27, 74, 0 });

        t.append(EscPosCommands.printNvBitmap(slot, this.bitmapMode));
        if (true == this.buffering) {
            this.bufferedCommands.add(t.toByteArray());
            this.addDelay(7, 1);
        } else {
            this.sendRaw(t.toByteArray());
        }
        return 0;
    }

    /**
     * Refused while ready is false, though every configure branch sets it true. type 1 or 2
     * becomes byte 0 or 1, and time 1..8 is multiplied by 25 for both timing bytes, so 8 gives
     * 200, which still fits in one unsigned byte.
     */
    public final int openDrawer(int type, int time) {
        if (false == this.ready) {
            return 1101;
        }

        if ((1 != type) && (2 != type)) {
            return 1101;
        }

        if ((time <= 0) || (8 < time)) {
            return 1101;
        }

        byte[] t =  new byte [] { 27, 112, (byte) (type - 1), (byte) (time * 25), (byte) (time * 25) };
        // While buffering, the command is queued with a delay entry of kind 8 that carries time.
        if (true == this.buffering) {
            this.bufferedCommands.add(t);
            this.addDelay(8, time);
        } else {
            this.sendRaw(t);
        }
        return 0;
    }

    /**
     * Sends up to two status queries through sendAndWait and writes printerStatus only after both
     * succeed, so on any failure the old value stays and 1104 is returned.
     */
    public final int readStatusBytes() {
        byte[] data;
        int result;
        int detail;

        try {
            result = 0;
            data = this.sendAndWait(new byte[] { 16, 4, 1 });
            // Bit 0x04 of the first reply adds 2, and bit 0x08 decides which second query follows.
            if ((data[0] & 4) != 0) {
                result = 2;
            }

            // In the second query with parameter 2, bit 0x04 maps to 16 and bit 0x20 to 32, either
            // or both; when neither is set, detail becomes 128, so this branch never leaves detail
            // at 0.
            if ((data[0] & 8) != 0) {
                data = this.sendAndWait(new byte[] { 16, 4, 2 });
                detail = 0;
                if ((data[0] & 4) != 0) {
                    detail = 16;
                }
                if ((data[0] & 0x20) != 0) {
                    detail |= 0x20;
                }
                if (detail == 0) {
                    detail = 128;
                }
            } else {
                // Otherwise the query uses parameter 4, and either bit of 0x0C gives 4.
                data = this.sendAndWait(new byte[] { 16, 4, 4 });
                detail = ((data[0] & 12) != 0) ? 4 : 0;
            }

            // Example: a first reply of 0x1E and a second reply of 0x32 give 2 + 32 = 34.
            this.printerStatus = detail + result;

        } catch (Exception e) {
            return 1104;
        }

        return 0;
    }

    /**
     * The mask 0xb0 keeps only the 16, 32 and 128 values from the 0x08 branch and drops the 2 and
     * 4 values.
     */
    public final int getExtendedStatus() {
        return this.printerStatus & 0xb0;
    }

    /**
     * Works on the value cached by the last successful readStatusBytes; no query is sent.
     */
    public final int getMaskedStatus(int mask) {
        int status;

        status = this.printerStatus;
        return (status&mask);
    }

    /**
     * Routes raw bytes one of three ways: into lineBuffers when lineMode is 1, otherwise into
     * bufferedCommands while buffering, otherwise straight to sendRaw; null is rejected with 1101.
     */
    public final int printData(byte[] data) {
        if (data == null) {
            return 1101;
        }

        if (1 == this.lineMode) {
            this.lineBuffers.add(data);
        }

        else if (true == this.buffering) {
            this.bufferedCommands.add(data);

            // Queue delays for ESC p and ESC 0x1E sequences in the buffered data
            for (int loop = 1; loop < data.length; loop ++) {
                if ((27 == data[(loop - 1)]) && (0x70 == data[loop])) {
                    // ESC p counts only with a parameter of 0, 1, 48 or 49 and three bytes present
                    // after the p. The two timing bytes are read unsigned and summed, so ESC p 0
                    // 25 25 queues delay 50.
                    if (((loop + 3) < data.length) && ((data[(loop + 1)] == 0) || (data[(loop + 1)] == 1) || (data[(loop + 1)] == 48) || (data[(loop + 1)] == 49))) {
                        this.addDelay(9, (data[(loop + 2)] & 0xFF) + (data[(loop + 3)] & 0xFF));
                    }
                    // The skip happens whether or not a delay was queued, so the ESC 0x1E test
                    // below starts from the byte after the skipped span.
                    loop+=4;
                }
                // The loop < length test is needed because the skip above can move loop past the
                // end of the array.
                if ((true == this.escape30Enabled) && (loop < data.length) && (27 == data[(loop - 1)]) && (30 == data[loop])) {
                    this.addDelay(11, 1);
                    loop++;
                }
            }
        }

        else {
            this.sendRaw(data);
        }
        return 0;
    }

    /**
     * Throws PrinterException(106) unless extendedMode is on, onOff is 0 or 1, keyCode is 1..20
     * and all three percentages are non-negative. percentOne and percentTwo go through
     * toVerticalDots, while percentThree is passed as given. Unlike the drawer and bitmap paths,
     * no delay is queued when buffering.
     */
    public final void printWatermark(int onOff, int keyCode, int percentOne, int percentTwo, int percentThree) throws PrinterException {
        if (!this.extendedMode) {
            throw new PrinterException(106);
        }
        if (onOff < 0 || onOff > 1) {
            throw new PrinterException(106);
        }
        if (keyCode <= 0 || keyCode > 20) {
            throw new PrinterException(106);
        }
        if (percentOne < 0) {
            throw new PrinterException(106);
        }
        if (percentTwo < 0) {
            throw new PrinterException(106);
        }
        if (percentThree < 0) {
            throw new PrinterException(106);
        }
        byte[] o = new WaterMarkCommand(onOff, keyCode, this.toVerticalDots(percentOne), this.toVerticalDots(percentTwo), percentThree).data;
        if (this.buffering) {
            this.bufferedCommands.add(o);
        } else {
            this.sendRaw(o);
        }
    }

    @Override
    public final int getBaseWidth() {
        return super.getBaseWidth();
    }

    /**
     * Any positive width is stored in both baseWidth and pageSize[0]; the line count computed in
     * initialize is not recomputed here.
     */
    public final void setPrintWidth(final int n) throws PrinterException {
        if (n <= 0) {
            throw new PrinterException(106);
        }
        this.baseWidth = n;
        this.pageSize[0] = this.baseWidth;
    }

    @Override
    public final String getPageSizeText() {
        return super.getPageSizeText();
    }

    /**
     * The DumpWriter is created on the first enable and kept when logging is turned off again.
     */
    public final void setDumpEnabled(final boolean dataLogging) {
        this.dataLogging = dataLogging;
        if (this.dataLogging && null == dumpWriter) {
            dumpWriter = new DumpWriter();
        }
    }

    /**
     * Matching ignores case because both the alias list and the lookup are lowercased; any name
     * not in shiftJisAliases gives code page 0. Always returns 0.
     */
    public final int setCharset(String string) {

        this.charsetName = string;
        if (this.shiftJisAliases.contains(this.charsetName.toLowerCase())) {
            this.codePage = 932;
        }
        else {
            this.codePage = 0;
        }
        return 0;
    }

    /**
     * Makes one pass over the shared charset map. Each flag lets its list fill at most once, and
     * the loop stops early only when all four flags are set.
     */
    private void loadCharsetAliases() {
        boolean b = false;
        boolean b2 = false;
        boolean b3 = false;
        boolean b4 = false;
        for (final Charset charset : (Collection<Charset>) CitizenPrinter.charsets.values()) {
            if (!b && charset.name().toLowerCase().equals("shift_jis")) {
                for (final String s : charset.aliases()) {
                    this.shiftJisAliases.add(s.toLowerCase());
                }
                b = true;
            }
            else if (!b2 && charset.name().toLowerCase().equals(new String(""))) {
                for (final String s2 : charset.aliases()) {
                    this.aliasList2.add(s2.toLowerCase());
                }
                b2 = true;
            }
            else if (!b3 && charset.name().toLowerCase().equals(new String(""))) {
                for (final String s3 : charset.aliases()) {
                    this.aliasList3.add(s3.toLowerCase());
                }
                b3 = true;
            }
            else if (!b4 && charset.name().toLowerCase().equals(new String(""))) {
                for (final String s4 : charset.aliases()) {
                    this.aliasList4.add(s4.toLowerCase());
                }
                b4 = true;
            }
            if (b && b2 && b3 && b4) {
                break;
            }
        }
    }

    /**
     * The auto status command is always included. The bytes go through sendBytes and never into
     * bufferedCommands, since this method does not check buffering.
     */
    private void sendInitCommand() {
        ByteBuilder t;

        t = new ByteBuilder();
        t.append(EscPosCommands.enableAutoStatusBack());
        if (this.initMode > 0) {
            t.append(this.initData);
        }
        this.sendBytes(t.toByteArray());
    }

    /**
     * Runs up to five rounds. Each round sends the request, polls transport.read for up to 2000 ms
     * until data arrives, and collapses a reply of one repeated byte to length 1. A reply is
     * accepted only when that byte, masked with 147, equals 18 and also matches the previous
     * round's byte. Because last starts at 0, which fails the mask test, at least two rounds are
     * needed. A send or read failure, or five rounds without agreement, throws.
     */
    private byte[] sendAndWait(byte[] p) throws Exception {
        byte[] t;
        int length;
        int readOffset;
        long timeout;
        boolean rep;

        int last = 0;
        rep = false;
        readOffset = 0;
        t = new byte[64];
        length = t.length;

        // Repeat the request until the same single status byte is read twice in a row
        for (int loop = 0; loop < 5; loop++) {
            int readLength = 0;
            try {
                this.sendBytes(p);
            } catch (PrinterException e) {
                throw new Exception("");
            }

            timeout = System.currentTimeMillis() + 2000;
            do {
                try {
                    readLength = this.transport.read(t, length);
                } catch (TransportException e) {
                    throw new Exception("");
                }
                if (readLength <= 0) {
                } else {
                    // handleStatus sees every raw reply before the filtering below.
                    this.transport.handleStatus(t, readLength);
                    break;
                }
            } while (System.currentTimeMillis() < timeout);

            // A run of identical bytes counts as a single byte
            if (readLength > 1) {
                for (readOffset = 1; readOffset < readLength; readOffset++) {
                    if (t[0] != t[readOffset]) {
                        break;
                    }
                }

                // Example: the three bytes 0x12 0x12 0x12 collapse to one byte, while 0x12 0x13
                // stays at length 2 and resets last.
                if (readOffset == readLength) {
                    readLength = 1;
                }
            }

            if (readLength == 1) {
                if (((t[0] & 147) != 18) || (t[0] != last)) {
                    last = t[0];
                } else {
                    rep = true;
                    break;
                }
            } else {
                // A timed-out round with length 0 or a mixed reply breaks any run, so two more
                // agreeing rounds are then needed.
                last = 0;
            }
        }

        // Only the agreed byte is returned, as a one-element array.
        if (true == rep) {
            byte[] t2 = new byte[1];
            t2[0] = t[0];
            return t2;
        }

        throw new Exception("");
    }
} /* end class CitizenPrinter */
