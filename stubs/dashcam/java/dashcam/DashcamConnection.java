/*
 * Part of the dashcam stand-in: Robolectric's UsbDeviceConnection with every control transfer
 * handed to the Dashcam that was current when the connection was opened. Name it in
 * @Config(shadows = ...).
 */
package dashcam;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class DashcamConnection extends ShadowUsbDeviceConnection {
    private final Dashcam dashcam = Dashcam.current();

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        if (dashcam == null || index != 1024 || buffer == null || buffer.length < length) {
            return -1;
        }
        return dashcam.answer(requestType, request, value, buffer, length);
    }
}
