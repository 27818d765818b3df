package com.norvazo.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PaperTest extends PrinterFixture {

    @Test
    public void cutFeedMarkFeedAndDrawer() {
        connect();
        assertEquals(0, printer.cutPaper(100));
        assertEquals(0, printer.cutPaper(50));
        assertEquals(0, printer.unitFeed(600));
        assertEquals(0, printer.markFeed(2));
        assertEquals(0, printer.markFeed(8));
        assertEquals(0, printer.openDrawer(2, 8));
        assertEquals("CUT 0\nPROCESS_ID 1234\nCUT 1\nPROCESS_ID 1234\n"
                + "FEED_DOTS 255\nFEED_DOTS 255\nFEED_DOTS 90\nPROCESS_ID 1234\n"
                + "MARK_FEED\nPROCESS_ID 1234\nFF\nPROCESS_ID 1234\nDRAWER 1 200 200\nPROCESS_ID 1234\n", printed());
    }

    @Test
    public void paperAndDrawerRejectBadArguments() {
        connect();
        assertEquals(1101, printer.cutPaper(101));
        assertEquals(1101, printer.cutPaper(-1));
        assertEquals(1101, printer.unitFeed(-1));
        assertEquals(1101, printer.markFeed(1));
        assertEquals(1101, printer.openDrawer(0, 1));
        assertEquals(1101, printer.openDrawer(3, 1));
        assertEquals(1101, printer.openDrawer(1, 0));
        assertEquals(1101, printer.openDrawer(1, 9));
        assertEquals(1101, printer.printData(null));
        assertEquals(1101, printer.transactionPrint(13));
        assertEquals("", printed());
        // 0 % is a full cut
        assertEquals(0, printer.cutPaper(0));
        assertEquals("CUT 0\nPROCESS_ID 1234\n", printed());
    }

    @Test
    public void rawDataTransactionAndClearOutput() {
        connect();
        byte[] raw = { 'r', 0x1b, 'p', 0, 50, 50, '\n' };
        assertEquals(0, printer.printData(raw));
        assertEquals("TEXT r\nDRAWER 0 50 50\nLF\nPROCESS_ID 1234\n", printed());
        // a transaction is collected, then sent as one block with one process id query
        assertEquals(0, printer.transactionPrint(11));
        assertEquals(0, printer.printNormal("T1\n"));
        assertEquals(0, printer.printData(raw));
        assertEquals(0, printer.openDrawer(1, 2));
        assertEquals(0, printer.cutPaper(100));
        assertEquals("", printed());
        assertEquals(0, printer.transactionPrint(12));
        assertEquals("TEXT T1\nLF\nTEXT r\nDRAWER 0 50 50\nLF\nDRAWER 0 50 50\nCUT 0\nPROCESS_ID 1234\n", printed());
        // clearOutput drops what was collected and initialises the printer
        assertEquals(0, printer.transactionPrint(11));
        assertEquals(0, printer.printNormal("dropped\n"));
        assertEquals(0, printer.clearOutput());
        assertEquals(0, printer.transactionPrint(12));
        assertEquals(0, printer.printNormal("after\n"));
        assertEquals("INIT\nASB 15\nTEXT after\nLF\nPROCESS_ID 1234\n", printed());
    }
}
