/*
 * Checks contactless commands: type A and B search and power-on, Mifare authentication, block read
 * and write, the framed contactless APDU, and ISO 15693 tag commands. Each call sends one frame
 * whose first byte names the command, and frame indices in the assertions count every frame sent
 * so far in the test. Most card statuses are passed through unchanged, while a malformed reply
 * header gives -100 or -1 depending on the command. APDU answers arrive after a two-byte header
 * that the library strips, and a waiting-time request from the card is echoed before the real
 * answer is read.
 */
package com.zalratec.usbdevice;

import static com.zalratec.usbdevice.stub.ReaderShadow.replyLong;
import static com.zalratec.usbdevice.stub.ReaderShadow.replyRaw;
import static com.zalratec.usbdevice.stub.ReaderShadow.replyShort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 7 to 9: contactless A/B and Mifare, the contactless APDU, ISO 15693. */
public class ContactlessTest extends ReaderTestBase {
    @Test
    public void typeACardIsFoundAndPoweredOn() {
        replyShort(0);
        assertEquals(0, lib.PICC_Reader_SetTypeA());
        // 0x41 is 'A'. The type B call below sends 0x42, 'B'.
        assertFrame(0, 0x87, 0x41);
        replyShort(0);
        assertEquals(0, lib.PICC_Reader_RFControl(1));
        assertFrame(1, 0x4E, 1);
        replyShort(0);
        assertEquals(0, lib.PICC_Reader_Request());
        assertFrame(2, 0x41);

        byte[] uid = new byte[8];
        replyShort(0, bytes(0xDE, 0xAD, 0xBE, 0xEF));
        assertEquals(0, lib.PICC_Reader_anticoll(uid));
        assertFrame(3, 0x42);
        assertArrayEquals(bytes(0xDE, 0xAD, 0xBE, 0xEF), Arrays.copyOf(uid, 4));

        replyShort(0);
        // Select with 0x41 sends command 0x43, while 0x42 sends 0x8A, so the argument picks the
        // select command.
        assertEquals(0, lib.PICC_Reader_Select((byte) 0x41));
        assertFrame(4, 0x43);
        replyShort(0);
        assertEquals(0, lib.PICC_Reader_Select((byte) 0x42));
        assertFrame(5, 0x8A);

        byte[] atq = new byte[16];
        replyShort(0, bytes(0x04, 0x00, 0x08));
        // The result is the reply length, 3, and the reply bytes are copied into atq.
        assertEquals(3, lib.PICC_Reader_PowerOnTypeA(atq));
        assertFrame(6, 0x85);
        assertArrayEquals(bytes(0x04, 0x00, 0x08), Arrays.copyOf(atq, 3));
    }

    @Test
    public void typeBAndMifareBlocks() {
        replyShort(0);
        assertEquals(0, lib.PICC_Reader_SetTypeB());
        assertFrame(0, 0x87, 0x42);
        byte[] atqb = new byte[16];
        replyShort(0, bytes(0x50, 0x11, 0x22));
        assertEquals(3, lib.PICC_Reader_PowerOnTypeB(atqb));
        assertFrame(1, 0x88);
        assertArrayEquals(bytes(0x50, 0x11, 0x22), Arrays.copyOf(atqb, 3));

        replyShort(0);
        // Key type 0x60, block 4 and the six key bytes go out in the frame as given.
        assertEquals(0, lib.PICC_Reader_Authentication_Pass((byte) 0x60, (byte) 4,
                bytes(1, 2, 3, 4, 5, 6)));
        assertFrame(2, 0x44, 0x60, 4, 1, 2, 3, 4, 5, 6);

        byte[] block = new byte[16];
        Arrays.fill(block, (byte) 0x5A);
        byte[] read = new byte[16];
        replyShort(0, block);
        assertEquals(0, lib.PICC_Reader_Read((byte) 4, read));
        assertFrame(3, 0x46, 4);
        assertArrayEquals(block, read);
        replyShort(0);
        assertEquals(0, lib.PICC_Reader_Write((byte) 4, block));
        // The write frame holds two header bytes followed by the 16 data bytes.
        assertArrayEquals(block, Arrays.copyOfRange(command(4), 2, 18));
    }

    @Test
    public void statusAndHeaderErrors() {
        // Status 3 comes back unchanged.
        replyShort(3);
        assertEquals(3, lib.PICC_Reader_Request());
        replyRaw(0x01, 0x02);
        // A reply header of 01 02 gives -100.
        assertEquals(-100, lib.PICC_Reader_Request());
        replyShort(2);
        assertEquals(2, lib.PICC_Reader_anticoll(new byte[8]));
        replyShort(1);
        // PowerOnTypeA maps status 1 to -20 instead of passing it through.
        assertEquals(-20, lib.PICC_Reader_PowerOnTypeA(new byte[8]));
        replyRaw(0x02, 0x03);
        // Type B power-on gives -1 for a bad header.
        assertEquals(-1, lib.PICC_Reader_PowerOnTypeB(new byte[8]));
        replyShort(4);
        assertEquals(4, lib.PICC_Reader_Read((byte) 1, new byte[16]));
        replyRaw(0x82, 0x02);
        // A header of 82 02 on a read gives -100, as does 02 01 on SetTypeB.
        assertEquals(-100, lib.PICC_Reader_Read((byte) 1, new byte[16]));
        replyRaw(0x02, 0x01);
        assertEquals(-100, lib.PICC_Reader_SetTypeB());
    }

    @Test
    public void apduAnswersFromOneAndSeveralReportsAndAfterWtx() {
        byte[] apdu = bytes(0x00, 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00);
        byte[] out = new byte[128];
        // The reply is 0x86, PCB 0x02, and then the card's answer. Only the answer is copied, so
        // the result is 4.
        replyLong(0, bytes(0x86, 0x02, 0x61, 0x10, 0x90, 0x00));
        assertEquals(4, lib.PICC_Reader_Application(apdu.length, apdu, out));
        // The frame is 0x86, two bytes, and then the seven APDU bytes.
        assertFrame(0, 0x86, 0, 0, 0x00, 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00);
        assertArrayEquals(bytes(0x61, 0x10, 0x90, 0x00), Arrays.copyOf(out, 4));

        byte[] longAnswer = new byte[58];
        longAnswer[0] = (byte) 0x86;
        longAnswer[1] = 0x03;
        for (int i = 2; i < 58; i++) {
            longAnswer[i] = (byte) i;
        }
        replyLong(0, longAnswer);
        // A 58-byte reply spans reports and leaves 56 data bytes after the two header bytes.
        assertEquals(56, lib.PICC_Reader_Application(apdu.length, apdu, out));
        assertArrayEquals(Arrays.copyOfRange(longAnswer, 2, 58), Arrays.copyOf(out, 56));

        // The card asks for more time (S-block PCB 0xF2): the request is echoed, then its answer read.
        sent().clear();
        // PCB 0xF2 with value 05 is the card's waiting-time request. Frame 1 echoes it, and the
        // next reply carries the answer.
        replyLong(0, bytes(0x86, 0xF2, 0x05));
        replyLong(0, bytes(0x86, 0x02, 0x6A, 0x82));
        assertEquals(2, lib.PICC_Reader_Application(apdu.length, apdu, out));
        assertEquals(2, sent().size());
        assertFrame(1, 0x86, 0, 0xF2, 0x05);
        assertArrayEquals(bytes(0x6A, 0x82), Arrays.copyOf(out, 2));

        // A 125-byte APDU: the frame's length byte is 128, and the frame goes out in five reports.
        byte[] bigApdu = new byte[125];
        for (int i = 0; i < bigApdu.length; i++) {
            bigApdu[i] = (byte) i;
        }
        sent().clear();
        replyLong(0, bytes(0x86, 0x02, 0x90, 0x00));
        assertEquals(2, lib.PICC_Reader_Application(bigApdu.length, bigApdu, out));
        // The frame is 7 header bytes plus 125 APDU bytes, 132 in all. At 31 payload bytes per
        // report, four reports hold only 124, so five are needed.
        assertEquals(5, sent().size());
        byte[] frame = new byte[0];
        for (byte[] report : sent()) {
            // The frame is rebuilt by dropping each report's first byte.
            frame = join(frame, Arrays.copyOfRange(report, 1, 32));
        }
        // The APDU sits at frame offset 7.
        assertArrayEquals(bigApdu, Arrays.copyOfRange(frame, 7, 132));

        // A reader still busy after 10 s gives -15.
        for (int i = 0; i < 51; i++) {
            // Fifty-one busy replies end the APDU with -15, as on the contact card.
            replyShort(0x16);
        }
        assertEquals(-15, lib.PICC_Reader_Application(apdu.length, apdu, out));
    }

    @Test
    public void iso15693Commands() {
        byte[] buf = new byte[32];
        replyShort(0, bytes(0xE0, 1, 2, 3, 4, 5, 6, 7));
        // The result is the reply length, 8.
        assertEquals(8, lib.PICC_Reader_Inventory(buf));
        assertFrame(0, 0x90);
        assertEquals((byte) 0xE0, buf[0]);
        replyShort(0, bytes(9, 8, 7, 6));
        assertEquals(4, lib.PICC_Reader_15693_Read((byte) 2, buf));
        assertFrame(1, 0x91, 2);
        assertArrayEquals(bytes(9, 8, 7, 6), Arrays.copyOf(buf, 4));
        replyShort(0);
        assertEquals(0, lib.PICC_Reader_15693_Write((byte) 2, bytes(1, 2, 3, 4)));
        assertFrame(2, 0x92, 2, 1, 2, 3, 4);

        replyShort(0);
        // Mode 0 sends the AFI value, 0x33.
        assertEquals(0, lib.PICC_Reader_AFI((byte) 0, (byte) 0x33));
        assertFrame(3, 0x93, 0, 0x33);
        replyShort(0);
        assertEquals(0, lib.PICC_Reader_AFI((byte) 1, (byte) 0x33));
        // Mode 1 sends only the mode, so the value argument is not sent. DSFID below follows the
        // same rule.
        assertFrame(4, 0x93, 1);
        replyShort(0);
        assertEquals(0, lib.PICC_Reader_DSFID((byte) 0, (byte) 0x44));
        assertFrame(5, 0x94, 0, 0x44);
        replyShort(0);
        assertEquals(0, lib.PICC_Reader_DSFID((byte) 1, (byte) 0x44));
        assertFrame(6, 0x94, 1);
        replyShort(0);
        assertEquals(0, lib.PICC_Reader_LockDataBlock((byte) 7));
        assertFrame(7, 0x95, 7);
        replyShort(0, bytes(0x0F, 0xE0, 0x01));
        assertEquals(3, lib.PICC_Reader_SystemInfor(buf));
        assertFrame(8, 0x96);
        assertArrayEquals(bytes(0x0F, 0xE0, 0x01), Arrays.copyOf(buf, 3));
        replyShort(5);
        // A non-zero status such as 5 is returned as the result.
        assertEquals(5, lib.PICC_Reader_Inventory(buf));
    }
}
