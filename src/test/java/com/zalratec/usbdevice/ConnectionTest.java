/*
 * Checks opening, closing, the USB permission flow and attach/detach notifications against
 * Robolectric's USB manager, set up through ReaderShadow. broadcast sends an intent and then idles
 * the main looper, so the receivers DeviceLib registers have run before the next assertion.
 * Commands on a reader that is not open return -12 and send nothing. A permission grant makes the
 * library claim the interface from its receiver. The constructor callback is replaced by
 * registerUsbCallback and removed by unregisterUsbCallback.
 */
package com.zalratec.usbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.zalratec.usbdevice.stub.ReaderShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 3: open and close, the permission grant, attach and detach. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private Context context;

    @Before
    public void setUp() {
        // ReaderShadow is used only through static calls, so its state is reset before each test.
        ReaderShadow.clear();
        context = RuntimeEnvironment.getApplication();
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Receivers run on the main looper, so without idling it they would not have run yet when
        // the assertions execute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheReaderSendsAndCloses() {
        DeviceLib lib = new DeviceLib(context);
        // With no device plugged in, open fails and the beep returns -12.
        assertFalse(lib.openDevice(1));
        assertFalse(lib.isOpen());
        assertEquals(-12, lib.ICC_PosBeep((byte) 1));

        // The second argument true lets open succeed at once. With false, as in the next test,
        // permission must be granted first.
        ReaderShadow.plugIn(1, true);
        assertTrue(lib.openDevice(1));
        assertTrue(lib.isOpen());
        assertEquals(0, lib.ICC_PosBeep((byte) 1));
        // The beep sends exactly one frame.
        assertEquals(1, ReaderShadow.sent().size());

        lib.closeDevice();
        assertFalse(lib.isOpen());
        assertEquals(-12, lib.ICC_PosBeep((byte) 1));
        // The count stays at 1 after close, which shows the failed beep sent nothing.
        assertEquals(1, ReaderShadow.sent().size());
    }

    @Test
    public void permissionGrantOpensAndClaimsTheReader() {
        UsbDevice device = ReaderShadow.plugIn(2, false);
        DeviceLib lib = new DeviceLib(context);
        // Without permission, open fails and the interface is not claimed.
        assertFalse(lib.openDevice(2));
        assertEquals(0, ReaderShadow.claims());

        Intent refused = new Intent("com.zalratec.usbdevice.DeviceLib.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        // A refused grant claims nothing.
        broadcast(refused);
        assertEquals(0, ReaderShadow.claims());

        ((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(device);
        // This copy of the intent differs only in the granted flag. The receiver claims the
        // interface itself, before openDevice is called again.
        broadcast(new Intent(refused).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals(1, ReaderShadow.claims());
        assertTrue(lib.openDevice(2));
        lib.closeDevice();
    }

    @Test
    public void attachAndDetachReachTheCallbacks() {
        final int[] first = new int[2];
        final int[] second = new int[2];
        // The callback passed to the constructor receives both events.
        DeviceLib lib = new DeviceLib(context, counter(first));
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertEquals(1, first[0]);
        assertEquals(1, first[1]);

        // Registering replaces the first callback, so only second counts the next attach.
        lib.registerUsbCallback(counter(second));
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertEquals(1, second[0]);
        assertEquals(1, first[0]);

        // After unregistering, neither callback sees the detach, and first stays at 1.
        lib.unregisterUsbCallback();
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertEquals(0, second[1]);
        assertEquals(1, first[1]);
        lib.closeDevice();
    }

    /**
     * Index 0 counts attaches and index 1 counts detaches. An array lets the anonymous class
     * change the counts.
     */
    private static DeviceStatusCallback counter(final int[] calls) {
        return new DeviceStatusCallback() {
            public void UsbAttach() {
                calls[0]++;
            }

            public void UsbDeAttach() {
                calls[1]++;
            }
        };
    }
}
