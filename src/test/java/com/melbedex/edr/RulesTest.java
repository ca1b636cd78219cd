/*
 * Unit checks of the app's smaller rules. They cover the control transfer RecordMode builds for
 * each command, the 0x5000 selector offset of the alternate register set, which value types
 * SharedPrefsUtil stores, and the checkboxes and events of PlaybackDialog.
 */
package com.melbedex.edr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;

import com.melbedex.edr.dialog.PlaybackDialog;
import com.melbedex.edr.usb.RecordMode;
import com.melbedex.edr.util.PlaybackEvent;
import com.melbedex.edr.util.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RulesTest extends AppTestBase {

    /** command, value, request type, request, buffer byte */
    private static final int[][] TABLE = {
        {0x00, 0x0700, 0x21, 0x01, 1}, {0x01, 0x0700, 0x21, 0x01, 0}, {0x02, 0x0600, 0x21, 0x01, 0},
        {0x03, 0x0600, 0x21, 0x01, 1}, {0x04, 0x0700, 0xA1, 0x81, 0}, {0x05, 0x0500, 0x21, 0x01, 0},
        {0x06, 0x0500, 0x21, 0x01, 1}, {0x07, 0x0500, 0x21, 0x01, 2}, {0x08, 0x0500, 0x21, 0x01, 3},
        {0x09, 0x0500, 0xA1, 0x81, 0}, {0x0A, 0x0B00, 0xA1, 0x81, 0}, {0x0B, 0x0B00, 0x21, 0x01, 1},
        {0x0C, 0x0400, 0x21, 0x01, 1}, {0x0D, 0x0600, 0xA1, 0x81, 0}, {0x0E, 0x0A00, 0x21, 0x01, 1},
        {0x0F, 0x0900, 0x21, 0x01, 0}, {0x10, 0x0700, 0x21, 0x01, 2}, {0x11, 0x0700, 0x21, 0x01, 3},
        {0x12, 0x0000, 0x21, 0x01, 0}, {0x13, 0x0B00, 0x21, 0x01, 0}, {0x14, 0x0E00, 0x21, 0x01, 0},
        {0x15, 0x0000, 0x21, 0x01, 0x46}, {0x16, 0x0000, 0xA1, 0x81, 0}, {0x17, 0x1000, 0xA1, 0x81, 0},
        {0x18, 0x0F00, 0xA1, 0x81, 0}, {0x63, 0x0000, 0x21, 0x01, 0},
    };

    @Test
    public void recordModeBuildsEachCommandsTransfer() {
        // Each command is a one-byte transfer on index 1024 with no timeout. Request type 0xA1
        // with request 0x81 is a read and 0x21 with 0x01 is a write, the only two pairs the stub's
        // answer accepts.
        for (int[] row : TABLE) {
            RecordMode mode = new RecordMode(row[0], false);
            String which = "mode " + row[0];
            assertEquals(which, row[1], mode.getValue());
            assertEquals(which, row[2], mode.getRequestType());
            assertEquals(which, row[3], mode.getRequest());
            assertEquals(which, row[4], mode.getBuffer()[0]);
            assertEquals(which, 1024, mode.getIndex());
            assertEquals(which, 1, mode.getLength());
            assertEquals(which, 0, mode.getTimeout());
        }
    }

    @Test
    public void alternateSetMovesSelectorsExceptTheFixedOnes() {
        for (int[] row : TABLE) {
            // The four commands whose value is 0x0000 keep it. Every other value moves up by
            // 0x5000: command 0x0C goes from 0x0400 to 0x5400, and the stub maps it back by
            // subtracting 0x5000.
            boolean fixed = row[0] == 0x12 || row[0] == 0x15 || row[0] == 0x16 || row[0] == 0x63;
            assertEquals("mode " + row[0], fixed ? row[1] : row[1] + 0x5000,
                    new RecordMode(row[0], true).getValue());
        }
    }

    @Test
    public void sharedPrefsKeepEachSupportedType() {
        Object[] values = {"text", 7, true, 1.5f, 9L};
        for (Object value : values) {
            // Keys are named after the value's class, such as keyString or keyLong, so the five
            // values do not overwrite each other.
            SharedPrefsUtil.put(context, "key" + value.getClass().getSimpleName(), value);
        }
        Object[] defaults = {"", 0, false, 0f, 0L};
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], SharedPrefsUtil.get(context, "key" + values[i].getClass().getSimpleName(), defaults[i]));
        }
        SharedPrefsUtil.put(context, "keyDouble", 2.5d);
        // For a Double, get gives null rather than the 0d default.
        assertNull(SharedPrefsUtil.get(context, "keyDouble", 0d));
        // A key that was never written gives back the default.
        assertEquals(0, SharedPrefsUtil.get(context, "keyDouble2", 0));
    }

    public static class Events {
        /**
         * Each event is kept as action:value, in arrival order.
         */
        final List<String> seen = new ArrayList<>();

        @Subscribe
        public void on(PlaybackEvent event) {
            seen.add(event.getAction() + ":" + event.getValue());
        }
    }

    @Test
    public void playbackDialogBoxesPickOneTypeAndPostEvents() {
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            // Opened for type 2, the dialog starts with the third box checked and posts 2:2.
            PlaybackDialog dialog = PlaybackDialog.newInstance(2);
            dialog.show(host.getFragmentManager(), null);
            run(100);
            CheckBox[] boxes = {dialog.getDialog().findViewById(R.id.cb0),
                dialog.getDialog().findViewById(R.id.cb1), dialog.getDialog().findViewById(R.id.cb2)};
            assertTrue(!boxes[0].isChecked() && !boxes[1].isChecked() && boxes[2].isChecked());

            boxes[1].performClick();
            run(100);
            // Clicking the box that is already checked keeps it checked and posts 2:1 a second
            // time.
            boxes[1].performClick();
            run(100);
            assertTrue(!boxes[0].isChecked() && boxes[1].isChecked() && !boxes[2].isChecked());
            dialog.getDialog().findViewById(R.id.btnReturn).performClick();
            run(100);
            // Return posts action 0 with value -1 and starts no activity.
            assertEquals(List.of("2:2", "2:1", "2:1", "0:-1"), events.seen);
            assertTrue(shadowOf(host).getNextStartedActivity() == null);
        } finally {
            // Unregistering in finally keeps a failed assertion from leaving the subscriber on the
            // shared default bus for later tests.
            EventBus.getDefault().unregister(events);
        }
    }
}
