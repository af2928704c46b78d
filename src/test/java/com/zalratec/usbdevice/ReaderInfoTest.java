/*
 * Tests DeviceLib against the shadowed reader by queuing replies before each call, then checking
 * the return code, the output buffer and the frames sent. Replies are used in queue order, so each
 * one must be queued before the call that reads it. Sent frames build up across calls unless
 * sent() is cleared, which is why frame indices depend on earlier calls in the same test.
 */
package com.zalratec.usbdevice;

import static com.zalratec.usbdevice.stub.ReaderShadow.replyLong;
import static com.zalratec.usbdevice.stub.ReaderShadow.replyRaw;
import static com.zalratec.usbdevice.stub.ReaderShadow.replyShort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 4, 5 and 21: reader info, beep, sound and PIN pad, and the helpers. */
public class ReaderInfoTest extends ReaderTestBase {
    /** 26 raw SAM bytes whose fields read 05.01-7-0000001234-0000000042. */
    private static final byte[] SAM = bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 0,
            7, 0, 0, 0, 0xD2, 0x04, 0, 0, 42, 0, 0, 0);
    /**
     * Read little-endian, bytes 0xD2 0x04 give 0x04D2 = 1234, shown as ten digits.
     */
    private static final String SAM_TEXT = "05.01-7-0000001234-0000000042";

    /**
     * Fills count consecutive values from from, e.g. range(1, 3) gives 01 02 03.
     */
    private static byte[] range(int from, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    @Test
    public void readsSerialNumberVersionAndSamId() {
        byte[] sn = new byte[32];
        replyShort(0, "SN123".getBytes());
        assertEquals(5, lib.ICC_Reader_GetDeviceSN(sn));
        assertEquals("SN123", new String(sn, 0, 5));
        // Frame 0 is checked right after the first call, before later calls add frames.
        assertFrame(0, 0x14);
        replyShort(1);
        assertEquals(-20, lib.ICC_Reader_GetDeviceSN(sn));
        // A report not starting 02 02 is not a valid answer and gives -1 here.
        replyRaw(0x03, 0x02);
        assertEquals(-1, lib.ICC_Reader_GetDeviceSN(sn));

        byte[] ver = new byte[100];
        replyLong(0, range(1, 10));
        assertEquals(10, lib.ICC_Reader_GetDeviceVersion(ver));
        assertArrayEquals(range(1, 10), Arrays.copyOf(ver, 10));
        // 63 bytes take three reports from replyLong (27, 31 and 5 bytes), so this checks that the
        // parts are joined.
        replyLong(0, range(1, 63));
        assertEquals(63, lib.ICC_Reader_GetDeviceVersion(ver));
        assertArrayEquals(range(1, 63), Arrays.copyOf(ver, 63));

        byte[] sam = new byte[64];
        replyShort(0, SAM);
        assertEquals(0, lib.ICC_Reader_GetSAMID(sam));
        assertEquals(SAM_TEXT, new String(sam, 0, SAM_TEXT.length()));
        // The SAM request is the latest frame, so its index comes from the list size.
        assertFrame(sent().size() - 1, 0xba);
    }

    @Test
    public void beepsSoundsAndReadsThePinPad() {
        assertEquals(0, lib.ICC_PosBeep((byte) 3));
        assertFrame(0, 0xb2, 3, 0, 0);
        replyShort(0);
        assertEquals(0, lib.ICC_DispSound((byte) 4, (byte) 9));
        assertFrame(1, 0x6b, 4, 9);

        // The mode byte expected in the 0x6b frame for input types 1 to 4, e.g. type 2 sends 0x0B.
        int[] modes = {0x04, 0x0B, 0x0D, 0x0C};
        byte[] rlen = new byte[1];
        byte[] digits = new byte[16];
        for (int inType = 1; inType <= 4; inType++) {
            // Clearing keeps indices 0 and 1 on this loop's 0x6b and 0x6c frames.
            sent().clear();
            // One short ack for the 0x6b frame, then the long reply carrying the digits.
            replyShort(0);
            replyLong(0, "123456".getBytes());
            assertEquals(0, lib.ICC_Reader_GetInputPass((byte) 5, (byte) inType, (byte) 20, rlen, digits));
            assertFrame(0, 0x6b, modes[inType - 1], 20);
            assertFrame(1, 0x6c, 5, 20, 0);
            assertEquals(6, rlen[0]);
            assertEquals("123456", new String(digits, 0, 6));
        }

        // The wait time bounds the wait, so key type 0 still reads past a busy report.
        replyShort(0);
        replyShort(0x16);
        replyLong(0, "42".getBytes());
        assertEquals(0, lib.ICC_Reader_GetInputPass((byte) 0, (byte) 1, (byte) 20, rlen, digits));
        assertEquals("42", new String(digits, 0, rlen[0]));

        sent().clear();
        // Type 5 is outside 1 to 4 and fails with -8 before any frame is sent.
        assertEquals(-8, lib.ICC_Reader_GetInputPass((byte) 5, (byte) 5, (byte) 20, rlen, digits));
        assertEquals(0, sent().size());
        // A failing status on the first ack gives -9, and on the later reply -5.
        replyShort(1);
        assertEquals(-9, lib.ICC_Reader_GetInputPass((byte) 5, (byte) 1, (byte) 20, rlen, digits));
        replyShort(0);
        replyShort(1);
        assertEquals(-5, lib.ICC_Reader_GetInputPass((byte) 5, (byte) 1, (byte) 20, rlen, digits));
    }

    @Test
    public void helpersConvertHexColoursAndCardInfo() {
        assertArrayEquals(bytes(0x0A, 0x1B, 0xFF), lib.HexString2Bytes("0A1bFF"));
        assertEquals("0A1BFF", lib.arrayByteToString(bytes(0x0A, 0x1B, 0xFF, 0x77), 3));

        // Each three bytes become one opaque colour 0xFFRRGGBB; a leftover byte yields 0xFF000000.
        int[] whole = lib.convertByteToColor(bytes(0x12, 0x34, 0x56, 0xFF, 0x80, 0x00));
        assertArrayEquals(new int[] {0xFF123456, 0xFFFF8000}, whole);
        int[] partial = lib.convertByteToColor(bytes(0x12, 0x34, 0x56, 0x99));
        assertArrayEquals(new int[] {0xFF123456, 0xFF000000}, partial);
        assertNull(lib.convertByteToColor(new byte[0]));

        assertEquals(SAM_TEXT, new String(ByteCodec.parseCardInfo(SAM)));
    }
}
