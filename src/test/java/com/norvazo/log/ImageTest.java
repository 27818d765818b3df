package com.norvazo.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageTest extends PrinterFixture {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // w x h dots, white but for a black block x < 10, y < 4: 40 black dots
    private static Bitmap image(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 10; x++) {
                b.setPixel(x, y, Color.BLACK);
            }
        }
        return b;
    }

    // png and jpg through Bitmap.compress, bmp and gif (which it can't write) through ImageIO
    private String file(String name, int h) throws Exception {
        File f = tmp.newFile(name);
        Bitmap b = image(20, h);
        String ext = name.substring(name.indexOf('.') + 1);
        if (ext.equals("bmp") || ext.equals("gif")) {
            BufferedImage bi = new BufferedImage(20, h, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < 20; x++) {
                    bi.setRGB(x, y, b.getPixel(x, y));
                }
            }
            assertTrue(ImageIO.write(bi, ext, f));
        } else {
            try (OutputStream o = new FileOutputStream(f)) {
                b.compress(ext.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, o);
            }
        }
        return f.getPath();
    }

    // what one printBitmap sends: upside-down off, alignment, the image, alignment and margin reset
    private static String block(String align, String image) {
        return "UPSIDE_DOWN 0\n" + align + "\nFEED_DOTS 0\n" + image + "\nALIGN 0\nLEFT_MARGIN 0\nPROCESS_ID 1234\n";
    }

    private void reconnect(String model) {
        printer.disconnect();
        standIn.model = model;
        connect();
    }

    @Test
    public void printBitmapFromFileBitmapAndBytes() throws Exception {
        connect();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image(20, 10).compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals(0, printer.printBitmap(file("a.png", 10), -2));
        assertEquals(0, printer.printBitmap("file://" + file("b.jpg", 10), -3));
        assertEquals(0, printer.printBitmap(file("c.bmp", 10), -1, 5));
        assertEquals(0, printer.printBitmap(file("d.gif", 10), 10, -1, 2)); // half size: 5 x 2 black
        assertEquals(0, printer.printBitmap(image(20, 10), -1));
        assertEquals(0, printer.printBitmap(png.toByteArray(), 40, -1)); // double size: 20 x 8 black
        String full = "IMAGE_COLUMN 33 w=20 h=24 black=40\nFEED_DOTS 0";
        assertEquals(block("ALIGN 1", full) + block("ALIGN 2", full) + block("LEFT_MARGIN 5", full)
                + block("ALIGN 0", "IMAGE_COLUMN 33 w=10 h=24 black=10\nFEED_DOTS 0") + block("ALIGN 0", full)
                + block("ALIGN 0", "IMAGE_COLUMN 33 w=40 h=24 black=160\nFEED_DOTS 0"), transcript());
    }

    @Test
    public void halftoningAndThePackedMode() throws Exception {
        connect();
        Bitmap grey = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        grey.eraseColor(0xFF808080);
        assertEquals(0, printer.printBitmap(grey, -1, -1, 0));
        assertEquals(0, printer.printBitmap(grey, -1, -1, 1));
        String t = transcript();
        assertTrue(t, t.contains("w=16 h=24 black=0\n") && t.contains("w=16 h=24 black=64\n"));
        reconnect("NZ-P5001");
        assertEquals(0, printer.printBitmap(image(20, 10), -1, -2, 8));
        assertEquals(block("ALIGN 1", "DL_DELETE_ALL\nPACKED_DEFINE S 00 w=32 h=10 black=40 bpp=1 compression=1\n"
                + "DL_PRINT 00 w=32 h=10 black=40"), transcript());
    }

    @Test
    public void nvBitmapRegistersAndPrintsInEachFamily() throws Exception {
        connect();
        String png = file("a.png", 10);
        assertEquals(0, printer.setNVBitmap(1, png, -1));
        assertEquals(0, printer.printNVBitmap(1));
        assertEquals(0, printer.setNVBitmap(1, "", -1));
        assertEquals(0, printer.printNVBitmap(1));
        String t = transcript();
        assertTrue(t, t.contains("NV_DEFINE 01 w=32 h=10 black=40\nPROCESS_ID 1234\nFEED_DOTS 0\nNV_PRINT 01 w=32 h=10 black=40\n")
                && t.contains("NV_DELETE_ALL\nPROCESS_ID 1234\nFEED_DOTS 0\nNV_PRINT 01 missing\n"));
        reconnect("NZ-M3001");
        assertEquals(1101, printer.setNVBitmap(2, png, -1)); // FS q defines 1..n together
        assertEquals(0, printer.setNVBitmap(1, png, -1));
        assertEquals(0, printer.setNVBitmap(2, png, 10));
        assertEquals(0, printer.printNVBitmap(2));
        assertEquals(1101, printer.setNVBitmap(2, "", -1));
        assertEquals(0, printer.setNVBitmap(1, png, 10)); // bitmap 2 is sent again with it
        t = transcript();
        assertTrue(t, t.contains("FSQ 2 #1 w=16 h=8 black=10 #2 w=16 h=8 black=10\n"));
        assertTrue(t, t.contains("FSQ 2 #1 w=24 h=16 black=40 #2 w=16 h=8 black=10\n")
                && t.contains("FSP 2 0 w=16 h=8 black=10\n"));
        reconnect("NZ-P5001");
        assertEquals(0, printer.setNVBitmap(4, png, -1, 8));
        assertEquals(0, printer.printNVBitmap(4));
        t = transcript();
        assertTrue(t, t.contains("PACKED_DEFINE C 04 w=32 h=10 black=40 bpp=1 compression=1\n")
                && t.contains("NV_PRINT 04 w=32 h=10 black=40\n"));
    }

    @Test
    public void watermarkOnTheExtendedModels() {
        connect();
        assertEquals(1101, printer.watermarkPrint(1, 4, 100, 200, 3));
        reconnect("NZ-P5001");
        assertEquals(0, printer.watermarkPrint(1, 4, 100, 200, 3));
        assertEquals(0, printer.watermarkPrint(0, 4, 0, 0, 0));
        assertEquals(1101, printer.watermarkPrint(1, 21, 0, 0, 0));
        assertEquals("WATERMARK on=1 key=04 p1=100 p2=200 p3=3\nPROCESS_ID 1234\n"
                + "WATERMARK on=0 key=04 p1=0 p2=0 p3=0\nPROCESS_ID 1234\n", transcript());
    }

    @Test
    public void imageErrorsSendNothing() throws Exception {
        connect();
        String png = file("a.png", 10);
        new File(tmp.getRoot(), "a.txt").createNewFile();
        assertEquals(1105, printer.printBitmap(tmp.getRoot() + "/none.png", -1));
        assertEquals(1105, printer.setNVBitmap(1, "file://" + tmp.getRoot() + "/none.png", -1));
        assertEquals(1106, printer.printBitmap(tmp.getRoot() + "/a.txt", -1));
        assertEquals(1101, printer.setNVBitmap(0, png, -1));
        assertEquals(1101, printer.setNVBitmap(21, png, -1));
        assertEquals(1101, printer.printNVBitmap(21));
        assertEquals(1107, printer.setNVBitmap(1, file("tall.png", 2305), -1));
        assertEquals(1101, printer.printBitmap(png, -1, -1, 8));
        assertEquals(1101, printer.setNVBitmap(1, png, -1, 8));
        assertEquals("", transcript());
        reconnect("NZ-P5001");
        assertEquals(1107, printer.printBitmap(Bitmap.createBitmap(1, 26209, Bitmap.Config.ARGB_8888), -1, -1, 8));
        assertEquals("", transcript());
    }
}
