package com.zalratec.usbdevice.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for the USB HID card reader, which can't be had here: a Robolectric shadow of
 * UsbDeviceConnection, set for every test in robolectric.properties. A SET_REPORT control transfer
 * is recorded as a sent report; a GET_REPORT one gets the next queued reply (32 report bytes), or
 * -1 and no data when none is queued.
 */
@Implements(UsbDeviceConnection.class)
public class ReaderShadow extends ShadowUsbDeviceConnection {
    /** The vendor id that the libreaderapi stand-in gives for every reader id. */
    public static final int VENDOR_ID = 0x1234;
    private static final int REPORT = 32;
    private static final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    private static final List<byte[]> sent = new ArrayList<>();
    private static int claims;

    /**
     * Ignores the interface and force and always succeeds; Android's claimInterface returns false
     * when the claim fails.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        claims++;
        return true;
    }

    /**
     * Value, index and timeout are ignored and nothing waits; Android's controlTransfer waits up
     * to timeout ms for the device.
     */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index,
                                  byte[] buffer, int length, int timeout) {
        if (requestType == 0x21 && request == 0x09) {
            sent.add(Arrays.copyOf(buffer, length));
            return length;
        }
        byte[] reply = replies.poll();
        if (reply == null) {
            return -1;
        }
        int n = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, 0, n);
        return n;
    }

    /** Queues one report as given, padded with zeros to 32 bytes. */
    public static void replyRaw(int... report) {
        byte[] r = new byte[REPORT];
        for (int i = 0; i < report.length; i++) {
            r[i] = (byte) report[i];
        }
        replies.add(r);
    }

    /** Queues a short-form answer: 02 02 status length, then the data. */
    public static void replyShort(int status, byte... data) {
        byte[] r = new byte[REPORT];
        r[0] = 0x02;
        r[1] = 0x02;
        r[2] = (byte) status;
        r[3] = (byte) data.length;
        System.arraycopy(data, 0, r, 4, data.length);
        replies.add(r);
    }

    /**
     * Queues a long-form answer: 02 02 status lenLo lenHi and the data; past 27 bytes the first
     * report starts 0x82 and holds 27 bytes, each next one 31 bytes after its first byte.
     */
    public static void replyLong(int status, byte... data) {
        byte[] r = new byte[REPORT];
        r[0] = (byte) (data.length > 27 ? 0x82 : 0x02);
        r[1] = 0x02;
        r[2] = (byte) status;
        r[3] = (byte) data.length;
        r[4] = (byte) (data.length >> 8);
        int n = Math.min(27, data.length);
        System.arraycopy(data, 0, r, 5, n);
        replies.add(r);
        for (int off = n; off < data.length; off += 31) {
            r = new byte[REPORT];
            int part = Math.min(31, data.length - off);
            r[0] = (byte) (off + part < data.length ? 0x82 : 0x02);
            System.arraycopy(data, off, r, 1, part);
            replies.add(r);
        }
    }

    /** The reports sent so far, each the 32 bytes after the frame's leading 0. */
    public static List<byte[]> sent() {
        return sent;
    }

    /** How many times an interface was claimed. */
    public static int claims() {
        return claims;
    }

    /** Forgets queued replies, sent reports and claims. */
    public static void clear() {
        replies.clear();
        sent.clear();
        claims = 0;
    }

    /**
     * Plugs a reader in: a UsbDevice with the stand-in's vendor id, product id {@code id} and one
     * HID interface (class 3, subclass 0, protocol 0), added to Robolectric's UsbManager.
     */
    public static UsbDevice plugIn(int id, boolean permission) {
        UsbConfiguration config = new UsbConfiguration(1, "reader", 0x80, 50);
        config.setInterfaces(new Parcelable[] {new UsbInterface(0, 0, "HID", 3, 0, 0)});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (id % 10), VENDOR_ID, id,
                0, 0, 0, "Stand-in", "Card reader", "1.0", new UsbConfiguration[] {config}, "SN",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN";
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        return device;
    }
}
