package com.zalratec.usbdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.zalratec.usbdevice.stub.ReaderShadow;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opens a DeviceLib on the stand-in reader (product id 1) before each test and closes it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {
    protected DeviceLib lib;

    @Before
    public void openReader() {
        // The shadow's lists are static and outlive each test, so they are emptied first.
        ReaderShadow.clear();
        lib = new DeviceLib(RuntimeEnvironment.getApplication());
        // The reader must be in UsbManager, with permission, before openDevice(1) can find it.
        ReaderShadow.plugIn(1, true);
        assertTrue(lib.openDevice(1));
    }

    @After
    public void closeReader() {
        // A test may already have closed the reader.
        if (lib.isOpen()) {
            lib.closeDevice();
        }
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** The command bytes of sent report {@code index}: after 02 08 00 lenLo lenHi. */
    static byte[] command(int index) {
        byte[] r = ReaderShadow.sent().get(index);
        // The length is little-endian: 05 00 means 5 command bytes.
        int len = (r[3] & 0xff) | (r[4] & 0xff) << 8;
        return Arrays.copyOfRange(r, 5, 5 + len);
    }

    /** Checks that sent report {@code index} is a whole frame for {@code cmd}, with its xor. */
    static void assertFrame(int index, int... cmd) {
        byte[] r = ReaderShadow.sent().get(index);
        assertArrayEquals(bytes(cmd), command(index));
        byte x = 0;
        // The xor runs from the 08 after the leading 02 through the last command byte, and sits
        // right after it.
        for (int i = 1; i < 5 + cmd.length; i++) {
            x ^= r[i];
        }
        assertTrue("xor", r[5 + cmd.length] == x);
    }

    static List<byte[]> sent() {
        return ReaderShadow.sent();
    }
}
