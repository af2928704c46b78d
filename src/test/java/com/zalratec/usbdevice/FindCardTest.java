/*
 * Checks card search, magnetic tracks, QR code reads and Rcard. ICC_FindAllCard returns the card
 * type byte from the reply and calls the matching callback method, which the calls log records in
 * order. The tracks come from the same find reply that reports a magnetic card. QR answers arrive
 * in frames with their own header and a more flag, and the parts are joined before the text is
 * copied out. A busy reader during a search makes the library send two further frames and then
 * report -100 with NoCard.
 */
package com.zalratec.usbdevice;

import static com.zalratec.usbdevice.stub.ReaderShadow.replyLong;
import static com.zalratec.usbdevice.stub.ReaderShadow.replyRaw;
import static com.zalratec.usbdevice.stub.ReaderShadow.replyShort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 12 to 14: find card and magnetic stripe, QR code, Rcard. */
public class FindCardTest extends ReaderTestBase {
    /**
     * Each callback method appends one word, so the log shows both which callbacks fired and their
     * order.
     */
    private final StringBuilder calls = new StringBuilder();
    private final DeviceFindCardCallBack callback = new DeviceFindCardCallBack() {
        public void ID_Card() { calls.append("ID "); }
        public void PICC_Card() { calls.append("PICC "); }
        public void ICC_Card() { calls.append("ICC "); }
        public void MAG_Card() { calls.append("MAG "); }
        public void QRCode() { calls.append("QR "); }
        public void NoCard() { calls.append("None "); }
    };

    @Test
    public void findsEachCardTypeAndReadsTheTracks() {
        // A null callback returns 0 and sends nothing.
        assertEquals(0, lib.ICC_FindAllCard((byte) 1, null));
        assertEquals(0, sent().size());
        // According to the log below, these types map to ICC 0x02, PICC 0x04, QR 0x10, ID 0x20 and
        // no card 0x01.
        int[] types = {0x02, 0x04, 0x10, 0x20, 0x01};
        for (int type : types) {
            replyLong(0, bytes(type));
            assertEquals(type, lib.ICC_FindAllCard((byte) 1, callback));
        }
        assertEquals("ICC PICC QR ID None ", calls.toString());
        assertFrame(0, 0xa8, 0, 0xFF);

        // Type 0x08 is followed, for each track, by its number, length and bytes: track 1 is
        // "123", track 2 is "45" and track 3 is "6".
        replyLong(0, bytes(0x08, 1, 3, '1', '2', '3', 2, 2, '4', '5', 3, 1, '6'));
        assertEquals(0x08, lib.ICC_FindAllCard((byte) 1, callback));
        assertEquals("ICC PICC QR ID None MAG ", calls.toString());
        byte[] track = new byte[300];
        // Each call returns the track's length. Track 4 does not exist and gives -1.
        assertEquals(3, lib.ICC_ReadMagCard(1, track));
        assertEquals("123", new String(track, 0, 3));
        assertEquals(2, lib.ICC_ReadMagCard(2, track));
        assertEquals("45", new String(track, 0, 2));
        assertEquals(1, lib.ICC_ReadMagCard(3, track));
        assertEquals('6', track[0]);
        assertEquals(-1, lib.ICC_ReadMagCard(4, track));

        replyLong(0, bytes(0x04));
        assertEquals(0x04, lib.ICC_FindAllCardEx((byte) 3));
        // The Ex form sends 0xa8, 5 and then its argument, 3.
        assertFrame(sent().size() - 1, 0xa8, 5, 3);
    }

    @Test
    public void busyReaderPastTheTimeoutResetsTheHead() {
        // Seven busy replies run past the search timeout. The library then sends 0xb3 02 and 0xa8
        // 01 FF, which take the two zero replies, and still returns -100.
        for (int i = 0; i < 7; i++) {
            replyShort(0x16);
        }
        replyShort(0);
        replyShort(0);
        assertEquals(-100, lib.ICC_FindAllCard((byte) 1, callback));
        assertEquals("None ", calls.toString());
        assertFrame(1, 0xb3, 0x02);
        assertFrame(2, 0xa8, 0x01, 0xFF);
    }

    @Test
    public void readsQrCodeFromOneAndSeveralFrames() {
        byte[] code = new byte[160];
        // After the 94 49 header come status 0, more flag 0 and part length 6. The data is type
        // 0x04, text length 3, the text, and one trailing byte.
        replyRaw(0x94, 0x49, 0, 0, 6, 0x04, 3, 'a', 'b', 'c', 0);
        assertEquals(0, lib.ICC_Reader_QRCode(code));
        assertEquals("abc", new String(code, 0, 3));
        // The request is 94 49 FE 00 02 00 10, followed by the XOR of those bytes.
        assertArrayEquals(bytes(0x94, 0x49, 0xFE, 0, 2, 0, 0x10, 0x94 ^ 0x49 ^ 0xFE ^ 2 ^ 0x10),
                Arrays.copyOf(sent().get(0), 8));

        byte[] text = new byte[150];
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) ('A' + i % 26);
        }
        // The data is 0x04, the length, 150 text bytes and one zero byte, 153 in all. It goes out
        // as five 26-byte parts and one 23-byte part.
        byte[] data = new byte[text.length + 3];
        data[0] = 0x04;
        data[1] = (byte) text.length;
        System.arraycopy(text, 0, data, 2, text.length);
        for (int off = 0; off < data.length; off += 26) {
            int part = Math.min(26, data.length - off);
            int[] frame = new int[5 + part];
            frame[0] = 0x94;
            frame[1] = 0x49;
            // Every part except the last sets the more flag.
            frame[3] = off + part < data.length ? 1 : 0;
            frame[4] = part;
            for (int i = 0; i < part; i++) {
                frame[5 + i] = data[off + i];
            }
            replyRaw(frame);
        }
        replyRaw(0x94, 0x49);
        assertEquals(0, lib.ICC_Reader_QRCode(code));
        assertArrayEquals(text, Arrays.copyOf(code, 150));

        // A non-zero status byte gives -100.
        replyRaw(0x94, 0x49, 0x05);
        replyRaw(0x94, 0x49);
        assertEquals(-100, lib.ICC_Reader_QRCode(code));
        // A data type of 0x05 instead of 0x04 gives -101.
        replyRaw(0x94, 0x49, 0, 0, 2, 0x05, 1);
        assertEquals(-101, lib.ICC_Reader_QRCode(code));
    }

    @Test
    public void rcardReadsEachCommandType() {
        byte[] resp = new byte[64];
        int[] len = new int[1];
        // Types 1 to 5 each send 0x30, the type and then the first argument, 2. The whole reply,
        // including its first byte, goes to resp, and its length goes to len[0].
        for (int type = 1; type <= 5; type++) {
            replyLong(0, bytes(type, 0x11, 0x22));
            assertEquals(0, lib.Rcard(2, type, len, resp));
            assertFrame(type - 1, 0x30, type, 2);
            assertEquals(3, len[0]);
            assertArrayEquals(bytes(type, 0x11, 0x22), Arrays.copyOf(resp, 3));
        }
        // Type 6 gives -4 without sending, so the count stays at 5.
        assertEquals(-4, lib.Rcard(2, 6, len, resp));
        assertEquals(5, sent().size());
    }
}
