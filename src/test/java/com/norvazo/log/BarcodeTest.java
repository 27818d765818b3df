/*
 * Checks that the linear barcode, PDF417, QR and GS1 DataBar stacked calls become the expected
 * named command lines in printed(), with the alignment command ahead of the symbol. Further tests
 * cover a barcode escape sequence inside printNormal, a rotated barcode held back until the page
 * prints, and bad parameters that return 1101 while nothing is sent.
 */
package com.norvazo.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BarcodeTest extends PrinterFixture {

    // symbology, data, GS k m, data sent
    private static final Object[][] LINEAR = {
        { 101, "01234567890", 65, "01234567890" },
        { 102, "0123456", 66, "0123456" },
        { 103, "1234567", 68, "1234567" },
        { 104, "490123456789", 67, "490123456789" },
        { 106, "1234", 70, "1234" },
        { 107, "A1234B", 71, "A1234B" },
        { 108, "CODE39", 69, "CODE39" },
        { 109, "CODE93", 72, "CODE93" },
        { 110, "12345", 73, "{B12345" },
        { 110, "{C123456", 73, "{C123456" },
        { 120, "(01)04912345123459", 74, "(01)04912345123459" },
        { 131, "0491234512345", 75, "0491234512345" },
        { 132, "(01)04912345123459", 78, "(01)04912345123459" },
        { 135, "0491234512345", 76, "0491234512345" },
        { 136, "0491234512345", 77, "0491234512345" },
    };

    /**
     * Fails, with the whole text as the message, unless first occurs before the first occurrence
     * of then; if then is missing, indexOf gives -1, so that fails too.
     */
    private static void assertBefore(String t, String first, String then) {
        int i = t.indexOf(first);
        assertTrue(t, i >= 0 && i < t.indexOf(then));
    }

    @Test
    public void printBarCodeSendsEachSupportedSymbology() {
        connect();
        // The two arrays match by index: -1, -2 and -3 come out as ALIGN 0, 1 and 2, while a
        // non-negative 10 is sent as LEFT_MARGIN 10.
        int[] alignments = { -1, -2, -3, 10 };
        String[] alignLines = { "ALIGN 0", "ALIGN 1", "ALIGN 2", "LEFT_MARGIN 10" };
        // Each row of LINEAR holds the symbology, the data, the expected GS k type and the
        // expected data; the two 110 rows show that plain data gains {B while {C data passes
        // unchanged.
        for (int i = 0; i < LINEAR.length; i++) {
            Object[] c = LINEAR[i];
            int width = 2 + i % 2;
            // Row 3 (symbology 104) traces as height 43, width 3, alignment 10 and text position
            // -11, expected as HEIGHT 43, MODULE 3, HRI 0 and LEFT_MARGIN 10; positions -11, -12
            // and -13 give HRI 0, 1 and 2.
            int r = printer.printBarCode((String) c[1], (Integer) c[0], 40 + i, width, alignments[i % 4], -11 - i % 3);
            assertEquals(printer.getLastError(), 0, r);
            String t = printed();
            String barcode = "HEIGHT " + (40 + i) + "\nMODULE " + width + "\nHRI " + i % 3 + "\nHRI_FONT 0\nBARCODE " + c[2]
                    + " data=" + c[3] + "\n";
            assertTrue(c[0] + "\n" + t, t.contains(barcode));
            assertBefore(t, alignLines[i % 4], barcode);
        }
    }

    @Test
    public void printPDF417SendsThePdf417Commands() {
        connect();
        // The arguments are columns 3, rows 4, module 3, row height 2 and error correction 5, the
        // last expected as the pair 48 53; alignment -2 gives ALIGN 1.
        assertEquals(0, printer.printPDF417("PDF417 data", 3, 4, 3, 2, 5, -2));
        String t = printed();
        assertTrue(t, t.contains("PDF417_COLUMNS 3\nPDF417_ROWS 4\nPDF417_MODULE 3\nPDF417_ROW_HEIGHT 2\nPDF417_EC 48 53\n"
                + "PDF417 data=PDF417 data\n"));
        assertBefore(t, "ALIGN 1", "PDF417_COLUMNS");
    }

    @Test
    public void printQRCodeSendsTheQrCommands() {
        connect();
        // Module 4 and error correction 2 come out as QR_MODULE 4 and QR_EC 50, and alignment -3
        // as ALIGN 2; the QR_MODEL line takes no value from an argument.
        assertEquals(0, printer.printQRCode("https://example.com/", 4, 2, -3));
        String t = printed();
        assertTrue(t, t.contains("QR_MODEL 50 0\nQR_MODULE 4\nQR_EC 50\nQR data=https://example.com/\n"));
        assertBefore(t, "ALIGN 2", "QR_MODEL");
    }

    @Test
    public void printGS1DataBarStackedSendsModuleAndMaxWidth() {
        connect();
        // Symbology 137 sends type 73 and 134 sends 76; a maximum width of 0 leaves out
        // DATABAR_MAX_WIDTH, while 300 sends it before the symbol.
        assertEquals(0, printer.printGS1DataBarStacked("0491234512345", 137, 3, 0, -1));
        String t = printed();
        assertTrue(t, t.contains("DATABAR_MODULE 3\nDATABAR_STACKED 73 data=0491234512345\n"));
        assertEquals(0, printer.printGS1DataBarStacked("(01)04912345123459", 134, 2, 300, -1));
        t = printed();
        assertTrue(t, t.contains("DATABAR_MODULE 2\nDATABAR_MAX_WIDTH 300\nDATABAR_STACKED 76 data=(01)04912345123459\n"));
    }

    @Test
    public void barcodeSequenceInPrintNormalIsParsed() {
        connect();
        // The sequence body is s symbology, h height, w width, a alignment, t text position and d
        // data, and its length goes before R; here it yields type 67, HEIGHT 60, MODULE 3, HRI 1
        // and ALIGN 2.
        String p = "s104h60w3a-3t-12d490123456789";
        assertEquals(0, printer.printNormal("Total\n\u001b|" + p.length() + "R" + p + "\n"));
        String t = printed();
        assertTrue(t, t.contains("HEIGHT 60\nMODULE 3\nHRI 1\nHRI_FONT 0\nBARCODE 67 data=490123456789\n"));
        assertBefore(t, "TEXT Total", "ALIGN 2\nHEIGHT 60");
        // a symbology the model lacks: the sequence prints nothing, the text around it prints
        p = "s105h60w3t-12d1234";
        assertEquals(0, printer.printNormal("\u001b|" + p.length() + "R" + p + "Done\n"));
        t = printed();
        assertTrue(t, t.contains("TEXT Done") && !t.contains("BARCODE"));
    }

    @Test
    public void rotatedBarcodeGoesThroughThePageBuffer() {
        connect();
        // While rotatePrint with 258 | 0x1000 is in force, the barcode is only held;
        // rotatePrint(1) then sends it between PAGE_MODE and PAGE_PRINT.
        assertEquals(0, printer.rotatePrint(258 | 0x1000));
        assertEquals(0, printer.printBarCode("{C123456", 110, 70, 3, -1, -12));
        assertFalse(printed().contains("BARCODE"));
        assertEquals(0, printer.rotatePrint(1));
        String t = printed();
        assertTrue(t, t.contains("HEIGHT 70\nMODULE 3\nHRI 1\nHRI_FONT 0\nBARCODE 73 data={C123456\n"));
        assertBefore(t, "PAGE_MODE", "BARCODE");
        assertBefore(t, "BARCODE", "PAGE_PRINT");
    }

    @Test
    public void badBarcodeParametersAreRefusedAndNothingIsSent() {
        connect();
        assertEquals("not in the model's list", 1101, printer.printBarCode("1234", 105, 50, 2, -1, -13));
        assertEquals("no such symbology", 1101, printer.printBarCode("1234", 999, 50, 2, -1, -13));
        assertEquals("symbology 502", 1101, printer.printBarCode("1234", 502, 50, 2, -1, -13));
        assertEquals("empty data", 1101, printer.printBarCode("", 101, 50, 2, -1, -13));
        assertEquals("blank data", 1101, printer.printBarCode("  ", 108, 50, 2, -1, -13));
        assertEquals("height 0", 1101, printer.printBarCode("01234567890", 101, 0, 2, -1, -13));
        assertEquals("width 0", 1101, printer.printBarCode("01234567890", 101, 50, 0, -1, -13));
        assertEquals("alignment -4", 1101, printer.printBarCode("01234567890", 101, 50, 2, -4, -13));
        assertEquals("GS h above 255", 1101, printer.printBarCode("01234567890", 101, 256, 2, -1, -13));
        assertEquals("GS w above 6", 1101, printer.printBarCode("01234567890", 101, 50, 7, -1, -13));
        assertEquals("QR error correction 4", 1101, printer.printQRCode("abc", 4, 4, -1));
        String t = transcript();
        assertFalse(t, t.contains("BARCODE") || t.contains("QR") || t.contains("DATABAR"));
    }
}
