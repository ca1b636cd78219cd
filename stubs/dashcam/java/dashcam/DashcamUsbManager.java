/*
 * Part of the dashcam stand-in: Robolectric's UsbManager, with openDevice giving null while the
 * current Dashcam refuses opens. Name it in @Config(shadows = ...).
 */
package dashcam;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class DashcamUsbManager extends ShadowUsbManager {

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        Dashcam dashcam = Dashcam.current();
        if (dashcam != null && dashcam.refuseOpens > 0) {
            dashcam.refuseOpens--;
            return null;
        }
        return super.openDevice(device);
    }
}
