/*
 * Wraps the printer operations inherited from EscPosPrinter so each call can be traced through an
 * optional PrinterLogger, while the superclass does the work and supplies every return value
 * unchanged. Action methods log a start entry with their arguments, call the superclass, then log
 * an end entry with the result code. Property getters and setters, and the two version getters,
 * write a single entry after the superclass call returns. Logging stays off until setLogMode is
 * given a nonzero low byte, and a zero low byte turns it off again. If a superclass call throws,
 * its end entry is never written.
 */
package com.norvazo.log;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

public class LoggingPrinter extends EscPosPrinter {

    /**
     * Null means logging is off, and every method tests it before each log call, so a disabled
     * wrapper only adds these null checks. Only setLogMode assigns it. Each check reads the field
     * again, so a start entry can appear without its end entry if setLogMode clears the field in
     * between.
     */
    private PrinterLogger logger = null;

    /**
     * The Context is logged only as the tag "[Context]". This method ends with logMethodEnd,
     * without the last-error detail that the connect overloads add.
     */
    @Override
    public int setContext(Context pContext) {
        int iRet;
        if (logger != null) logger.logMethodStart("setContext", "[Context]");
        iRet = super.setContext(pContext);
        if (logger != null) logger.logMethodEnd("setContext", iRet);
        return iRet;
    }

    /**
     * The four connect overloads share one shape: they forward to the matching connectLib overload
     * and end with logMethodEndDetail, which also gets getLastError(). That error is read right
     * after connectLib returns, with no other superclass call in between.
     */
    public int connect(int connectType, String addr) {
        int iRet;
        if (logger != null) logger.logMethodStart("connect", "connectType=" + connectType + ",addr=" + addr);
        iRet = super.connectLib(connectType, addr);
        if (logger != null) logger.logMethodEndDetail("connect", iRet, super.getLastError());
        return iRet;
    }

    /**
     * Adds the port to the forwarded arguments and to the logged text, e.g.
     * "connectType=1,addr=host,port=9100".
     */
    public int connect(int connectType, String addr, int port) {
        int iRet;
        if (logger != null) logger.logMethodStart("connect", "connectType=" + connectType + ",addr=" + addr + ",port=" + port);
        iRet = super.connectLib(connectType, addr, port);
        if (logger != null) logger.logMethodEndDetail("connect", iRet, super.getLastError());
        return iRet;
    }

    /**
     * Forwards the timeout unchanged and appends it to the logged argument text after the port.
     */
    public int connect(int connectType, String addr, int port, int timeout) {
        int iRet;
        if (logger != null) logger.logMethodStart("connect", "connectType=" + connectType + ",addr=" + addr + ",port=" + port + ",timeout=" + timeout);
        iRet = super.connectLib(connectType, addr, port, timeout);
        if (logger != null) logger.logMethodEndDetail("connect", iRet, super.getLastError());
        return iRet;
    }

    /**
     * Only the tag "[UsbDevice]" is logged for the device, so USB connections show the connect
     * type but no device details.
     */
    public int connect(int connectType, UsbDevice usbDevice) {
        int iRet;
        if (logger != null) logger.logMethodStart("connect", "connectType=" + connectType + ",[UsbDevice]");
        iRet = super.connectLib(connectType, usbDevice);
        if (logger != null) logger.logMethodEndDetail("connect", iRet, super.getLastError());
        return iRet;
    }

    /**
     * Logs an empty argument string, and the end entry carries only the result code, not
     * getLastError().
     */
    @Override
    public int disconnect() {
        int iRet;
        if (logger != null) logger.logMethodStart("disconnect", "");
        iRet = super.disconnect();

        if (logger != null) logger.logMethodEnd("disconnect", iRet);
        return iRet;
    }

    @Override
    public int setEncoding(String charset) {
        int iRet;
        if (logger != null) logger.logMethodStart("setEncoding", "charset=" + charset);
        iRet = super.setEncoding(charset);
        if (logger != null) logger.logMethodEnd("setEncoding", iRet);
        return iRet;
    }

    /**
     * Takes no arguments, so the start entry has an empty argument string and the end entry
     * records the returned code.
     */
    @Override
    public int printerCheck() {
        int iRet;
        if (logger != null) logger.logMethodStart("printerCheck", "");
        iRet = super.printerCheck();
        if (logger != null) logger.logMethodEnd("printerCheck", iRet);
        return iRet;
    }

    @Override
    public int status() {
        int iRet;
        if (logger != null) logger.logMethodStart("status", "");
        iRet = super.status();
        if (logger != null) logger.logMethodEnd("status", iRet);
        return iRet;
    }

    /**
     * The type argument is logged under the label mask but forwarded to super.status unchanged.
     */
    @Override
    public int status(int type) {
        int iRet;
        if (logger != null) logger.logMethodStart("status", "mask=" + type);
        iRet = super.status(type);
        if (logger != null) logger.logMethodEnd("status", iRet);
        return iRet;
    }

    /**
     * The text goes to logMethodStartDetail as its own argument, separate from the options string,
     * so the logger receives the printed text apart from alignment, attribute and size.
     * printNormal uses the same call with an empty options string.
     */
    @Override
    public int printText(String data, int alignment, int attribute, int textSize) {
        int iRet;
        if (logger != null) logger.logMethodStartDetail("printText", data, "alignment=" + alignment + ",attribute=" + attribute + ",textSize=" + textSize);
        iRet = super.printText(data, alignment, attribute, textSize);
        if (logger != null) logger.logMethodEnd("printText", iRet);
        return iRet;
    }

    /**
     * Each printBitmap overload forwards to the printBitmapLib overload with the same argument
     * list. File names are logged in full.
     */
    public int printBitmap(String fileName, int alignment) {
        int iRet;
        if (logger != null) logger.logMethodStart("printBitmap", "fileName=" + fileName + ",alignment=" + alignment);
        iRet = super.printBitmapLib(fileName, alignment);
        if (logger != null) logger.logMethodEnd("printBitmap", iRet);
        return iRet;
    }

    public int printBitmap(String fileName, int width, int alignment) {
        int iRet;
        if (logger != null) logger.logMethodStart("printBitmap", "fileName=" + fileName + ",width=" + width + ",alignment=" + alignment);
        iRet = super.printBitmapLib(fileName, width, alignment);
        if (logger != null) logger.logMethodEnd("printBitmap", iRet);
        return iRet;
    }

    public int printBitmap(String fileName, int width, int alignment, int smoothing) {
        int iRet;
        if (logger != null) logger.logMethodStart("printBitmap", "fileName=" + fileName + ",width=" + width + ",alignment=" + alignment + ",mode=" + smoothing);
        iRet = super.printBitmapLib(fileName, width, alignment, smoothing);
        if (logger != null) logger.logMethodEnd("printBitmap", iRet);
        return iRet;
    }

    /**
     * Bitmap and byte[] inputs are logged only as a bracketed tag, never their pixel data, so log
     * size does not grow with the image.
     */
    public int printBitmap(Bitmap bitmap, int alignment) {
        int iRet;
        if (logger != null) logger.logMethodStart("printBitmap", "[Bitmap]," + "alignment=" + alignment);
        iRet = super.printBitmapLib(bitmap, alignment);
        if (logger != null) logger.logMethodEnd("printBitmap", iRet);
        return iRet;
    }

    public int printBitmap(Bitmap bitmap, int width, int alignment) {
        int iRet;
        if (logger != null) logger.logMethodStart("printBitmap", "[Bitmap]," + ",width=" + width + ",alignment=" + alignment);
        iRet = super.printBitmapLib(bitmap, width, alignment);
        if (logger != null) logger.logMethodEnd("printBitmap", iRet);
        return iRet;
    }

    public int printBitmap(Bitmap bitmap, int width, int alignment, int smoothing) {
        int iRet;
        if (logger != null) logger.logMethodStart("printBitmap", "[Bitmap]," + ",width=" + width + ",alignment=" + alignment + ",mode=" + smoothing);
        iRet = super.printBitmapLib(bitmap, width, alignment, smoothing);
        if (logger != null) logger.logMethodEnd("printBitmap", iRet);
        return iRet;
    }

    public int printBitmap(byte[] bitmap, int alignment) {
        int iRet;
        if (logger != null) logger.logMethodStart("printBitmap", "[byte]," + "alignment=" + alignment);
        iRet = super.printBitmapLib(bitmap, alignment);
        if (logger != null) logger.logMethodEnd("printBitmap", iRet);
        return iRet;
    }

    public int printBitmap(byte[] bitmap, int width, int alignment) {
        int iRet;
        if (logger != null) logger.logMethodStart("printBitmap", "[byte]," + ",width=" + width + ",alignment=" + alignment);
        iRet = super.printBitmapLib(bitmap, width, alignment);
        if (logger != null) logger.logMethodEnd("printBitmap", iRet);
        return iRet;
    }

    public int printBitmap(byte[] bitmap, int width, int alignment, int smoothing) {
        int iRet;
        if (logger != null) logger.logMethodStart("printBitmap", "[Bitmap]," + ",width=" + width + ",alignment=" + alignment + ",mode=" + smoothing);
        iRet = super.printBitmapLib(bitmap, width, alignment, smoothing);
        if (logger != null) logger.logMethodEnd("printBitmap", iRet);
        return iRet;
    }

    /**
     * The image number is logged and forwarded as is. The end entry records the returned code.
     */
    @Override
    public int printNVBitmap(int nvImageNumber) {
        int iRet;
        if (logger != null) logger.logMethodStart("printNVBitmap", "nvImageNumber=" + nvImageNumber);
        iRet = super.printNVBitmap(nvImageNumber);
        if (logger != null) logger.logMethodEnd("printNVBitmap", iRet);
        return iRet;
    }

    /**
     * Both setNVBitmap overloads forward to setNVBitmapLib with the same arguments and log only
     * the file name and numbers, not the image content.
     */
    public int setNVBitmap(int nvImageNumber, String fileName, int alignment) {
        int iRet;
        if (logger != null) logger.logMethodStart("setNVBitmap", "number=" + nvImageNumber + "fileName=" + fileName + ",width=" + alignment);
        iRet = super.setNVBitmapLib(nvImageNumber, fileName, alignment);
        if (logger != null) logger.logMethodEnd("setNVBitmapLib", iRet);
        return iRet;
    }

    public int setNVBitmap(int nvImageNumber, String fileName, int alignment, int smoothing) {
        int iRet;
        if (logger != null) logger.logMethodStart("setNVBitmap", "number=" + nvImageNumber + "fileName=" + fileName + ",width=" + alignment+ ",mode=" + smoothing);
        iRet = super.setNVBitmapLib(nvImageNumber, fileName, alignment, smoothing);
        if (logger != null) logger.logMethodEnd("setNVBitmapLib", iRet);
        return iRet;
    }

    /**
     * The barcode data string is embedded in full in the argument text, along with every size and
     * position value, in call order.
     */
    @Override
    public int printBarCode(String data, int symbology, int height, int width, int alignment, int textPosition) {
        int iRet;
        if (logger != null) logger.logMethodStart("printBarCode", "data=" + data + ",symbology=" + symbology + ",height=" + height + ",width=" + width + ",alignment=" + alignment + ",textPosition=" + textPosition);
        iRet = super.printBarCode(data, symbology, height, width, alignment,textPosition);
        if (logger != null) logger.logMethodEnd("printBarCode", iRet);
        return iRet;
    }

    @Override
    public int printPDF417(String data, int column, int row, int width, int height, int ECLevel, int alignment) {
        int iRet;
        if (logger != null) logger.logMethodStart("printPDF417","data=" + data + ",digits=" + column + ",steps=" + row + ",moduleWidth=" + width + ",stepHeight=" + height + ",ECLevel=" + ECLevel + ",alignment=" + alignment);
        iRet = super.printPDF417(data, column, row, width, height, ECLevel, alignment);
        if (logger != null) logger.logMethodEnd("printPDF417", iRet);
        return iRet;
    }

    /**
     * The QR data is logged whole inside the argument text, so the log holds every encoded payload
     * while logging is on.
     */
    @Override
    public int printQRCode(String data, int modulesize, int ecLevel, int alignment) {
        int iRet;
        if (logger != null) logger.logMethodStart("printQRCode","data=" + data + ",moduleSize=" + modulesize + ",ECLevel=" + ecLevel + ",alignment=" + alignment);
        iRet = super.printQRCode(data, modulesize, ecLevel, alignment);
        if (logger != null) logger.logMethodEnd("printQRCode", iRet);
        return iRet;
    }

    @Override
    public int printGS1DataBarStacked(String data, int columns, int segments, int height, int alignment) {
        int iRet;
        if (logger != null) logger.logMethodStart("printGS1DataBarStacked","data=" + data + ",symbology=" + columns + ",moduleSize=" + segments + ",maxWidth=" + height + ",alignment=" + alignment);
        iRet = super.printGS1DataBarStacked(data, columns, segments, height, alignment);
        if (logger != null) logger.logMethodEnd("printGS1DataBarStacked", iRet);
        return iRet;
    }

    @Override
    public int cutPaper(int mode) {
        int iRet;
        if (logger != null) logger.logMethodStart("cutPaper", "percentage=" + mode);
        iRet = super.cutPaper(mode);
        if (logger != null) logger.logMethodEnd("cutPaper", iRet);
        return iRet;
    }

    @Override
    public int unitFeed(int dpi) {
        int iRet;
        if (logger != null) logger.logMethodStart("unitFeed", "lfCount=" + dpi);
        iRet = super.unitFeed(dpi);
        if (logger != null) logger.logMethodEnd("unitFeed", iRet);
        return iRet;
    }

    @Override
    public int markFeed(int type) {
        int iRet;
        if (logger != null) logger.logMethodStart("markFeed", "type=" + type);
        iRet = super.markFeed(type);
        if (logger != null) logger.logMethodEnd("markFeed", iRet);
        return iRet;
    }

    /**
     * Both values are forwarded in order to super.openDrawer. Only the returned code appears in
     * the end entry.
     */
    @Override
    public int openDrawer(int pin, int pulse) {
        int iRet;
        if (logger != null) logger.logMethodStart("openDrawer", "drawer=" + pin + ",pulseLen=" + pulse);
        iRet = super.openDrawer(pin, pulse);
        if (logger != null) logger.logMethodEnd("openDrawer", iRet);
        return iRet;
    }

    /**
     * The single level value is forwarded untouched, and its result is logged like any other
     * action.
     */
    @Override
    public int transactionPrint(int level) {
        int iRet;
        if (logger != null) logger.logMethodStart("transactionPrint", "control=" + level);
        iRet = super.transactionPrint(level);
        if (logger != null) logger.logMethodEnd("transactionPrint", iRet);
        return iRet;
    }

    @Override
    public int rotatePrint(int printRegion) {
        int iRet;
        if (logger != null) logger.logMethodStart("rotatePrint", "rotation=" + printRegion);
        iRet = super.rotatePrint(printRegion);
        if (logger != null) logger.logMethodEnd("rotatePrint", iRet);
        return iRet;
    }

    @Override
    public int pageModePrint(int type) {
        int iRet;
        if (logger != null) logger.logMethodStart("pageModePrint", "control=" + type);
        iRet = super.pageModePrint(type);
        if (logger != null) logger.logMethodEnd("pageModePrint", iRet);
        return iRet;
    }

    /**
     * Like clearOutput below, this takes no arguments, so the start entry's argument text is
     * empty.
     */
    @Override
    public int clearPrintArea() {
        int iRet;
        if (logger != null) logger.logMethodStart("clearPrintArea", "");
        iRet = super.clearPrintArea();
        if (logger != null) logger.logMethodEnd("clearPrintArea", iRet);
        return iRet;
    }

    @Override
    public int clearOutput() {
        int iRet;
        if (logger != null) logger.logMethodStart("clearOutput", "");
        iRet = super.clearOutput();
        if (logger != null) logger.logMethodEnd("clearOutput", iRet);
        return iRet;
    }

    /**
     * The raw byte array goes to logMethodStartData instead of being turned into a string here, so
     * how the bytes appear in the log is decided by the logger.
     */
    @Override
    public int printData(byte[] data) {
        int iRet;
        if (logger != null) logger.logMethodStartData("printData", data);
        iRet = super.printData(data);
        if (logger != null) logger.logMethodEnd("printData", iRet);
        return iRet;
    }

    @Override
    public int printNormal(String data) {
        int iRet;
        if (logger != null) logger.logMethodStartDetail("printNormal", data, "");
        iRet = super.printNormal(data);
        if (logger != null) logger.logMethodEnd("printNormal", iRet);
        return iRet;
    }

    /**
     * The version getters write no start entry. They read the value first, then write one
     * logMethodCall entry with it. getVersionCode converts the int with Integer.toString.
     */
    @Override
    public int getVersionCode() {
        int iRet;
        iRet = super.getVersionCode();
        if (logger != null) logger.logMethodCall("getVersionCode", Integer.toString(iRet));
        return iRet;
    }

    @Override
    public String getVersionName() {
        String strRet;
        strRet = super.getVersionName();
        if (logger != null) logger.logMethodCall("getVersionName", strRet);
        return strRet;
    }

    /**
     * The five ints are forwarded to super.watermarkPrint in the same order they are logged.
     */
    @Override
    public int watermarkPrint(int number, int alignment, int smoothing, int x, int y) {
        int iRet;
        if (logger != null) logger.logMethodStart("watermarkPrint", "start=" + number + ",number=" + alignment + ",pass=" + smoothing + ",feed=" + x + ",repeat=" + y);
        iRet = super.watermarkPrint(number, alignment, smoothing, x, y);
        if (logger != null) logger.logMethodEnd("watermarkPrint", iRet);
        return iRet;
    }

    /**
     * The end entry reports status[0] rather than the returned array, and it is read after the
     * superclass call. With logging on, status must hold at least one element, or this line throws
     * ArrayIndexOutOfBoundsException. With logging off, status is not read here.
     */
    @Override
    public String[] searchESCPOSPrinter(int type, int timeout, int[] status) {
        String[] pairInfo;
        if (logger != null) logger.logMethodStart("searchESCPOSPrinter", "ifType=" + type + ",searchTime=" + timeout);
        pairInfo = super.searchESCPOSPrinter(type, timeout, status);
        if (logger != null) logger.logMethodEnd("searchESCPOSPrinter",  status[0]);
        return pairInfo;
    }

    // Low byte selects the log level, the next byte the dump mode.
    public int setLogMode(int mode) {
        // Stays 0 when logging is turned off. Otherwise it is whatever setLogLevel returns.
        int iRet = 0;
        // Example: mode 0x0203 gives logLevel 3 and dumpMode 2, and mode 0x0100 gives logLevel 0,
        // which turns logging off, with dumpMode 1. Because >> sign-extends, the mask after the
        // shift keeps dumpMode within 0..255. Mode -1 gives 255 for both.
        int logLevel = mode & 0xFF;
        int dumpMode = (mode >> 8) & 0xFF;
        if (logLevel > 0) {
            // An existing logger is kept and only its level changes, so raising or lowering the
            // level does not replace the instance.
            if (logger == null) logger = new PrinterLogger();
            iRet = logger.setLogLevel(logLevel);
        } else {
            // Turning logging off discards the logger, so the next enable creates a fresh
            // PrinterLogger.
            logger = null;
        }
        // The dump mode is applied on every call, whether or not logging is enabled, so a zero
        // high byte always sets dump mode 0.
        super.setDumpMode(dumpMode);
        return iRet;
    }

    /**
     * The property getters all call the superclass first and then logPropertyGet with the value as
     * text. If a getter throws, nothing is logged. Int values are converted with Integer.toString.
     */
    @Override
    public int getPageModeDescriptor() {
        int iRet;
        iRet = super.getPageModeDescriptor();
        if (logger != null) logger.logPropertyGet("PageModeDescriptor", Integer.toString(iRet));
        return iRet;
    }

    @Override
    public int getPageModeStation() {
        int iRet;
        iRet = super.getPageModeStation();
        if (logger != null) logger.logPropertyGet("PageModeStation", Integer.toString(iRet));
        return iRet;
    }

    /**
     * String properties are passed to the logger as returned, with no conversion.
     */
    @Override
    public String getPageModeArea() {
        String strRet;
        strRet = super.getPageModeArea();
        if (logger != null) logger.logPropertyGet("PageModeArea", strRet);
        return strRet;
    }

    @Override
    public String getPageModePrintArea() {
        String strRet;
        strRet = super.getPageModePrintArea();
        if (logger != null) logger.logPropertyGet("PageModePrintArea", strRet);
        return strRet;
    }

    /**
     * The setters log after the superclass call, so a single logPropertySet entry holds both the
     * requested value and the result code, showing whether the set was accepted.
     */
    @Override
    public int setPageModePrintArea(String area) {
        int iRet;
        iRet = super.setPageModePrintArea(area);
        if (logger != null) logger.logPropertySet("PageModePrintArea", area, iRet);
        return iRet;
    }

    @Override
    public int getPageModePrintDirection() {
        int iRet;
        iRet = super.getPageModePrintDirection();
        if (logger != null) logger.logPropertyGet("PageModePrintDirection", Integer.toString(iRet));
        return iRet;
    }

    /**
     * The requested direction, not a value read back afterward, is what appears in the log entry.
     */
    @Override
    public int setPageModePrintDirection(int direction) {
        int iRet;
        iRet = super.setPageModePrintDirection(direction);
        if (logger != null) logger.logPropertySet("PageModePrintDirection", Integer.toString(direction), iRet);
        return iRet;
    }

    @Override
    public int getPageModeHorizontalPosition() {
        int iRet;
        iRet = super.getPageModeHorizontalPosition();
        if (logger != null) logger.logPropertyGet("PageModeHorizontalPosition", Integer.toString(iRet));
        return iRet;
    }

    @Override
    public int setPageModeHorizontalPosition(int position) {
        int iRet;
        iRet = super.setPageModeHorizontalPosition(position);
        if (logger != null) logger.logPropertySet("PageModeHorizontalPosition", Integer.toString(position), iRet);
        return iRet;
    }

    @Override
    public int getPageModeVerticalPosition() {
        int iRet;
        iRet = super.getPageModeVerticalPosition();
        if (logger != null) logger.logPropertyGet("PageModeVerticalPosition", Integer.toString(iRet));
        return iRet;
    }

    @Override
    public int setPageModeVerticalPosition(int position) {
        int iRet;
        iRet = super.setPageModeVerticalPosition(position);
        if (logger != null) logger.logPropertySet("PageModeVerticalPosition", Integer.toString(position), iRet);
        return iRet;
    }

    @Override
    public int getRecLineSpacing() {
        int iRet;
        iRet = super.getRecLineSpacing();
        if (logger != null) logger.logPropertyGet("RecLineSpacing", Integer.toString(iRet));
        return iRet;
    }

    @Override
    public int setRecLineSpacing(int spacing) {
        int iRet;
        iRet = super.setRecLineSpacing(spacing);
        if (logger != null) logger.logPropertySet("RecLineSpacing", Integer.toString(spacing), iRet);
        return iRet;
    }

    @Override
    public int getMapMode() {
        int iRet;
        iRet = super.getMapMode();
        if (logger != null) logger.logPropertyGet("MapMode", Integer.toString(iRet));
        return iRet;
    }

    /**
     * Reads the same super.getMapMode() as getMapMode, so both spellings return identical values.
     * The only difference is that this one logs under the label Mapmode.
     */
    public int getMapmode() {
        int iRet;
        iRet = super.getMapMode();
        if (logger != null) logger.logPropertyGet("Mapmode", Integer.toString(iRet));
        return iRet;
    }

    @Override
    public int setMapMode(int mode) {
        int iRet;
        iRet = super.setMapMode(mode);
        if (logger != null) logger.logPropertySet("MapMode", Integer.toString(mode), iRet);
        return iRet;
    }

    @Override
    public int getRecLineWidth() {
        int iRet;
        iRet = super.getRecLineWidth();
        if (logger != null) logger.logPropertyGet("RecLineWidth", Integer.toString(iRet));
        return iRet;
    }

    /**
     * As with the other setters, the width is forwarded first and logged with its result code
     * after the call.
     */
    @Override
    public int setRecLineWidth(int width) {
        int iRet;
        iRet = super.setRecLineWidth(width);
        if (logger != null) logger.logPropertySet("RecLineWidth", Integer.toString(width), iRet);
        return iRet;
    }

}
