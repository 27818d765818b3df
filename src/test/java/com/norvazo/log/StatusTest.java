package com.norvazo.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatusTest extends PrinterFixture {

    @Test
    public void printerCheckReadsTheStatus() {
        connect();
        standIn.setNearEnd(true);
        assertEquals(0, printer.printerCheck());
        assertEquals(4, printer.status(4));
        assertEquals(0, printer.status());
        assertEquals("STATUS_QUERY 1\nSTATUS_QUERY 1\nSTATUS_QUERY 4\nSTATUS_QUERY 4\n", transcript());
    }

    @Test
    public void offlineCauses() {
        assertEquals(1002, printer.printerCheck());
        connect();
        standIn.setCoverOpen(true);
        assertEquals(0, printer.printerCheck());
        assertEquals(0x10, printer.status());
        standIn.setCoverOpen(false);
        standIn.setPaperEnd(true);
        assertEquals(0, printer.printerCheck());
        assertEquals(0x20, printer.status());
        standIn.setPaperEnd(false);
        standIn.setOffline(true);
        assertEquals(0, printer.printerCheck());
        assertEquals(0x80, printer.status(0xff));
    }

    @Test
    public void errorWhilePrintingComesBackAsItsCode() {
        connect();
        standIn.setCoverOpen(true);
        assertEquals(1108, printer.printText("a\n", 0, 0, 0));
        standIn.setCoverOpen(false);
        standIn.setPaperEnd(true);
        assertEquals(1109, printer.printText("b\n", 0, 0, 0));
        standIn.setPaperEnd(false);
        assertEquals(0, printer.printText("c\n", 0, 0, 0));
        String t = transcript();
        assertTrue(t, !t.contains("TEXT a") && !t.contains("TEXT b") && t.contains("TEXT c"));
    }
}
