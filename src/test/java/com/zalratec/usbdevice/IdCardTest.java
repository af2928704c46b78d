/*
 * Checks ID card reads by queuing request, select and one long block reply, then reading back the
 * fields, card type, fingerprint, raw WLT and the decoded photo. Byte 248 of the 256-byte text
 * block picks the layout: zero for a resident card, 'I' for a foreign card and 'J' for a permit.
 * Field getters strip inner spaces as well as padding. Status failures map to -2 or -4, and reads
 * on a closed reader give -12. The photo checks rebuild the expected pixels from the WLT bytes
 * with the same index arithmetic the decoder output follows.
 */
package com.zalratec.usbdevice;

import static com.zalratec.usbdevice.stub.ReaderShadow.replyLong;
import static com.zalratec.usbdevice.stub.ReaderShadow.replyRaw;
import static com.zalratec.usbdevice.stub.ReaderShadow.replyShort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** Jobs 15 to 18: ID card text, fingerprint, steps and UID, photo. */
public class IdCardTest extends ReaderTestBase {
    private static final String PKG = "com.example.reader";

    /** 256 bytes of card text: each field in UTF-16LE at its offset, padded with spaces. */
    private static byte[] text(Object... offsetsAndFields) {
        // Offsets count bytes in the 256-byte block, so offset 30 is the sixteenth UTF-16
        // character. Bytes that no field covers stay zero.
        byte[] t = new byte[256];
        for (int i = 0; i < offsetsAndFields.length; i += 2) {
            byte[] f = ((String) offsetsAndFields[i + 1]).getBytes(StandardCharsets.UTF_16LE);
            System.arraycopy(f, 0, t, (Integer) offsetsAndFields[i], f.length);
        }
        return t;
    }

    private static byte[] wlt() {
        byte[] w = new byte[1024];
        for (int i = 0; i < w.length; i++) {
            // i / 256 adds one for each 256-byte step, so unlike i * 7 alone the 1024 bytes do not
            // repeat every 256. A block taken from a wrong offset would then fail the comparison.
            w[i] = (byte) (i * 7 + i / 256);
        }
        return w;
    }

    /** Queues the answers to request, select and one block of the given parts. */
    private static void card(byte[]... parts) {
        // Request and select each take a zero status, and the joined parts then come back as one
        // long reply to the read.
        replyShort(0);
        replyShort(0);
        replyLong(0, join(parts));
    }

    @Test
    public void readsResidentCardFields() {
        // Name is at 0, sex code at 30, nation code at 32, birth at 36, address at 52, number at
        // 122, issuing office at 158, and validity dates at 188 and 204. Inner spaces are removed
        // on read.
        card(text(0, "张 三" + "            ", 30, "1", 32, "01", 36, "19900101",
                52, "北京市 东城区 某街1号", 122, "11010119900101123X", 158, "北京市公安局 东城分局",
                188, "20200101", 204, "20300101"), wlt());
        assertEquals(0, lib.PICC_ReadIDCardMsg(PKG));
        assertFrame(0, 0xB0);
        assertFrame(1, 0xB1);
        assertFrame(2, 0xB4);
        // Type 0 applies because byte 248 is left zero.
        assertEquals(0, lib.GetCardType());
        assertEquals("张三", lib.getName().trim());
        assertEquals("男", lib.getSex());
        assertEquals("汉", lib.getNation());
        assertEquals("19900101", lib.getBirth());
        assertEquals("北京市东城区某街1号", lib.getAddress().trim());
        assertEquals("11010119900101123X", lib.getIDNo());
        assertEquals("北京市公安局东城分局", lib.getDepartment().trim());
        assertEquals("20200101", lib.getEffectDate());
        assertEquals("20300101", lib.getExpireDate());
    }

    @Test
    public void readsForeignAndPermitCardFields() {
        // 'I' at byte 248 selects the foreign layout. Sex code '2' at 120 reads as female, and the
        // Chinese name moves to 158.
        card(text(0, "ZHANG SAN", 120, "2", 122, "ABC123456789012", 152, "USA",
                158, "张 三", 220, "19850505", 248, "I"), wlt());
        assertEquals(0, lib.PICC_ReadIDCardMsg(PKG));
        assertEquals(1, lib.GetCardType());
        assertEquals("张三", lib.getName().trim());
        assertEquals("ZHANGSAN", lib.getEnName().trim());
        assertEquals("USA", lib.getNationalityCode());
        assertEquals("女", lib.getSex());
        assertEquals("19850505", lib.getBirth());
        assertEquals("ABC123456789012", lib.getIDNo());

        // 'J' selects type 2, which reads the field at 220 and the one at 238.
        card(text(0, "李四", 220, "H12345678", 238, "01", 248, "J"), wlt());
        assertEquals(0, lib.PICC_ReadIDCardMsg(PKG));
        assertEquals(2, lib.GetCardType());
        assertEquals("H12345678", lib.getTXZHM());
        assertEquals("01", lib.getTXZQFCS());
    }

    @Test
    public void cardReadErrors() {
        replyShort(1);
        // A request status of 1 gives -2, and a select status of 1 gives -4.
        assertEquals(-2, lib.PICC_ReadIDCardMsg(PKG));
        replyShort(0);
        replyShort(1);
        assertEquals(-4, lib.PICC_ReadIDCardMsg(PKG));
        card(new byte[100]);
        // A 100-byte block, shorter than the 1280 bytes of text and WLT, gives -4.
        assertEquals(-4, lib.PICC_ReadIDCardMsg(PKG));
        card(new byte[2000]);
        // 2000 bytes are short of the 2300 that the fingerprint read gets below, so it also gives
        // -4.
        assertEquals(-4, lib.PICC_ReadIDCardMsgFP(PKG));
        lib.closeDevice();
        // Once the reader is closed, both reads return -12 at once.
        assertEquals(-12, lib.PICC_ReadIDCardMsg(PKG));
        assertEquals(-12, lib.PICC_ReadIDCardMsgFP(PKG));
    }

    @Test
    public void readsFingerprintBlock() {
        byte[] finger = new byte[1018];
        Arrays.fill(finger, (byte) 0x43);
        // Two bytes 00 01 come first, then 256 bytes of text, 1024 of WLT and 1018 of fingerprint,
        // 2300 in all.
        card(bytes(0, 1), text(0, "王五"), wlt(), finger);
        assertEquals(0, lib.PICC_ReadIDCardMsgFP(PKG));
        assertFrame(2, 0xB5);
        assertEquals(1, lib.IsFingerExist());
        assertEquals("王五", lib.getName().trim());
        assertArrayEquals(finger, Arrays.copyOf(lib.getFingerPrint(), 1018));
        assertArrayEquals(wlt(), lib.getWlt());
    }

    @Test
    public void idCardSteps() {
        replyShort(0);
        assertEquals(0, lib.PICC_Reader_ID_Request());
        replyShort(1);
        // Both step calls map status 1 to -2.
        assertEquals(-2, lib.PICC_Reader_ID_Request());
        replyShort(0);
        assertEquals(0, lib.PICC_Reader_ID_Select());
        replyShort(1);
        assertEquals(-2, lib.PICC_Reader_ID_Select());

        byte[] uid = new byte[8];
        replyLong(0, bytes(1, 2, 3, 4, 5, 6, 7, 8));
        assertEquals(0, lib.PICC_Reader_ID_ReadUID(uid));
        // This is frame 4 because four frames preceded it.
        assertFrame(4, 0x12);
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8), uid);
        replyShort(0x31);
        // The UID read passes status 0x31 through, and a bad header gives -100.
        assertEquals(0x31, lib.PICC_Reader_ID_ReadUID(uid));
        replyRaw(0x03, 0x02);
        assertEquals(-100, lib.PICC_Reader_ID_ReadUID(uid));
    }

    /** The decoder stand-in gives photo byte i as WLT byte i % 1024, bottom row first. */
    private static void assertPhoto(byte[] w, Bitmap bm) {
        assertEquals(102, bm.getWidth());
        assertEquals(126, bm.getHeight());
        int[][] points = {{0, 0}, {101, 125}, {50, 60}, {7, 120}};
        for (int[] p : points) {
            // Rows are stored bottom first, each 102 pixels of three bytes. Point (0, 0) therefore
            // starts at byte 125 * 306 = 38250, and the first byte becomes red.
            int k = ((125 - p[1]) * 102 + p[0]) * 3;
            int rgb = (w[k % 1024] & 0xff) << 16 | (w[(k + 1) % 1024] & 0xff) << 8
                    | (w[(k + 2) % 1024] & 0xff);
            // Alpha is always 0xFF.
            assertEquals(0xFF000000 | rgb, bm.getPixel(p[0], p[1]));
        }
    }

    @Test
    public void decodesThePhoto() {
        byte[] w = wlt();
        card(text(0, "张三"), w);
        assertEquals(0, lib.PICC_ReadIDCardMsg(PKG));
        assertArrayEquals(w, lib.getWlt());

        byte[] bmp = lib.getBmpfileData(PKG);
        for (int i = 0; i < 38556; i += 97) {
            // The data is 126 rows of 306 bytes, 38556 in all. Source reduces to (125 - row) * 306
            // + column, so i = 0 reads byte 38250. The loop checks every 97th byte.
            int source = 38555 - (i / 306 * 306) - (305 - i % 306);
            assertEquals(w[source % 1024], bmp[i]);
        }
        assertPhoto(w, lib.getBmpfile());

        byte[] other = new byte[1024];
        other[5] = 9;
        other[1000] = (byte) 200;
        // A WLT that is zero except for two bytes still decodes.
        assertPhoto(other, lib.decodeBmp(other));
        assertNull(lib.decodeBmp(null));
        // Both null and an all-zero array give null.
        assertNull(lib.decodeBmp(new byte[1024]));
    }
}
