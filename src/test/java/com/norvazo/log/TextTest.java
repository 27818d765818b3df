package com.norvazo.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextTest extends PrinterFixture {

    // What \r and ESC|N send: the text attributes back to normal.
    static final String RESET = "SIZE 0x00\nALIGN 0\nDOUBLE_STRIKE 0\nUNDERLINE 0\nKANJI_UNDERLINE 0\nCHAR_COLOR 1\nREVERSE 0\n";

    @Test
    public void printTextSetsAlignmentFontAttributesAndScale() {
        connect();
        assertEquals(0, printer.printText("Hello\n", 1, 1 | 8 | 16 | 128, 0x12));
        assertEquals("ALIGN 1\nFONT 1\nKANJI_FONT 2\nDOUBLE_STRIKE 1\nUNDERLINE 1\nKANJI_UNDERLINE 1\nREVERSE 1\n"
                + "SIZE 0x10\nSIZE 0x12\nTEXT Hello\nLF\nPROCESS_ID 1234\n", printed());
    }

    @Test
    public void printTextRejectsBadArguments() {
        connect();
        assertEquals(1101, printer.printText("x", 3, 0, 0));
        assertEquals(1101, printer.printText("x", -1, 0, 0));
        assertEquals(1101, printer.printText("x", 0, 4, 0));
        assertEquals(1101, printer.printText("x", 0, 0, 0x80));
        assertEquals(1101, printer.printText("x", 0, 0, 0x08));
        assertEquals(1101, printer.printText("x", 0, 0, 0x100));
        assertEquals(1101, printer.printText("x", 0, 0, -1));
        assertEquals(1101, printer.printText(null, 0, 0, 0));
        assertEquals("", printed());
        // the largest scale, 8 x 8, and font C
        assertEquals(0, printer.printText("x\n", 2, 2, 0x77));
        assertEquals("ALIGN 2\nFONT 2\nKANJI_FONT 2\nSIZE 0x70\nSIZE 0x77\nTEXT x\nLF\nPROCESS_ID 1234\n", printed());
    }

    @Test
    public void printNormalTurnsEscapeSequencesIntoCommands() {
        connect();
        String e = "\u001b|";
        assertEquals(0, printer.printNormal(e + "cA" + e + "bCa" + e + "!bC" + e + "2uCb" + e + "rvCc" + e + "!rvC"
                + e + "2fTd" + e + "1fT" + e + "4Ce" + e + "3hC" + e + "2vCf" + e + "2rCg" + e + "Nh\n"
                + "i" + e + "rAj\n" + "k\tl\rm\n" + e + "2lF" + e + "30uF" + e + "3E\u001bE\u0001" + e + "tL" + e + "bLn"
                + e + "50P" + "o" + e + "fP" + e + "70fP" + e + "sP"));
        assertEquals("ALIGN 1\nDOUBLE_STRIKE 1\nTEXT a\nDOUBLE_STRIKE 0\nUNDERLINE 2\nKANJI_UNDERLINE 2\nTEXT b\n"
                + "REVERSE 1\nTEXT c\nREVERSE 0\nFONT 1\nKANJI_FONT 2\nTEXT d\nFONT 0\nKANJI_FONT 0\nSIZE 0x11\nTEXT e\n"
                + "SIZE 0x20\nSIZE 0x21\nTEXT f\nCHAR_COLOR 2\nTEXT g\n" + RESET + "TEXT h\nLF\n"
                // right alignment after text: a relative move to the end of the 576-dot line, 12 dots a character
                + "TEXT i\nREL_POSITION 552\nTEXT j\nLF\n"
                + "TEXT k\nHT\nTEXT l\nLF\n" + RESET + "TEXT m\nLF\n"
                + "FEED_LINES 2\nFEED_DOTS 30\nBOLD 1\nTEXT n\n"
                + "LF\nCUT 1\nTEXT o\nFEED_DOTS 0\nCUT 65 0\nCUT 66 0\nFEED_DOTS 0\nCUT 0\nPROCESS_ID 1234\n", printed());
        assertEquals(1101, printer.printNormal(""));
        assertEquals(1101, printer.printNormal(null));
        assertEquals(1101, printer.printNormal(e + "4fTx"));
        assertEquals(1101, printer.printNormal(e + "9hCx"));
        assertEquals(1101, printer.printNormal(e + "256lF"));
        assertEquals("", printed());
    }

    @Test
    public void shiftJisPrintsKanjiInKanjiMode() {
        connect();
        assertEquals(0, printer.setEncoding("Shift_JIS"));
        assertEquals(0, printer.printNormal("\u6f22\u5b57A\n"));
        assertEquals("KANJI_ON\nTEXT \\x8A\\xBF\\x8E\\x9AA\nLF\nPROCESS_ID 1234\n", printed());
        assertEquals(0, printer.setEncoding("ISO-8859-1"));
        assertEquals(0, printer.printNormal("\u00e9\n"));
        assertEquals("TEXT \\xE9\nLF\nPROCESS_ID 1234\n", printed());
        assertEquals(1101, printer.setEncoding(null));
    }
}
