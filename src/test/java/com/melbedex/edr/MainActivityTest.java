/*
 * Drives MainActivity end to end on top of AppTestBase. Each test sets fields on the Dashcam
 * before or after connecting, clicks views or dialog buttons, then awaits the change, because the
 * app's replies arrive from other threads and delayed posts. Device-side effects are read from the
 * Dashcam's counters and flags, such as clockWrites, formats, photos and selectors; screen-side
 * effects are read from views, dialogs, toasts and shared preferences. One handshake makes five
 * clock writes, so 10 and 15 mark the second and third connections.
 */
package com.melbedex.edr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melbedex.edr.greendao.UsbRecordDaoMaster;
import com.melbedex.edr.usb.UsbRecordFile;
import com.melbedex.edr.util.CrashHandler;
import com.melbedex.edr.util.PrefKeys;
import com.melbedex.edr.util.SharedPrefsUtil;
import com.melbedex.edr.util.SoundPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsCameraScreenAndPreparesTheApp() {
        // A row left in the app's own table before launch must be gone at startup, which the count
        // of 0 below checks.
        UsbRecordDaoMaster.newDevSession(context, PrefKeys.recordFilesTableKey).getUsbRecordFileDao()
                .insert(new UsbRecordFile(9, 0, 10, "LEFT_OVER"));
        launch();

        assertEquals(View.VISIBLE, view(R.id.UVCCameraTextureView1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.container_buttons).getVisibility());
        assertEquals(View.GONE, view(R.id.container_playback_mode_views).getVisibility());
        assertFalse(((DrawerLayout) view(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertEquals(0, activity.recordDao.count());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Sound 1 must map to the camera click resource in the pool that startup prepared.
        SoundPlayer.play(1);
        assertTrue(shadowOf(SoundPlayer.soundPool).wasResourcePlayed(R.raw.camera_click));
    }

    @Test
    public void attachConnectsAndShakesHands() {
        dashcam.voiceOn = false;
        dashcam.type = 2;
        connect();

        // After connecting, the normal-mode container has no background; the last disconnect test
        // expects background_homepage to come back.
        assertNull(view(R.id.container_normal_mode).getBackground());
        assertTrue(dashcam.selectors().contains(0x0000));
        // A default of true makes the check meaningful: only a false written by the handshake
        // passes.
        assertEquals(false, SharedPrefsUtil.get(context, PrefKeys.newDeviceFlagKey, true));
        assertEquals(5, dashcam.clockWrites);
        assertFalse(((CheckBox) view(R.id.btn_voice)).isChecked());
        assertEquals(2, activity.deviceType);
    }

    @Test
    public void handshakeReplyChoosesTheRegisterSet() {
        dashcam.newRegisters = true;
        connect();
        // The poll is awaited before the checks because its selectors appear only once polling has
        // begun.
        await("status poll", () -> dashcam.selectors().contains(0x5700));

        // Here the default is false, so only a true written for the new register set passes.
        assertEquals(true, SharedPrefsUtil.get(context, PrefKeys.newDeviceFlagKey, false));
        assertTrue(dashcam.selectors().contains(0x5C00));
        assertTrue(dashcam.selectors().contains(0x5B00));
        assertFalse(dashcam.selectors().contains(0x0700));
    }

    @Test
    public void fiveFailedHandshakesOpenErrorActivity() {
        // Five refusals reach the limit that opens ErrorActivity and finishes MainActivity; with
        // no successful handshake, the clock is never written.
        dashcam.refuseHandshakes = 5;
        launch();
        dashcam.attach();
        await("finish", () -> activity.isFinishing());

        assertTrue(started().contains(ErrorActivity.class.getName()));
        assertEquals(0, dashcam.clockWrites);
    }

    @Test
    public void fourFailedHandshakesAreRetried() {
        // Four refusals stay under the limit, so a later try succeeds and connect() sees the usual
        // five clock writes.
        dashcam.refuseHandshakes = 4;
        connect();

        assertFalse(activity.isFinishing());
        assertFalse(started().contains(ErrorActivity.class.getName()));
    }

    @Test
    public void statusPollShowsRecordingAndLock() {
        dashcam.recording = true;
        dashcam.locked = true;
        connect();
        ImageView recordingIcon = view(R.id.img_video);
        Set<Integer> icons = new HashSet<>();
        // The recording icon blinks, so each visible frame's drawable resource is collected until
        // both the on and the off frame have been seen.
        await("both blink frames", () -> {
            if (recordingIcon.getVisibility() == View.VISIBLE) {
                icons.add(shadowOf(recordingIcon.getDrawable()).getCreatedFromResId());
            }
            return icons.size() == 2;
        });
        assertTrue(icons.contains(R.mipmap.image_video_on) && icons.contains(R.mipmap.image_video_off));
        assertTrue(((CheckBox) view(R.id.btn_lock)).isChecked());

        // Clearing the flags on the device must be picked up by the next status poll, which hides
        // the icon and unchecks the lock box.
        dashcam.recording = false;
        dashcam.locked = false;
        await("poll sees stop", () -> recordingIcon.getVisibility() == View.GONE);
        assertFalse(((CheckBox) view(R.id.btn_lock)).isChecked());
    }

    @Test
    public void videoButtonTogglesRecording() {
        connect();
        view(R.id.btn_video).performClick();
        await("recording", () -> dashcam.recording);
        view(R.id.btn_video).performClick();
        await("stopped", () -> !dashcam.recording);
    }

    @Test
    public void videoButtonToastsCardStates() {
        connect();
        // Each pair holds a card state and the toast it must raise; in none of them may recording
        // start.
        int[][] cases = {{0, R.string.noCard}, {2, R.string.fullCard}, {3, R.string.changeCard}};
        for (int[] card : cases) {
            dashcam.card = card[0];
            view(R.id.btn_video).performClick();
            await("toast for card " + card[0], () -> string(card[1]).equals(toast()));
            assertFalse(dashcam.recording);
        }
    }

    @Test
    public void photoButtonTakesAPicture() {
        connect();
        View progress = view(R.id.progress_pic);
        view(R.id.btn_pic).performClick();
        // The progress view is awaited before the toast, so the test sees it appear and, after the
        // picture, hide again.
        await("progress", () -> progress.getVisibility() == View.VISIBLE);
        await("toast", () -> string(R.string.take_pic_success).equals(toast()));

        assertEquals(1, dashcam.photos);
        assertTrue(shadowOf(SoundPlayer.soundPool).wasResourcePlayed(R.raw.camera_click));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void voiceBoxSwitchesVoice() {
        connect();
        CheckBox voice = view(R.id.btn_voice);
        assertTrue(voice.isChecked());
        voice.performClick();
        await("voice off", () -> !dashcam.voiceOn);
        voice.performClick();
        await("voice on", () -> dashcam.voiceOn);
    }

    @Test
    public void lockBoxLocksOnlyWhileRecording() {
        connect();
        CheckBox lock = view(R.id.btn_lock);
        // Without recording, the click is undone and the box stays unchecked; locking works only
        // after the poll has seen recording, which the recording icon shows.
        lock.performClick();
        assertFalse(lock.isChecked());

        dashcam.recording = true;
        await("recording icon", () -> view(R.id.img_video).getVisibility() == View.VISIBLE);
        lock.performClick();
        await("locked", () -> dashcam.locked);
        lock.performClick();
        await("unlocked", () -> !dashcam.locked);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void fullscreenButtonSwitchesRatioAndReconnects() {
        connect();
        View camera = view(R.id.UVCCameraTextureView1);
        // A portrait screen leaves the preview room to grow, so fullscreen must make it taller
        // than its normal-mode height.
        int normalHeight = camera.getHeight();
        ImageButton fullscreen = view(R.id.btn_fullscreen);
        fullscreen.performClick();
        // The switch reconnects, so the second handshake brings clockWrites to 10; the extra 100
        // ms lets the new layout settle.
        await("second handshake", () -> dashcam.clockWrites == 10);
        run(100);

        assertEquals(R.drawable.ic_fullscreen_exit_black_24dp, shadowOf(fullscreen.getBackground()).getCreatedFromResId());
        assertEquals(true, SharedPrefsUtil.get(context, PrefKeys.fullscreenFlagKey, false));
        assertTrue(camera.getHeight() > normalHeight);

        // Relaunching after destroy checks that the fullscreen choice is kept in preferences and
        // shown again on the button.
        controller.pause().stop().destroy();
        launch();
        assertEquals(R.drawable.ic_fullscreen_exit_black_24dp,
                shadowOf(((ImageButton) view(R.id.btn_fullscreen)).getBackground()).getCreatedFromResId());
    }

    @Test
    public void drawerOpensAndBackClosesItThenFinishes() {
        launch();
        DrawerLayout drawer = view(R.id.drawer_layout);
        view(R.id.btn_right).performClick();
        // The drawer animates, so settle drives computeScroll and the looper until the drawer is
        // fully open or fully hidden.
        settle(drawer, true);
        activity.onBackPressed();
        settle(drawer, false);
        assertFalse(activity.isFinishing());

        long t = SystemClock.uptimeMillis();
        // A rightward drag from x 20 to 220 near the left edge must open the drawer by touch, as
        // the button did.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 220, 200, 0));
        settle(drawer, true);
        activity.onBackPressed();
        settle(drawer, false);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private void settle(DrawerLayout drawer, boolean open) {
        await("drawer " + (open ? "open" : "closed"), () -> {
            drawer.computeScroll();
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // Closed also requires the drawer to be no longer visible, so a drawer still sliding
            // out does not count.
            return drawer.isDrawerOpen(Gravity.START) == open && (open || !drawer.isDrawerVisible(Gravity.START));
        });
    }

    @Test
    public void modeDialogShowsAndSetsTheMode() {
        dashcam.mode = 2;
        connect();
        view(R.id.btn1).performClick();
        await("mode dialog", () -> showing(latestDialog()));
        Dialog dialog = latestDialog();
        RadioGroup group = dialog.findViewById(R.id.rg);
        // The dialog shows the device's current mode, so checking btn2 for mode 2 is awaited.
        await("current mode checked", () -> group.getCheckedRadioButtonId() == R.id.btn2);

        // The check is posted and runs when await idles the looper; the dialog must then send mode
        // 0 and close.
        group.post(() -> group.check(R.id.btn0));
        await("mode sent", () -> dashcam.mode == 0);
        await("dialog closed", () -> !dialog.isShowing());
    }

    @Test
    public void formatAsksThenFormatsUntilTheCardIsReady() {
        dashcam.card = 2;
        connect();
        // btn2 opens the confirmation dialog at once, and btnY accepts it, so one format is sent
        // for the full card.
        view(R.id.btn2).performClick();
        Dialog confirm = latestDialog();
        assertTrue(showing(confirm));
        confirm.findViewById(R.id.btnY).performClick();
        await("format sent", () -> dashcam.formats == 1);
        await("format dialog", () -> formatDialog() != null);
        Dialog formatting = formatDialog();
        // The formatting dialog stays open until a status poll reads card state 1.
        await("poll sees the card ready", () -> !formatting.isShowing());
        assertEquals(1, dashcam.card);
    }

    private Dialog formatDialog() {
        // Found by its message among all shown dialogs, because the latest dialog need not be the
        // progress dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()
                    && string(R.string.formatU).equals(shadowOf((ProgressDialog) dialog).getMessage().toString())) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void formatToastsWithoutACard() {
        dashcam.card = 0;
        connect();
        view(R.id.btn2).performClick();
        latestDialog().findViewById(R.id.btnY).performClick();
        await("toast", () -> string(R.string.noCard).equals(toast()));
        // With no card, accepting gives a toast and no format command.
        assertEquals(0, dashcam.formats);
    }

    @Test
    public void versionDialogShowsBothVersions() {
        dashcam.version = "DVR-2.5.1";
        connect();
        view(R.id.btn3).performClick();
        await("version dialog", () -> showing(latestDialog()));
        Dialog dialog = latestDialog();
        assertEquals("1.0", ((TextView) dialog.findViewById(R.id.text_app_version)).getText().toString());
        assertEquals("DVR-2.5.1", ((TextView) dialog.findViewById(R.id.text_device_version)).getText().toString());
    }

    @Test
    public void diskButtonWaitsForTheType() {
        launch();
        // Before the handshake has read the device type, the disk button only shows the
        // still-reading toast.
        view(R.id.btn_disk).performClick();
        assertEquals(string(R.string.text_getting_type), toast());
    }

    @Test
    public void disconnectRestoresHomepageExceptAfterFullscreen() {
        connect();
        // Disconnecting after a fullscreen switch keeps the background cleared; only a disconnect
        // after a plain connection brings back the homepage.
        view(R.id.btn_fullscreen).performClick();
        await("reconnect", () -> dashcam.clockWrites == 10);
        dashcam.detach();
        run(100);
        assertNull(view(R.id.container_normal_mode).getBackground());

        dashcam.attach();
        await("third handshake", () -> dashcam.clockWrites == 15);
        dashcam.detach();
        run(100);
        View normal = view(R.id.container_normal_mode);
        assertEquals(R.mipmap.background_homepage, shadowOf(normal.getBackground()).getCreatedFromResId());
    }

    @Test
    public void formatTimePadsMinutesAndSeconds() {
        // formatTime needs no lifecycle, so a bare instance is enough; minutes have no cap at 59,
        // for example 6000 s gives 100:00.
        MainActivity main = new MainActivity();
        assertEquals("00:00", main.formatTime(0));
        assertEquals("00:59", main.formatTime(59));
        assertEquals("02:05", main.formatTime(125));
        assertEquals("100:00", main.formatTime(6000));
    }

    @Test
    public void crashHandlerWritesTheStackToADatedLog() throws IOException {
        launch();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("camera gone"));

        // The handler writes into Documents/EDR_LOG, one file named by the date and time to the
        // second.
        File[] logs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "EDR_LOG").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}\\.txt"));
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("camera gone"));
        // The log names the method of the exception's top frame, here this test method, since the
        // exception was created in it.
        assertTrue(log.contains("method:crashHandlerWritesTheStackToADatedLog"));
        // After writing the log, the handler kills its own process and stays installed as the
        // default handler.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }
}
