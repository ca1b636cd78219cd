/*
 * Drives the app's broadcast receiver with the stub dashcam attached and checks what reached the
 * dashcam: an MCU power-on or ACC-on broadcast must end in recording, and an MCU broadcast without
 * a state extra must send no transfer.
 */
package com.melbedex.edr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melbedex.edr.util.PrefKeys;
import com.melbedex.edr.util.SharedPrefsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class MyReceiverTest extends AppTestBase {

    @Test
    public void mcuPowerOnShakesHandsSyncsTheClockAndRecords() {
        dashcam.newRegisters = true;
        dashcam.attach();
        context.sendBroadcast(new Intent("com.nwd.action.ACTION_MCU_STATE_CHANGE")
                .putExtra("extra_mcu_state", (byte) 0));
        await("recording", () -> dashcam.recording);

        // With newRegisters set, the stub answers the handshake read-back with 0x64 instead of
        // 0x46, and the app must then store this flag as true.
        assertEquals(true, SharedPrefsUtil.get(context, PrefKeys.newDeviceFlagKey, false));
        assertEquals(1, dashcam.clockWrites);
        String[] today = new SimpleDateFormat("yy MM dd").format(new Date()).split(" ");
        for (int i = 0; i < 3; i++) {
            assertEquals(Integer.parseInt(today[i]), dashcam.clock[i]);
        }
        // The clock selector arrives without the 0x5000 offset, even though this dashcam also
        // accepts the shifted selectors.
        assertTrue(dashcam.selectors().contains(0x0C00));
    }

    @Test
    public void handshakeSkipsAnAttemptWhoseDeviceWillNotOpen() {
        dashcam.refuseOpens = 2;
        dashcam.attach();
        context.sendBroadcast(new Intent("xy.android.acc.on"));
        await("recording", () -> dashcam.recording);
        // A count of zero shows that both refused opens were used up before recording began.
        assertEquals(0, dashcam.refuseOpens);
    }

    @Test
    public void mcuBroadcastWithoutStateIsIgnored() {
        dashcam.attach();
        context.sendBroadcast(new Intent("com.nwd.action.ACTION_MCU_STATE_CHANGE"));
        // After the wait, not one selector has reached the dashcam, so the broadcast started
        // nothing.
        run(2600);
        assertFalse(dashcam.recording);
        assertTrue(dashcam.selectors().isEmpty());
    }
}
