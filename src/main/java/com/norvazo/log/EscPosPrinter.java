/*
 * Adapts a printer object to an API of integer results. The connect methods pick USB, IP or
 * Bluetooth by connect type; afterwards most print and setting calls go through call or step,
 * which return 1002 unless connected and turn any thrown exception into a result code through
 * toResult, which also records lastError. The connected flag is the state that gates those calls:
 * it is set only after a successful connect and cleared by disconnect. Status, getters,
 * setEncoding and setDumpMode go to the printer directly, and the printer search works without a
 * connection.
 */
package com.norvazo.log;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.norvazo.printer.exception.PrinterException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * The printer API behind LoggingPrinter. Each call goes to a CitizenPrinter and returns 0 on
 * success or an error code:
 * 1001 connection failed, 1002 not connected, 1003 no USB printer, 1004 unsupported device,
 * 1005 already connected, 1006 no context, 1007 Bluetooth off, 1008 no such Bluetooth device,
 * 1101 bad parameter, 1102 offline, 1103 timeout, 1104 failure, 1105 no such file,
 * 1106 unsupported image format, 1107 image too big, 1108 cover open, 1109 paper empty.
 * Images take a mode: bit 0 set = halftoned, else thresholded; 2 = bit image data; 8 = the
 * extended models' packed form.
 */
public class EscPosPrinter {

    /**
     * Fixed values reported by getVersionCode and getVersionName.
     */
    private static final int VERSION_CODE = 100;
    private static final String VERSION_NAME = "1.0.0";
    /**
     * Also the default port of the LAN search when no setting is given.
     */
    private static final int DEFAULT_PORT = 9100;
    /**
     * Passed unchanged as the timeout of connects that give none.
     */
    private static final int DEFAULT_TIMEOUT = 10000;
    // The LAN search request goes to this address and port; both are settings.
    static final String SEARCH_HOST = "com.norvazo.search.host";
    static final String SEARCH_PORT = "com.norvazo.search.port";
    /**
     * Sent as the UDP request; only answers starting with SEARCH_ANSWER are counted.
     */
    private static final String SEARCH_REQUEST = "NZ-SEARCH";
    private static final String SEARCH_ANSWER = "NZ-PRINTER";

    /**
     * One printer object serves every call; setEncoding changes its charset.
     */
    private final CitizenPrinter printer = new CitizenPrinter("ISO-8859-1");
    /**
     * Needed by the USB connect and the USB search; null until setContext.
     */
    private Context context = null;
    private boolean connected = false;
    /**
     * Empty until the first mapped exception; overwritten by each later one and not cleared by
     * success.
     */
    private String lastError = "";

    public int setContext(Context pContext) {
        this.context = pContext;
        return 0;
    }

    public int connectLib(int connectType, String addr) {
        return connectLib(connectType, addr, DEFAULT_PORT, DEFAULT_TIMEOUT);
    }

    public int connectLib(int connectType, String addr, int port) {
        return connectLib(connectType, addr, port, DEFAULT_TIMEOUT);
    }

    /**
     * A second connect is refused with 1005 before the port is touched. Type 2 lets the printer
     * pick the USB device (null), 6 uses the address and port, and 7 and 8 use Bluetooth with a
     * flag true only for 8.
     */
    public int connectLib(int connectType, String addr, int port, int timeout) {
        if (this.connected) {
            return 1005;
        }
        try {
            int result;
            switch (connectType) {
                case 2:
                    result = printer.connectUsb(this.context, null, timeout);
                    break;
                case 6:
                    result = printer.connectByIp(addr, port, timeout);
                    break;
                case 7:
                case 8:
                    result = printer.connectBluetooth(addr, connectType == 8, timeout);
                    break;
                default:
                    // An unknown type returns before any port is opened, so nothing needs closing.
                    return 1101;
            }
            // A non-zero result from the printer is returned as it is and leaves connected false.
            return opened(result);
        } catch (Exception e) {
            return connectFailed(e);
        }
    }

    /**
     * The type is checked first, so a type other than 2 gives 1101 even while connected.
     */
    public int connectLib(int connectType, UsbDevice usbDevice) {
        if (connectType != 2) {
            return 1101;
        }
        if (this.connected) {
            return 1005;
        }
        try {
            return opened(printer.connectUsb(this.context, usbDevice, DEFAULT_TIMEOUT));
        } catch (Exception e) {
            return connectFailed(e);
        }
    }

    /**
     * Only a result of 0 opens the connection and marks this object connected.
     */
    private int opened(int result) {
        if (result == 0) {
            printer.openConnection();
            this.connected = true;
        }
        return result;
    }

    // A port that opened but failed the device check is closed again.
    private int connectFailed(Exception e) {
        // The port is closed first on every failure.
        printer.closePort();
        int result = toResult(e);
        // Extended code 60003 reports offline (1102), taking precedence over the mapped code.
        if ((e instanceof PrinterException) && (((PrinterException) e).getExtendedCode() == 60003)) {
            return 1102;
        }
        // Failure (1104) and bad parameter (1101) both become connection failed (1001); other
        // codes such as timeout (1103) pass through.
        return (result == 1104 || result == 1101) ? 1001 : result;
    }

    public int disconnect() {
        if (!this.connected) {
            return 1002;
        }
        // The flag is cleared before closing, so the object counts as disconnected even when
        // closePort reports an error, whose code is returned.
        this.connected = false;
        return printer.closePort();
    }

    public String getLastError() {
        return this.lastError;
    }

    private int toResult(Exception e) {
        // Any other exception gives 1104, with its string form as lastError.
        if (!(e instanceof PrinterException)) {
            this.lastError = String.valueOf(e);
            return 1104;
        }
        PrinterException pe = (PrinterException) e;
        // Code 114 defers to the extended code; for example 114 with extended 112 maps as 112,
        // giving 1103 and lastError "114/112: " plus the message.
        int code = (pe.getCode() == 114) ? pe.getExtendedCode() : pe.getCode();
        this.lastError = pe.getCode() + ((pe.getExtendedCode() != 0) ? "/" + pe.getExtendedCode() : "")
                + ((pe.getMessage() != null) ? ": " + pe.getMessage() : "");
        switch (code) {
            case 106:
            case 7001:
                return 1101;
            case 108:
                return 1102;
            case 112:
                return 1103;
            case 109:
                return 1105;
            case 207:
                return 1106;
            case 206:
                return 1107;
            case 201:
                return 1108;
            case 203:
                return 1109;
            // Codes not listed, including an extended code under 114 not listed, give 1104.
            default:
                return 1104;
        }
    }

    // Runs a printer call that needs the port.
    private interface Call {
        /**
         * The int returned by run is passed back unchanged, so the printer's own result codes
         * reach the caller.
         */
        int run() throws Exception;
    }

    /**
     * The connection check comes before the printer is called, so nothing is sent while
     * disconnected.
     */
    private int call(Call c) {
        if (!this.connected) {
            return 1002;
        }
        try {
            return c.run();
        } catch (Exception e) {
            return toResult(e);
        }
    }

    // Runs a printer call that needs the port and returns nothing: 0 when it succeeds.
    private interface Step {
        void run() throws Exception;
    }

    /**
     * Turns a printer call that returns nothing into a result of 0 when it does not throw.
     */
    private int step(Step s) {
        return call(() -> {
            s.run();
            return 0;
        });
    }

    public int setEncoding(String charset) {
        // Null is rejected here; any other name goes to the printer even when not connected.
        if (charset == null) {
            return 1101;
        }
        return printer.setCharset(charset);
    }

    public int printerCheck() {
        // The value from readStatusBytes is returned as the result.
        return call(() -> printer.readStatusBytes());
    }

    public int status() {
        // No connection check and no exception mapping: the printer's value is returned directly.
        return printer.getExtendedStatus();
    }

    public int status(int type) {
        return printer.getMaskedStatus(type);
    }

    public int printText(String data, int alignment, int attribute, int textSize) {
        return call(() -> printer.printText(data, alignment, attribute, textSize));
    }

    public int printBitmapLib(String fileName, int alignment) {
        // Uses width -1 and mode 0.
        return printBitmapLib(fileName, -1, alignment, 0);
    }

    public int printBitmapLib(String fileName, int width, int alignment) {
        return printBitmapLib(fileName, width, alignment, 0);
    }

    public int printBitmapLib(String fileName, int width, int alignment, int mode) {
        // Bit 0 of mode is split off as the halftone flag and the rest passed as the mode; mode 9
        // becomes 8 with halftoning.
        return step(() -> printer.printFile(fileName, width, alignment, mode & ~1, (mode & 1) != 0));
    }

    public int printBitmapLib(Bitmap bitmap, int alignment) {
        return printBitmapLib(bitmap, -1, alignment, 0);
    }

    public int printBitmapLib(Bitmap bitmap, int width, int alignment) {
        return printBitmapLib(bitmap, width, alignment, 0);
    }

    public int printBitmapLib(Bitmap bitmap, int width, int alignment, int mode) {
        return step(() -> printer.printBitmap(bitmap, width, alignment, mode & ~1, (mode & 1) != 0));
    }

    public int printBitmapLib(byte[] bitmap, int alignment) {
        return printBitmapLib(bitmap, -1, alignment, 0);
    }

    public int printBitmapLib(byte[] bitmap, int width, int alignment) {
        return printBitmapLib(bitmap, width, alignment, 0);
    }

    public int printBitmapLib(byte[] bitmap, int width, int alignment, int mode) {
        return step(() -> printer.printBytes(bitmap, width, alignment, mode & ~1, (mode & 1) != 0));
    }

    public int printNVBitmap(int nvImageNumber) {
        // The printer's returned int is the result.
        return call(() -> printer.printNvBitmap(nvImageNumber));
    }

    public int setNVBitmapLib(int nvImageNumber, String fileName, int width) {
        return setNVBitmapLib(nvImageNumber, fileName, width, 0);
    }

    public int setNVBitmapLib(int nvImageNumber, String fileName, int width, int mode) {
        return step(() -> printer.setBitmap(nvImageNumber, fileName, width, mode & ~1, (mode & 1) != 0));
    }

    public int printBarCode(String data, int symbology, int height, int width, int alignment, int textPosition) {
        return step(() -> printer.printBarcode(data, symbology, height, width, alignment, textPosition));
    }

    public int printPDF417(String data, int column, int row, int width, int height, int ECLevel, int alignment) {
        return step(() -> printer.printPdf417(data, column, row, width, height, ECLevel, alignment));
    }

    public int printQRCode(String data, int modulesize, int ecLevel, int alignment) {
        return step(() -> printer.printQrCode(data, modulesize, ecLevel, alignment));
    }

    public int printGS1DataBarStacked(String data, int columns, int segments, int height, int alignment) {
        return step(() -> printer.printBarcodeWithSize(data, columns, segments, height, alignment));
    }

    public int cutPaper(int mode) {
        return step(() -> printer.cutPaper(mode));
    }

    public int unitFeed(int dpi) {
        // Like openDrawer and printData, returns the printer's int instead of 0.
        return call(() -> printer.feedUnits(dpi));
    }

    public int markFeed(int type) {
        return step(() -> printer.sendFormFeed(type));
    }

    public int openDrawer(int pin, int pulse) {
        return call(() -> printer.openDrawer(pin, pulse));
    }

    public int transactionPrint(int level) {
        return step(() -> printer.setBufferingState(level));
    }

    public int rotatePrint(int printRegion) {
        return step(() -> printer.setRotation(printRegion));
    }

    public int pageModePrint(int type) {
        return step(() -> printer.setPrintMode(type));
    }

    public int clearPrintArea() {
        return step(() -> printer.clearPrintArea());
    }

    public int clearOutput() {
        return step(() -> printer.resetState());
    }

    public int printData(byte[] data) {
        return call(() -> printer.printData(data));
    }

    public int printNormal(String data) {
        return step(() -> printer.writeText(data));
    }

    public int watermarkPrint(int number, int alignment, int smoothing, int x, int y) {
        return step(() -> printer.printWatermark(number, alignment, smoothing, x, y));
    }

    public int setDumpMode(int dumpMode) {
        // Any non-zero value turns dumping on; no connection is needed and the result is always 0.
        printer.setDumpEnabled(dumpMode != 0);
        return 0;
    }

    public int getVersionCode() {
        return VERSION_CODE;
    }

    public String getVersionName() {
        return VERSION_NAME;
    }

    /**
     * Lists the printers of a port type: USB (2) the device names of printer-class devices of
     * the accepted vendors, Bluetooth (7, 8) the addresses of bonded printers, LAN (6) the
     * addresses that answer the search request within timeout seconds. status[0] gets the result.
     */
    public String[] searchESCPOSPrinter(int type, int timeout, int[] status) {
        ArrayList<String> found = new ArrayList<String>();
        // Stays 0 when nothing is found, so an empty list with 0 means no printer answered.
        int result = 0;
        try {
            switch (type) {
                case 2:
                    // Without a context the search stops with 1006 and an empty list.
                    if (this.context == null) {
                        result = 1006;
                        break;
                    }
                    UsbManager mgr = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
                    for (UsbDevice dev : mgr.getDeviceList().values()) {
                        // Only interface 0 is checked for the printer class, and the vendor ID
                        // must be one of the two listed.
                        if ((dev.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER)
                                && ((dev.getVendorId() == 7568) || (dev.getVendorId() == 10032))) {
                            found.add(dev.getDeviceName());
                        }
                    }
                    break;
                case 7:
                case 8:
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if ((adapter == null) || !adapter.isEnabled()) {
                        result = 1007;
                        break;
                    }
                    for (BluetoothDevice dev : adapter.getBondedDevices()) {
                        // Bonded devices are kept only when their address starts with the printer
                        // class's Bluetooth prefix.
                        if (dev.getAddress().startsWith(CitizenPrinter.BLUETOOTH_PREFIX)) {
                            found.add(dev.getAddress());
                        }
                    }
                    break;
                case 6:
                    searchLan(timeout, found);
                    break;
                default:
                    result = 1101;
            }
        } catch (Exception e) {
            // Addresses found before the exception are still returned.
            result = toResult(e);
        }
        // The status array is optional; null or empty is ignored.
        if ((status != null) && (status.length > 0)) {
            status[0] = result;
        }
        return found.toArray(new String[0]);
    }

    private void searchLan(int timeout, ArrayList<String> found) throws Exception {
        // Both settings are read on each search; the host defaults to the limited broadcast
        // address.
        InetAddress host = InetAddress.getByName(System.getProperty(SEARCH_HOST, "255.255.255.255"));
        int port = Integer.parseInt(System.getProperty(SEARCH_PORT, String.valueOf(DEFAULT_PORT)));
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setBroadcast(true);
            byte[] request = SEARCH_REQUEST.getBytes("US-ASCII");
            socket.send(new DatagramPacket(request, request.length, host, port));
            // timeout is in seconds; 0 or less means the request is sent but no answer is read.
            long end = System.currentTimeMillis() + timeout * 1000L;
            byte[] buf = new byte[256];
            while (System.currentTimeMillis() < end) {
                // Each wait is limited to the time left, at least 1 ms, since a socket timeout of
                // 0 would wait forever.
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket answer = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    // No answer before the deadline ends the search.
                    break;
                }
                // The buffer is reused for each answer; longer answers are cut to 256 bytes.
                String text = new String(answer.getData(), 0, answer.getLength(), "US-ASCII");
                String addr = answer.getAddress().getHostAddress();
                // An address that answers more than once is listed once.
                if (text.startsWith(SEARCH_ANSWER) && !found.contains(addr)) {
                    found.add(addr);
                }
            }
        } finally {
            // The socket is closed on every path, including a failed send.
            socket.close();
        }
    }

    public int getPageModeDescriptor() {
        // These getters return the printer's values directly, without the connection check.
        return printer.getStatusFlags();
    }

    public int getPageModeStation() {
        return printer.getConnectionState();
    }

    public String getPageModeArea() {
        return printer.getPageSizeText();
    }

    public String getPageModePrintArea() {
        return printer.getPrintAreaText();
    }

    public int setPageModePrintArea(String area) {
        return step(() -> printer.setPrintArea(area));
    }

    public int getPageModePrintDirection() {
        return printer.getOrientation();
    }

    public int setPageModePrintDirection(int direction) {
        return step(() -> printer.setOrientation(direction));
    }

    public int getPageModeHorizontalPosition() {
        return printer.getLeftOffset();
    }

    public int setPageModeHorizontalPosition(int position) {
        return step(() -> printer.setLeftOffset(position));
    }

    public int getPageModeVerticalPosition() {
        return printer.getVerticalPosition();
    }

    public int setPageModeVerticalPosition(int position) {
        return step(() -> printer.setVerticalPosition(position));
    }

    public int getRecLineSpacing() {
        return printer.getLineSpacing();
    }

    public int setRecLineSpacing(int spacing) {
        return step(() -> printer.setLineSpacing(spacing));
    }

    public int getMapMode() {
        return printer.getMapMode();
    }

    public int setMapMode(int mode) {
        // The range is checked before the connection, so 0 or 5 gives 1101 even when not
        // connected.
        if ((mode < 1) || (mode > 4)) {
            return 1101;
        }
        return step(() -> printer.setMapMode(mode));
    }

    public int getRecLineWidth() {
        return printer.getBaseWidth();
    }

    public int setRecLineWidth(int width) {
        // Goes through step, so it needs the connection and returns 0 on success.
        return step(() -> printer.setPrintWidth(width));
    }
}
