package com.norvazo.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LogTest extends PrinterFixture {

    // Concatenates the files under temp/acmepos/Log whose names match the pattern.
    private String files(String pattern) throws Exception {
        StringBuilder sb = new StringBuilder();
        File[] fs = new File(Environment.getExternalStorageDirectory(), "temp/acmepos/Log").listFiles();
        for (File f : fs == null ? new File[0] : fs) {
            if (f.getName().matches(pattern)) sb.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
        return sb.toString();
    }

    private String log() throws Exception {
        return files("ESCPOSPrinter\\.[1-7]\\.log");
    }

    private String dumps() throws Exception {
        return files("DumpData\\d{8}_\\d{9}\\.prn");
    }

    @Test
    public void methodLogDumpFilesAndVersion() throws Exception {
        assertEquals(0, printer.setLogMode(0x0102));
        connect();
        assertEquals(0, printer.printText("Hello\n", 1, 8, 0x11));
        int code = printer.getVersionCode();
        String name = printer.getVersionName();
        assertTrue(transcript().contains("TEXT Hello"));
        String log = log();
        assertTrue(log, log.contains("METHOD start [connect] connectType=6,addr=127.0.0.1,port=" + port + ",timeout=3000"));
        assertTrue(log, log.contains("METHOD end   [connect] Success(0)"));
        assertTrue(log, log.contains("METHOD start [printText] alignment=1,attribute=8,textSize=17\n"));
        assertTrue(log, log.contains("METHOD end   [printText] Success(0)"));
        assertTrue(log, log.contains("METHOD       [getVersionCode] " + code));
        assertTrue(log, log.contains("METHOD       [getVersionName] " + name));
        assertFalse(log, log.contains("Parameter Detail"));
        assertTrue(dumps().contains("Hello\n"));
    }

    @Test
    public void levelsSelectWhatIsLogged() throws Exception {
        // Level 3: errors only.
        assertEquals(0, printer.setLogMode(3));
        connect();
        assertEquals(0, printer.printText("ok\n", 0, 0, 0));
        assertEquals(1101, printer.printText("bad\n", 5, 0, 0));
        String log = log();
        assertFalse(log, log.contains("METHOD start") || log.contains("Success"));
        assertTrue(log, log.contains("METHOD end   [printText] Error(1101)"));
        // Level 1 adds the parameter detail; an invalid level keeps it.
        assertEquals(0, printer.setLogMode(1));
        printer.setLogMode(9);
        assertEquals(0, printer.printText("Detail\n", 0, 0, 0));
        assertTrue(log(), log().contains("-----------------Parameter Detail----------------------\nDetail\n"));
        assertEquals(1101, new LoggingPrinter().setLogMode(9));
        // Level 0 stops the log; the dump mode in the next byte still turns dumps on.
        String before = log();
        assertEquals(0, printer.setLogMode(0x0100));
        assertEquals(0, printer.printText("quiet\n", 0, 0, 0));
        assertEquals(before, log());
        assertTrue(dumps().contains("quiet\n"));
        assertTrue(transcript().contains("TEXT quiet"));
    }
}
