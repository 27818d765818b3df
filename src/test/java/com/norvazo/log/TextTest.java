package com.norvazo.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextTest extends PrinterFixture {

    @Test
    public void printTextWithAttributesReachesThePrinter() {
        connect();
        int r = printer.printText("Hello\n", 1, 8, 0x11); assertEquals(printer.getLastError(), 0, r);
        assertEquals(0, printer.cutPaper(100));
        String t = transcript();
        assertTrue(t, t.contains("TEXT Hello"));
    }
}
