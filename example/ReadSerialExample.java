import android.content.Context;

import com.zalratec.usbdevice.DeviceLib;
import com.zalratec.usbdevice.stub.ReaderShadow;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, run by `mvn -B test -Pexample`: plugs the stand-in reader in, opens it as an app would,
 * reads its serial number and closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadSerialExample {
    @Test
    public void readSerialNumber() {
        // Plugs in reader 1 with permission already granted, so openDevice(1) below succeeds
        // without waiting for a grant broadcast.
        ReaderShadow.plugIn(1, true);
        // Queue the reader's answer before the call, since replies are consumed in the order they
        // are queued.
        ReaderShadow.replyShort(0, "ZR-0042".getBytes(StandardCharsets.US_ASCII));

        Context context = RuntimeEnvironment.getApplication();
        DeviceLib reader = new DeviceLib(context);
        if (!reader.openDevice(1)) {
            System.out.println("No reader found");
            return;
        }
        byte[] sn = new byte[32];
        int len = reader.ICC_Reader_GetDeviceSN(sn);
        // The serial number is already in sn, so the reader can be closed before the result is
        // printed.
        reader.closeDevice();
        // A negative len is an error code, and sn holds nothing usable then.
        System.out.println(len < 0 ? "Reading the serial number failed: " + len
                : "Reader serial number: " + new String(sn, 0, len, StandardCharsets.US_ASCII));
    }
}
