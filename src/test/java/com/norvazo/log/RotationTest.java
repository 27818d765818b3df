package com.norvazo.log;

import static com.norvazo.log.PageModeTest.assertInOrder;
import static com.norvazo.log.PageModeTest.black;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RotationTest extends PrinterFixture {

    @Test
    public void sidewaysTextBarcodeAndImageArePrintedAsOnePageOnReturnToNormal() {
        connect();
        assertEquals(0, printer.setRecLineWidth(480));
        assertEquals(0, printer.rotatePrint(257 | 0x1000 | 0x2000));
        assertEquals(0, printer.printNormal("ABC\nDE\n"));
        assertEquals(0, printer.printBarCode("{B12345", 110, 80, 2, -1, -13));
        assertEquals(0, printer.printBitmap(black(40, 30), -1, -1));
        assertEquals("", transcript());
        assertEquals(0, printer.rotatePrint(1));
        String t = transcript();
        assertInOrder(t, "PAGE_MODE", "CANCEL", "PAGE_DIRECTION 3", "PAGE_AREA 0 0 480 ", "TEXT ABC", "TEXT DE",
                "BARCODE 73 data={B12345", "GS* 5 4 w=40 h=32 black=1200", "GS/ 0 w=40 h=32 black=1200",
                "PAGE_PRINT", "STANDARD_MODE");
        assertFalse(t, t.contains("TEXT 0"));
    }

    @Test
    public void rotationFlagsLeftNinetyUpsideDownAndInvalidValues() {
        connect();
        // left 90 without the barcode flag: the barcode prints at once, unrotated; the text waits
        assertEquals(0, printer.rotatePrint(258));
        assertEquals(0, printer.printNormal("L\n"));
        assertEquals(0, printer.printBarCode("{B1", 110, 80, 2, -1, -11));
        assertEquals(0, printer.cutPaper(100));
        assertEquals(0, printer.rotatePrint(1));
        String t = transcript();
        assertInOrder(t, "UPSIDE_DOWN 0", "ROTATE90 0", "BARCODE 73 data={B1", "PAGE_MODE", "PAGE_DIRECTION 1",
                "TEXT L", "PAGE_PRINT");
        assertFalse(t, t.contains("CUT"));
        // upside down: text and, with the flag, barcodes; the cut is kept
        clear();
        assertEquals(0, printer.rotatePrint(259 | 0x1000));
        assertEquals(0, printer.printNormal("UP\n"));
        assertEquals(0, printer.printBarCode("{B2", 110, 80, 2, -1, -11));
        assertEquals(0, printer.cutPaper(100));
        assertEquals(0, printer.rotatePrint(1));
        t = transcript();
        assertInOrder(t, "UPSIDE_DOWN 1", "TEXT UP", "UPSIDE_DOWN 1", "ROTATE90 0", "BARCODE 73 data={B2", "CUT 0");
        assertFalse(t, t.contains("PAGE_MODE"));
        assertEquals(1101, printer.rotatePrint(2));
        assertEquals(1101, printer.rotatePrint(260 | 0x1000));
        assertEquals(1101, printer.rotatePrint(0));
    }
}
