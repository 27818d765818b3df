package com.norvazo.example;

import com.norvazo.log.LoggingPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library as an app uses it: prints a receipt on the printer at example.host:example.port
 * (settings) and prints each return code. Runs in Robolectric, started by the README command.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

    @Test
    public void printReceipt() {
        // Defaults let it run without settings; a port that is not a number fails the test with
        // NumberFormatException.
        String host = System.getProperty("example.host", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("example.port", "9100"));
        LoggingPrinter printer = new LoggingPrinter();

        // show only prints, so every later call still runs and reports its code even if connect
        // failed.
        show("connect", printer.connect(6, host, port, 5000));
        show("printText title", printer.printText("NORVAZO CAFE\n", 1, 8, 0x11));
        show("printText line", printer.printText("Coffee          2.50\n", 0, 0, 0));
        show("printText total", printer.printText("TOTAL           2.50\n", 0, 8 | 16, 0));
        show("printBarCode", printer.printBarCode("{B0001234", 110, 60, 2, -2, -13));
        show("printQRCode", printer.printQRCode("https://example.com/r/0001234", 4, 1, -2));
        show("cutPaper", printer.cutPaper(100));
        show("printerCheck", printer.printerCheck());
        show("status", printer.status());
        show("disconnect", printer.disconnect());
    }

    private static void show(String call, int result) {
        System.out.println(call + " -> " + result);
    }
}
