/*
 * Drives connect, disconnect and searchESCPOSPrinter over LAN, Bluetooth and USB under
 * Robolectric, checking the result codes and the transcript that standIn records. LAN tests use
 * the fixture's HOST and port. Bluetooth joins the shadow RFCOMM socket's streams to standIn. USB
 * goes through the UsbLink shadow, whose static pipes connectsOverUsb links to standIn; serve runs
 * standIn on a daemon thread. CONNECT is the query sequence each successful connect sends first.
 */
package com.norvazo.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Makes Robolectric use UsbLink in place of the stock shadow for every UsbDeviceConnection in this
 * class.
 */
@Config(shadows = ConnectTest.UsbLink.class)
public class ConnectTest extends PrinterFixture {

    /**
     * The printer address prefix plus three byte pairs; of the bonded devices, searchesBluetooth
     * expects only this one to be returned.
     */
    static final String BT_PRINTER = CitizenPrinter.BLUETOOTH_PREFIX + ":01:02:03";

    // The stock shadow echoes IN transfers into its outgoing pipe and renews that pipe on every
    // claimInterface: this one joins bulk OUT and IN to the stand-in's streams.
    @Implements(UsbDeviceConnection.class)
    public static class UsbLink extends ShadowUsbDeviceConnection {
        /**
         * Static, so a test can set them without reaching the shadow instance; a test whose USB
         * connect moves data must assign both first, as connectsOverUsb does.
         */
        static OutputStream toPrinter;
        static PipedInputStream fromPrinter;

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                // OUT data is written whole and flushed so the pipe's reader sees it at once, and
                // the full length is reported as sent.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    toPrinter.write(buffer, 0, length);
                    toPrinter.flush();
                    return length;
                }
                // IN polls every millisecond until bytes arrive or timeout ms pass, then reads at
                // most what is there: with 10 bytes waiting and a 64-byte buffer it returns 10,
                // and on a timeout with nothing waiting it returns 0.
                for (long end = System.currentTimeMillis() + timeout; fromPrinter.available() == 0 && System.currentTimeMillis() < end;) {
                    Thread.sleep(1);
                }
                return fromPrinter.read(buffer, 0, Math.min(length, fromPrinter.available()));
            } catch (Exception e) {
                // Any failure, such as a closed pipe, is reported as -1, like a failed transfer.
                return -1;
            }
        }
    }

    private void serve(InputStream in, OutputStream out) {
        // Runs as a daemon thread, so a serve loop still blocked on its input does not keep the
        // JVM alive after the tests.
        Thread t = new Thread(() -> standIn.serve(in, out));
        t.setDaemon(true);
        t.start();
    }

    /**
     * Two status queries, the model query and ASB 15; where the tests assert it, INIT follows.
     */
    private static final String CONNECT = "STATUS_QUERY 1\nSTATUS_QUERY 1\nMODEL_QUERY\nASB 15\n";

    @Test
    public void connectsOverLan() {
        assertEquals(printer.getLastError(), 0, printer.connect(6, HOST, port));
        assertEquals(CONNECT + "INIT\n", transcript());
        // The page mode area width is 576 for the default model here, and 384 for the model set in
        // the next test.
        assertTrue(printer.getPageModeArea(), printer.getPageModeArea().startsWith("576,"));
        assertEquals(0, printer.disconnect());
        // Once the connection is gone, a second disconnect returns 1002.
        assertEquals(1002, printer.disconnect());
    }

    @Test
    public void recognisesTheModelOrTheMaker() {
        standIn.model = "NZ-M3001";
        assertEquals(0, printer.connect(6, HOST, port, 3000));
        assertEquals(CONNECT, transcript());
        assertTrue(printer.getPageModeArea(), printer.getPageModeArea().startsWith("384,"));
        // Connecting again while already connected is refused with 1005.
        assertEquals(1005, printer.connect(6, HOST, port, 3000));
        printer.disconnect();
        clear();
        // An unknown model makes connect add MAKER_QUERY; the accepted maker string lets it
        // connect, while OTHER fails with 1001.
        standIn.model = "XY-9";
        standIn.maker = "NORVAZO JAPAN";
        assertEquals(0, printer.connect(6, HOST, port, 3000));
        assertEquals("STATUS_QUERY 1\nSTATUS_QUERY 1\nMODEL_QUERY\nMAKER_QUERY\nASB 15\n", transcript());
        printer.disconnect();
        standIn.maker = "OTHER";
        assertEquals(1001, printer.connect(6, HOST, port, 3000));
    }

    @Test
    public void lanConnectErrors() throws Exception {
        // Malformed addresses, with three parts or an octet of 256, fail with 1101 before any
        // connect.
        assertEquals(1101, printer.connect(6, "127.0.0"));
        assertEquals(1101, printer.connect(6, "127.0.0.256", port));
        int closed;
        // Binding port 0 and closing the socket right away gives a port where nothing listens, so
        // connecting there fails with 1001, and an offline standIn gives 1102.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals(1001, printer.connect(6, HOST, closed, 1000));
        standIn.setOffline(true);
        assertEquals(1102, printer.connect(6, HOST, port, 3000));
    }

    /**
     * devices holds address and name pairs, read two at a time; an odd count runs past the end of
     * the array. Each call replaces the adapter's bonded set.
     */
    private BluetoothAdapter bluetooth(boolean on, String... devices) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(on);
        HashSet<BluetoothDevice> bonded = new HashSet<>();
        for (int i = 0; i < devices.length; i += 2) {
            BluetoothDevice d = adapter.getRemoteDevice(devices[i]);
            shadowOf(d).setName(devices[i + 1]);
            bonded.add(d);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        return adapter;
    }

    @Test
    public void connectsOverBluetoothByBondedName() throws Exception {
        BluetoothAdapter adapter = bluetooth(true, "00:11:22:33:44:55", "Headset", BT_PRINTER, "NZ printer");
        ShadowBluetoothSocket socket = shadowOf(adapter.getRemoteDevice(BT_PRINTER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        // What the printer writes lands in the socket's output sink, which standIn reads;
        // standIn's replies go to the input feeder that the printer reads.
        InputStream sink = socket.getOutputStreamSink();
        serve(sink, socket.getInputStreamFeeder());
        assertEquals(printer.getLastError(), 0, printer.connect(8, "NZ printer"));
        assertEquals(CONNECT + "INIT\n", transcript());
        // a status met while sending in pieces keeps its code; a dropped link fails the send
        standIn.setCoverOpen(true);
        // 7000 bytes go out in 3072-byte pieces of 3072, 3072 and 856 bytes, and the cover-open
        // status read back between them comes out as 1108.
        assertEquals(1108, printer.printData(new byte[7000]));
        standIn.setCoverOpen(false);
        // Closing the sink cuts the link, so the next print fails with 1102, while disconnect
        // still returns 0.
        sink.close();
        assertEquals(1102, printer.printText("lost\n", 0, 0, 0));
        assertEquals(0, printer.disconnect());
    }

    @Test
    public void bluetoothConnectErrors() {
        bluetooth(true, "00:11:22:33:44:55", "Headset");
        // Five parts or a non-hex part fail with 1101; type 7 with a name no bonded device has, or
        // with an empty name, gives 1008, and with the adapter off it gives 1007.
        assertEquals(1101, printer.connect(8, "02:4E:5A:01:02"));
        assertEquals(1101, printer.connect(8, "02:4E:5A:01:02:GG"));
        assertEquals(1008, printer.connect(7, "NZ printer"));
        assertEquals(1008, printer.connect(7, ""));
        bluetooth(false, BT_PRINTER, "NZ printer");
        assertEquals(1007, printer.connect(7, BT_PRINTER));
    }

    /**
     * Builds one interface of the given class with a bulk IN endpoint 0x81 and a bulk OUT endpoint
     * 0x01, and registers the device with the UsbManager shadow as already permitted.
     */
    private UsbDevice usbDevice(String name, int vendor, int interfaceClass) {
        UsbInterface intf = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
        intf.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0) });
        UsbConfiguration conf = new UsbConfiguration(1, "config", 0, 100);
        conf.setInterfaces(new Parcelable[] { intf });
        UsbDevice d = new UsbDevice.Builder(name, vendor, 1, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[] { conf }, "1", false, false, false, false, false).build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, true);
        return d;
    }

    @Test
    public void connectsOverUsb() throws Exception {
        PipedInputStream in = new PipedInputStream();
        UsbLink.toPrinter = new PipedOutputStream(in);
        PipedOutputStream out = new PipedOutputStream();
        UsbLink.fromPrinter = new PipedInputStream(out);
        serve(in, out);
        // Interface class 7 is the USB printer class; in usbConnectErrors a class 8 device gives
        // 1003 and vendor 1234 gives 1004, and searchesUsb finds only the 10032 device.
        UsbDevice dev = usbDevice("/dev/bus/usb/001/002", 7568, 7);
        assertEquals(0, printer.setContext(RuntimeEnvironment.getApplication()));
        assertEquals(printer.getLastError(), 0, printer.connect(2, dev));
        assertEquals(CONNECT + "INIT\n", transcript());
        assertEquals(0, printer.disconnect());
        clear();
        // An empty address connects to the attached device, found through the context set above.
        assertEquals(printer.getLastError(), 0, printer.connect(2, ""));
        assertEquals(CONNECT + "INIT\n", transcript());
        // without permission: asked with a mutable broadcast to this app, to a receiver not exported
        printer.disconnect();
        Context app = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Permission is revoked and a second thread grants it back after 500 ms, so this connect
        // succeeds only by waiting for the grant.
        shadowOf(usb).revokePermission(dev, app.getPackageName());
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            shadowOf(usb).addOrUpdateUsbDevice(dev, true);
        }).start();
        assertEquals(printer.getLastError(), 0, printer.connect(2, dev));
        // FLAG_NO_CREATE fetches the PendingIntent the port made without creating a new one; the
        // test then checks that it is mutable and that the first registered receiver is not
        // exported.
        PendingIntent asked = PendingIntent.getBroadcast(app, 0,
                new Intent("com.norvazo.port.android.USB_PERMISSION").setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE);
        assertTrue((shadowOf(asked).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        assertEquals(Context.RECEIVER_NOT_EXPORTED, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().get(0).flags);
    }

    @Test
    public void usbConnectErrors() {
        usbDevice("/dev/bus/usb/001/004", 7568, 8);
        // Without setContext, the USB connect fails with 1006.
        assertEquals(1006, printer.connect(2, ""));
        printer.setContext(RuntimeEnvironment.getApplication());
        assertEquals(1003, printer.connect(2, ""));
        UsbDevice other = usbDevice("/dev/bus/usb/001/003", 1234, 7);
        assertEquals(1004, printer.connect(2, ""));
        assertEquals(1004, printer.connect(2, other));
    }

    @Test
    public void searchesUsb() {
        // status is an out-parameter that starts at -1 and is expected to be 0 after the search.
        int[] status = { -1 };
        printer.setContext(RuntimeEnvironment.getApplication());
        usbDevice("/dev/bus/usb/001/002", 10032, 7);
        usbDevice("/dev/bus/usb/001/003", 1234, 7);
        assertArrayEquals(new String[] { "/dev/bus/usb/001/002" }, printer.searchESCPOSPrinter(2, 1, status));
        assertEquals(0, status[0]);
    }

    @Test
    public void searchesBluetooth() {
        int[] status = { -1 };
        bluetooth(true, "00:11:22:33:44:55", "Headset", BT_PRINTER, "NZ printer");
        assertArrayEquals(new String[] { BT_PRINTER }, printer.searchESCPOSPrinter(7, 1, status));
        assertEquals(0, status[0]);
    }

    @Test
    public void searchesLan() {
        int[] status = { -1 };
        // The properties point the LAN search at the fixture's host and port; finally clears them
        // so later tests are unaffected.
        System.setProperty(EscPosPrinter.SEARCH_HOST, HOST);
        System.setProperty(EscPosPrinter.SEARCH_PORT, String.valueOf(port));
        try {
            assertArrayEquals(new String[] { HOST }, printer.searchESCPOSPrinter(6, 1, status));
        } finally {
            System.clearProperty(EscPosPrinter.SEARCH_HOST);
            System.clearProperty(EscPosPrinter.SEARCH_PORT);
        }
        assertEquals(0, status[0]);
    }
}
