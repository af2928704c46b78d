/*
 * Checks SLE4442, SLE4428 and AT88SC102 memory card commands by comparing the frames sent and the
 * mapped results. Addresses and lengths go out as two little-endian bytes each. Long frames are
 * split into reports, with the first report id 0x82 when more follow. Status handling differs by
 * call: some pass the status through, a 4428 read maps it to -20, and the 102 change and count
 * calls map it to -15. The clear and count helpers read a byte and derive their result from it, as
 * traced in the assertions.
 */
package com.zalratec.usbdevice;

import static com.zalratec.usbdevice.stub.ReaderShadow.replyLong;
import static com.zalratec.usbdevice.stub.ReaderShadow.replyShort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 10 and 11: SLE4442/4428 and AT88SC102 memory cards. */
public class MemoryCardTest extends ReaderTestBase {
    @Test
    public void sle4442And4428() {
        byte[] atr = new byte[8];
        replyShort(0, bytes(0xA2, 0x13, 0x10, 0x91));
        // Power-on for the 4442 returns 0, not the ATR length as the 102 does below.
        assertEquals(0, lib.ICC_Reader_4442_PowerOn(atr));
        assertFrame(0, 0x50);
        assertEquals((byte) 0xA2, atr[0]);
        replyShort(0, bytes(0x92, 0x23));
        assertEquals(0, lib.ICC_Reader_4428_PowerOn(atr));
        assertFrame(1, 0x60);
        assertEquals((byte) 0x92, atr[0]);
        replyShort(0);
        assertEquals(0, lib.ICC_Reader_4428_PowerOff());
        assertFrame(2, 0x61);

        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 1);
        }
        byte[] out = new byte[64];
        replyLong(0, data);
        assertEquals(0, lib.ICC_Reader_4428_Read(0x120, 40, out));
        // Address 0x120 goes out as 20 01 and length 40 as 28 00.
        assertFrame(3, 0x62, 0x20, 0x01, 40, 0);
        assertArrayEquals(data, Arrays.copyOf(out, 40));

        sent().clear();
        // With no data, only a zero status is queued.
        replyLong(0);
        assertEquals(0, lib.ICC_Reader_4428_Write(0x120, 40, data));
        assertEquals(2, sent().size());
        // The first report is 0x82, 0x08, 0, 45 and 0, where 45 is 5 command bytes plus 40 data
        // bytes, then the 0x63 frame. It has room for data bytes 0 to 21, and the second report
        // carries 22 to 39 after its id byte.
        assertArrayEquals(bytes(0x82, 0x08, 0, 45, 0, 0x63, 0x20, 0x01, 40, 0),
                Arrays.copyOf(sent().get(0), 10));
        assertArrayEquals(Arrays.copyOfRange(data, 22, 40), Arrays.copyOfRange(sent().get(1), 1, 19));

        replyShort(0);
        assertEquals(0, lib.ICC_Reader_4428_Verify(bytes(0x12, 0x34)));
        // This is frame 2 because the log was cleared before the two write reports.
        assertFrame(2, 0x64, 0x12, 0x34);
        replyShort(0);
        assertEquals(0, lib.ICC_Reader_4428_Change(bytes(0x56, 0x78)));
        assertFrame(3, 0x65, 0x56, 0x78);
        replyShort(0, bytes(7));
        // The result is the count byte itself, 7.
        assertEquals(7, lib.ICC_Reader_4428_ReadCount());
        assertFrame(4, 0x68);
        replyShort(1);
        assertEquals(1, lib.ICC_Reader_4428_Verify(bytes(0, 0)));
        replyShort(2);
        // Verify passes status 1 through, while a read maps status 2 to -20.
        assertEquals(-20, lib.ICC_Reader_4428_Read(0, 1, out));
    }

    @Test
    public void at88sc102Commands() {
        byte[] atr = new byte[8];
        replyShort(0, bytes(0x11, 0x22));
        // The result is the ATR length, 2.
        assertEquals(2, lib.ICC_Reader_102_PowerOn(atr));
        assertFrame(0, 0xc0);
        replyShort(0);
        assertEquals(0, lib.ICC_Reader_102_PowerOff());
        assertFrame(1, 0xc1);
        byte[] out = new byte[8];
        replyLong(0, bytes(0xAB, 0xCD));
        assertEquals(0, lib.ICC_Reader_102_Read(0x16, 2, out));
        // Address 0x16 and length 2 each go out as two little-endian bytes.
        assertFrame(2, 0xc2, 0x16, 0, 2, 0);
        assertEquals((byte) 0xCD, out[1]);
        replyLong(0);
        assertEquals(0, lib.ICC_Reader_102_Write(0x16, 2, bytes(1, 2)));
        assertFrame(3, 0xc4, 0x16, 0, 2, 0, 1, 2);
        replyLong(0);
        assertEquals(0, lib.ICC_Reader_102_BrushCard(0x30, 4));
        assertFrame(4, 0xc3, 0x30, 0, 4, 0);
        replyShort(0);
        assertEquals(0, lib.ICC_Reader_102_Verify(bytes(0xF0, 0xF1)));
        assertFrame(5, 0xc5, 0xF0, 0xF1);
        replyShort(0);
        // VerifyBrush puts the zone, 2, before the key bytes, and plain Verify sends only the key.
        assertEquals(0, lib.ICC_Reader_102_VerifyBrush(2, bytes(0xF0, 0xF1)));
        assertFrame(6, 0xc5, 2, 0xF0, 0xF1);
        replyShort(0);
        assertEquals(0, lib.ICC_Reader_102_Imitate(1));
        assertFrame(7, 0xc7, 1);
        replyShort(0);
        assertEquals(0, lib.ICC_Reader_102_Personal());
        assertFrame(8, 0xc8);

        sent().clear();
        replyLong(0);
        assertEquals(0, lib.ICC_Reader_102_Change(bytes(0x44, 0x55)));
        // Change writes its two bytes at fixed address 0x0a.
        assertFrame(0, 0xc4, 0x0a, 0, 2, 0, 0x44, 0x55);
        replyLong(0);
        assertEquals(0, lib.ICC_Reader_102_ChangeBrushKey(1, 6, bytes(1, 2, 3, 4, 5, 6)));
        // Zone 1 writes at 0x56, and zone 2 below writes at 0x9c.
        assertFrame(1, 0xc4, 0x56, 0, 6, 0, 1, 2, 3, 4, 5, 6);
        replyLong(0);
        assertEquals(0, lib.ICC_Reader_102_ChangeBrushKey(2, 4, bytes(7, 8, 9, 10)));
        assertFrame(2, 0xc4, 0x9c, 0, 4, 0, 7, 8, 9, 10);
        replyShort(1);
        // A status of 1 gives -15.
        assertEquals(-15, lib.ICC_Reader_102_Change(bytes(0x44, 0x55)));
    }

    @Test
    public void at88sc102ClearAndCountRules() {
        replyLong(0, bytes(0xA5));
        replyLong(0);
        // The library reads one byte at 0x16 and writes it back as 0xA0, so A5 loses its low
        // nibble.
        assertEquals(0, lib.ICC_Reader_102_ClearRead(1));
        assertFrame(0, 0xc2, 0x16, 0, 1, 0);
        assertFrame(1, 0xc4, 0x16, 0, 1, 0, 0xA0);
        replyLong(0, bytes(0xA5));
        replyLong(0);
        // For zone 2 the byte at 0x5c is written back as 0x05, so A5 loses its high nibble.
        assertEquals(0, lib.ICC_Reader_102_ClearWrite(2));
        assertFrame(2, 0xc2, 0x5c, 0, 1, 0);
        assertFrame(3, 0xc4, 0x5c, 0, 1, 0, 0x05);

        // The count is taken from the first reply byte: ff gives 4, 7f gives 3, 3f gives 2, 1f
        // gives 1, 0f gives 0, and 55 also gives 0.
        int[][] counts = {{0xff, 4}, {0x7f, 3}, {0x3f, 2}, {0x1f, 1}, {0x0f, 0}, {0x55, 0}};
        for (int[] c : counts) {
            replyLong(0, bytes(c[0], 0));
            assertEquals(c[1], lib.ICC_Reader_102_PassCount());
        }
        replyShort(1);
        assertEquals(-15, lib.ICC_Reader_102_PassCount());

        byte[] brush = new byte[16];
        Arrays.fill(brush, (byte) 2);
        brush[15] = -1;
        replyLong(0, brush);
        // Fifteen bytes of 2 followed by a last 0xFF give 29.
        assertEquals(29, lib.ICC_Reader_102_BrushPassCount());
    }
}
