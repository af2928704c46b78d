/*
 * Checks bank card and social security card reads by queuing the reader's replies in the order the
 * library uses them, then comparing the parsed output and the frames sent. Each read starts with a
 * short power-on answer and continues with one long reply per APDU. command(n) returns the n-th
 * frame sent, so the assertions also fix the order of selects and record reads. In the bank card
 * case, a failing status word or a bad slot gives a negative result and leaves the caller's buffer
 * unchanged.
 */
package com.zalratec.usbdevice;

import static com.zalratec.usbdevice.stub.ReaderShadow.replyLong;
import static com.zalratec.usbdevice.stub.ReaderShadow.replyShort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 19 and 20: bank card number and social security card, through libreaderapi. */
public class BankCardTest extends ReaderTestBase {
    /**
     * The directory FCI below lists this identifier, and the library is expected to select exactly
     * these seven bytes in its second command.
     */
    private static final byte[] AID = bytes(0xA0, 0, 0, 0x03, 0x33, 0x01, 0x01);
    /** FCI of the payment directory: 6F [84 name] [A5 [BF0C [61 [4F AID]]]], 90 00. */
    private static final byte[] PSE = join(bytes(0x6F, 0x20, 0x84, 0x0E), "1PAY.SYS.DDF01".getBytes(),
            bytes(0xA5, 0x0E, 0xBF, 0x0C, 0x0B, 0x61, 0x09, 0x4F, 0x07), AID, bytes(0x90, 0x00));

    /** A contactless answer: 0x86, PCB, then the card's answer. */
    private static void piccAnswer(byte[] answer) {
        // The answer is queued as a long reply with status 0, so the FCI and record bytes used on
        // the contact path can be reused here once they are prefixed.
        replyLong(0, join(bytes(0x86, 0x02), answer));
    }

    /**
     * This requires a zero byte inside buf, so each use also checks that the library terminated
     * the number it wrote.
     */
    private static String text(byte[] buf) {
        int end = 0;
        while (buf[end] != 0) {
            end++;
        }
        return new String(buf, 0, end);
    }

    @Test
    public void readsBankCardNumbers() {
        byte[] buf = new byte[64];
        // On the contact path (slot 1), the power-on answer comes first, followed by answers to
        // select directory, select application and read record, in that order.
        replyShort(0, bytes(0x3B, 0x02, 0x14, 0x50));
        replyLong(0, PSE);
        replyLong(0, bytes(0x6F, 0x00, 0x90, 0x00));
        // Tag 5A holds the account number 62 22 12 34 56 78 90 1F. The trailing F nibble is
        // padding, so 15 digits come out.
        replyLong(0, bytes(0x70, 0x0A, 0x5A, 0x08, 0x62, 0x22, 0x12, 0x34, 0x56, 0x78, 0x90, 0x1F,
                0x90, 0x00));
        assertEquals(0, lib.ireadBankCardNo((byte) 1, buf));
        assertEquals("622212345678901", text(buf));
        // Offset 3 + 5 skips the three frame bytes 72 0c 00 and the five APDU header bytes 00 A4
        // 04 00 0E to reach the directory name.
        assertEquals("1PAY.SYS.DDF01", new String(command(1), 3 + 5, 14));
        assertArrayEquals(join(bytes(0x72, 0x0c, 0, 0, 0xA4, 0x04, 0, 7), AID, bytes(0)), command(2));
        // This is READ RECORD for record 1. P2 0x0C is SFI 1 shifted left by 3 with 4 in the low
        // bits.
        assertArrayEquals(bytes(0x72, 0x0c, 0, 0, 0xB2, 1, 0x0C, 0), command(3));

        // Clearing the log makes command(1) point at this second read's frames.
        sent().clear();
        replyShort(0, bytes(0x04, 0x00));
        piccAnswer(PSE);
        piccAnswer(bytes(0x6F, 0x00, 0x90, 0x00));
        // Tag 57 data runs up to the D separator, which gives 16 digits with no padding nibble.
        piccAnswer(bytes(0x70, 0x0C, 0x57, 0x0A, 0x62, 0x22, 0x88, 0x88, 0x77, 0x77, 0x66, 0x66,
                0xD2, 0x51, 0x90, 0x00));
        assertEquals(0, lib.ireadBankCardNo((byte) 2, buf));
        assertEquals("6222888877776666", text(buf));
        // On the contactless path the directory name starts with '2' instead of '1'.
        assertEquals('2', command(1)[3 + 5]);

        // The buffer is filled with a marker so the check below can see whether a failed read
        // wrote anything.
        Arrays.fill(buf, (byte) 0x55);
        replyShort(0, bytes(0x3B, 0x02, 0x14, 0x50));
        // Status 6A 82 answers the first select, so the read fails right after power-on.
        replyLong(0, bytes(0x6A, 0x82));
        assertTrue(lib.ireadBankCardNo((byte) 1, buf) < 0);
        // Slot 3 is rejected as well, and the marker comparison below shows it wrote nothing.
        assertTrue(lib.ireadBankCardNo((byte) 3, buf) < 0);
        byte[] untouched = new byte[64];
        Arrays.fill(untouched, (byte) 0x55);
        assertArrayEquals(untouched, buf);
    }

    @Test
    public void readsSocialSecurityCard() {
        // These are four GBK bytes for the holder's name. They are compared as raw bytes, so no
        // charset decoding is involved.
        byte[] gbkName = bytes(0xD5, 0xC5, 0xC8, 0xFD);
        byte[] buf = new byte[128];
        replyShort(0, bytes(0x3B, 0x02, 0x14, 0x50));
        replyLong(0, bytes(0x6F, 0x00, 0x90, 0x00));
        // Each record reply is tag, length, value and then 90 00. Tags 01, 07, 08 and 09 come back
        // from four record reads, in that order.
        replyLong(0, join(bytes(0x01, 16), "330100D156000005".getBytes(), bytes(0x90, 0)));
        replyLong(0, join(bytes(0x07, 9), "A12345678".getBytes(), bytes(0x90, 0)));
        replyLong(0, join(bytes(0x08, 18), "330102199001011234".getBytes(), bytes(0x90, 0)));
        replyLong(0, join(bytes(0x09, 4), gbkName, bytes(0x90, 0)));
        assertEquals(0, lib.iReadSiCard((byte) 1, buf));
        // The output is '|'-separated. It holds the first six characters of the tag 01 value, then
        // tag 08, tag 09, tag 07, and the whole tag 01 value, closed by '|' and a zero byte.
        byte[] expected = join("330100|330102199001011234|".getBytes(), gbkName,
                "|A12345678|330100D156000005|".getBytes(), bytes(0));
        assertArrayEquals(expected, Arrays.copyOf(buf, expected.length));
        // The first command selects by name with Lc 0x0F and a trailing Le of 0, and the name
        // bytes must match exactly.
        assertArrayEquals(bytes(0x72, 0x0c, 0, 0, 0xA4, 0x04, 0, 0x0F, 0x73, 0x78, 0x31, 0x2E,
                0x73, 0x68, 0x2E, 0xC9, 0xE7, 0xBB, 0xE1, 0xB1, 0xA3, 0xD5, 0xCF, 0), command(1));
        // Record 7 uses P2 0x2C, which is (5 << 3) | 4, so it reads SFI 5.
        assertArrayEquals(bytes(0x72, 0x0c, 0, 0, 0xB2, 0x07, 0x2C, 0), command(3));
        // Record 9 uses P2 0x34, which is (6 << 3) | 4, so it reads SFI 6.
        assertArrayEquals(bytes(0x72, 0x0c, 0, 0, 0xB2, 0x09, 0x34, 0), command(5));

        replyShort(0, bytes(0x3B, 0x02, 0x14, 0x50));
        replyLong(0, bytes(0x6F, 0x00, 0x90, 0x00));
        replyLong(0, join(bytes(0x01, 16), "330100D156000005".getBytes(), bytes(0x90, 0)));
        // When the second record read fails with 6A 83, the whole read returns a negative result.
        replyLong(0, bytes(0x6A, 0x83));
        assertTrue(lib.iReadSiCard((byte) 1, new byte[128]) < 0);
    }
}
