package com.norvazo.log;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PrinterStandIn;

/**
 * Starts the printer stand-in on 127.0.0.1 and a free port, and a LoggingPrinter connected to it
 * over LAN.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterFixture {

    static final String HOST = "127.0.0.1";
    // What PageRenderer sends before every text (state reset, font A, no rotation).
    static final String HEADER = "UPSIDE_DOWN 0\nROTATE90 0\nSIZE 0x00\nALIGN 0\nDOUBLE_STRIKE 0\nUNDERLINE 0\n"
            + "KANJI_UNDERLINE 0\nCHAR_COLOR 1\nREVERSE 0\nMOTION 203 203\nLINE_SPACING 34\nFONT 0\nKANJI_FONT 0\n"
            + "CHAR_SPACING 0\nUPSIDE_DOWN 0\n";

    protected PrinterStandIn standIn;
    protected LoggingPrinter printer;
    protected int port;

    protected String model() {
        return "NZ-R1001";
    }

    @Before
    public void startStandIn() throws Exception {
        standIn = new PrinterStandIn(model());
        port = standIn.listen(0);
        printer = new LoggingPrinter();
    }

    @After
    public void stopStandIn() {
        printer.disconnect();
        standIn.close();
    }

    protected void connect() {
        int result = printer.connect(6, HOST, port, 3000);
        org.junit.Assert.assertEquals(printer.getLastError() + "\n" + standIn.transcript(), 0, result);
        clear();
    }

    // Forgets what the stand-in printed so far, once it has received everything sent.
    protected void clear() {
        transcript();
        standIn.clearTranscript();
    }

    // What the stand-in printed since the last call, without the header PageRenderer sends before text.
    protected String printed() {
        String t = transcript();
        clear();
        return t.replace(HEADER, "");
    }

    // Waits until the stand-in has received everything sent so far.
    protected String transcript() {
        String before = null;
        String now = standIn.transcript();
        for (int i = 0; i < 50 && !now.equals(before); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            before = now;
            now = standIn.transcript();
        }
        return now;
    }
}
