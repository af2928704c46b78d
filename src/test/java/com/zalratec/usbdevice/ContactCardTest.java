/*
 * Checks contact CPU card power-on, APDU exchange and power-off, and how the slot, TA1, report
 * splitting, busy replies and status codes shape the frames and results. Slot 1 is sent as 0x0c
 * and slot 2 as 0x11. Status codes are mapped differently for each call: -4 on power-on, -20 on an
 * APDU, and passed through unchanged on power-off.
 */
package com.zalratec.usbdevice;

import static com.zalratec.usbdevice.stub.ReaderShadow.replyLong;
import static com.zalratec.usbdevice.stub.ReaderShadow.replyRaw;
import static com.zalratec.usbdevice.stub.ReaderShadow.replyShort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 6: the contact CPU card. */
public class ContactCardTest extends ReaderTestBase {
    @Test
    public void powersOnWithAndWithoutTa1() {
        byte[] atr = new byte[32];
        replyShort(0, bytes(0x3B, 0x02, 0x14, 0x50));
        // The result is the ATR length, 4. The ATR 3B 02 14 50 has no TA1, so only the power-on
        // frame goes out.
        assertEquals(4, lib.ICC_Reader_pre_PowerOn((byte) 1, atr));
        assertArrayEquals(bytes(0x3B, 0x02, 0x14, 0x50), Arrays.copyOf(atr, 4));
        assertFrame(0, 0x74, 0x0c, 0x13);
        assertEquals(1, sent().size());

        // TA1 present: the reader is asked for the PPS exchange FF 10 TA1 xor, then told the protocol.
        replyShort(0, bytes(0x3B, 0x12, 0x96, 0x41, 0x42));
        // The PPS reply echoes FF 10 96 with check byte 0x79, which is FF ^ 10 ^ 96.
        replyLong(0, bytes(0xFF, 0x10, 0x96, 0x79));
        assertEquals(5, lib.ICC_Reader_pre_PowerOn((byte) 2, atr));
        assertFrame(1, 0x74, 0x11, 0x13);
        assertFrame(2, 0x72, 0x11, 0, 0xFF, 0x10, 0x96, 0x79);
        assertFrame(3, 0x7a, 0x11, 0, 0x96);

        // A non-zero power-on status becomes -4.
        replyShort(3);
        assertEquals(-4, lib.ICC_Reader_pre_PowerOn((byte) 1, atr));
    }

    @Test
    public void exchangesApdusAndPowersOff() {
        byte[] apdu = new byte[40];
        for (int i = 0; i < apdu.length; i++) {
            apdu[i] = (byte) (0x40 + i);
        }
        byte[] answer = new byte[40];
        answer[0] = 0x6F;
        answer[38] = (byte) 0x90;
        byte[] out = new byte[64];
        // Status 0x16 is a busy reply. The library reads again and uses the next reply as the
        // answer.
        replyShort(0x16);
        replyLong(0, answer);
        // The result is the answer length, 40, and the busy reply adds no frame.
        assertEquals(40, lib.ICC_Reader_Application((byte) 1, apdu.length, apdu, out));
        assertArrayEquals(answer, Arrays.copyOf(out, 40));
        // The 50-byte frame goes out as a 0x82 report, then a last 0x02 report.
        assertEquals(2, sent().size());
        assertEquals((byte) 0x82, sent().get(0)[0]);
        assertEquals(0x02, sent().get(1)[0]);
        byte[] sentApdu = new byte[40];
        // The first report has room for 24 APDU bytes from offset 8. The remaining 16 follow the
        // second report's id byte.
        System.arraycopy(sent().get(0), 8, sentApdu, 0, 24);
        System.arraycopy(sent().get(1), 1, sentApdu, 24, 16);
        assertArrayEquals(apdu, sentApdu);

        replyLong(0, bytes(0x90, 0x00));
        // This is frame 2 because the long APDU used two reports.
        assertEquals(2, lib.ICC_Reader_Application((byte) 1, 5, bytes(0, 0x84, 0, 0, 8), out));
        assertFrame(2, 0x72, 0x0c, 0, 0, 0x84, 0, 0, 8);
        assertEquals((byte) 0x90, out[0]);
        replyShort(2);
        // Status 2 on an APDU becomes -20.
        assertEquals(-20, lib.ICC_Reader_Application((byte) 1, 5, bytes(0, 0x84, 0, 0, 8), out));

        replyShort(0);
        assertEquals(0, lib.ICC_Reader_PowerOff((byte) 1));
        assertFrame(4, 0x73, 0x0c);
        replyShort(3);
        // Power-off returns status 3 unchanged.
        assertEquals(3, lib.ICC_Reader_PowerOff((byte) 1));
        replyRaw(0x02, 0x05);
        // A reply with a wrong header gives -1.
        assertEquals(-1, lib.ICC_Reader_PowerOff((byte) 1));

        // A reader still busy after 10 s gives -15.
        for (int i = 0; i < 51; i++) {
            // Fifty-one busy replies are more than the library waits through, so the call ends
            // with -15.
            replyShort(0x16);
        }
        assertEquals(-15, lib.ICC_Reader_Application((byte) 1, 5, bytes(0, 0x84, 0, 0, 8), out));
    }
}
