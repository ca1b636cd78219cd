/*
 * Covers the playback flow against the stub dashcam. The disk button on a type-2 camera switches
 * it to playback mode and opens the record list, where each checkbox reads one record type. Rows
 * start playback, and the controls pause, step, exit and fade. Most tests start from
 * enterPlayback, which seeds two videos and one photo and waits for the reconnect, and then call
 * play, which picks a video row. The stub's fields, such as playState, playingId and deviceMode,
 * record which transfers reached the device, and several ways out of playback are checked through
 * leftPlayback.
 */
package com.melbedex.edr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbedex.edr.dialog.PlaybackDialog;
import com.melbedex.edr.usb.UsbRecordFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class PlaybackTest extends AppTestBase {
    /**
     * Every one of the four id bytes is non-zero, so byte order matters. The stub sends a record's
     * id least significant byte first, but decodes a play command's id from bytes 2 to 5 most
     * significant first, so a wrong order gives a different playingId.
     */
    private static final long BIG_ID = 0x01020304L;

    private PlaybackDialog list() {
        return activity.playbackDialog;
    }

    private boolean listShowing() {
        // Guards against list() being null before the first open.
        return list() != null && showing(list().getDialog());
    }

    /** The disk button on a type-2 dashcam, then the reconnect that follows the switch. */
    private void enterPlayback() {
        dashcam.type = 2;
        dashcam.addRecord(0, 2, 30, "MOV_0002.MP4");
        // 75 seconds shows as "75s" in the row and as "01:15" (1 minute, 15 seconds) while
        // playing.
        dashcam.addRecord(0, BIG_ID, 75, "MOV_0001.MP4");
        dashcam.addRecord(2, 7, 0, "PIC_0007.JPG");
        connect();
        view(R.id.btn_disk).performClick();
        await("playback list", this::listShowing);
        // The disk button also sets off a reconnect; the wait ends only once ten clock writes have
        // reached the dashcam and the activity sees type 2 again.
        await("reconnected", () -> dashcam.clockWrites == 10 && activity.deviceType == 2);
        run(600);
    }

    private RecyclerView rows() {
        return list().getDialog().findViewById(R.id.rcv);
    }

    /** Waits for the list's read to finish (its progress view hidden) with this many rows. */
    private void awaitRows(int count) {
        // Both conditions are needed, since the item count alone could match the previous list
        // before the new read has finished.
        await(count + " rows", () -> list().getDialog().findViewById(R.id.container_progress).getVisibility() == View.GONE
                && rows().getAdapter().getItemCount() == count);
    }

    private View row(String title) {
        // A one-element array lets the lambda, which runs on each poll, hand the matching row out;
        // if several rows match, the last visible one wins.
        View[] found = new View[1];
        await("row " + title, () -> {
            RecyclerView rows = rows();
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                if (((TextView) row.findViewById(R.id.text_file)).getText().toString().equals(title)) {
                    found[0] = row;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void click(int id) {
        list().getDialog().findViewById(id).performClick();
    }

    private void play(String title) {
        // cb0 lists the type-0 records, which are the two MOV files seeded by enterPlayback.
        click(R.id.cb0);
        awaitRows(2);
        row(title).performClick();
        // playState 1 is what the stub keeps after a one-byte playback write of 1, and the list
        // must also have closed.
        await("playing " + title, () -> dashcam.playState == 1 && !listShowing());
    }

    @Test
    public void diskButtonOnTypeTwoSwitchesToPlaybackList() {
        enterPlayback();
        assertEquals(1, dashcam.deviceMode);
        assertTrue(((android.widget.CheckBox) list().getDialog().findViewById(R.id.cb0)).isChecked());
    }

    @Test
    public void listReadsEachTypeOnceThenFromTheDatabase() {
        enterPlayback();
        click(R.id.cb0);
        awaitRows(2);
        View video = row("MOV_0001.MP4");
        assertEquals("75s", ((TextView) video.findViewById(R.id.text_time)).getText().toString());
        assertEquals(R.mipmap.video, shadowOf(((ImageView) video.findViewById(R.id.image_type)).getDrawable()).getCreatedFromResId());

        click(R.id.cb2);
        awaitRows(1);
        View photo = row("PIC_0007.JPG");
        assertEquals(View.GONE, photo.findViewById(R.id.text_time).getVisibility());
        assertEquals(R.mipmap.picture_n, shadowOf(((ImageView) photo.findViewById(R.id.image_type)).getDrawable()).getCreatedFromResId());

        // A third video is added after type 0 was already read. Switching back must still show two
        // rows, so the second listing comes from the database and not from the dashcam.
        dashcam.addRecord(0, 3, 10, "MOV_0003.MP4");
        click(R.id.cb0);
        run(500);
        awaitRows(2);
    }

    @Test
    public void recordsAreParsedAndFailedReadsSkipped() {
        enterPlayback();
        // Sixteen event records plus SHORT make 17, and one unreadable record raises the count to
        // 18. The stub sends that as the two bytes 18/16 = 1 and 18%16 = 2. The 18th record read
        // fails, and the list must skip it and show 17 rows.
        for (int i = 0; i < 16; i++) {
            dashcam.addRecord(1, 100 + i, i, "EVT_" + (1000 + i) + ".MP4");
        }
        // The top bit of the id's four bytes is set, which checks that the id loads back as the
        // positive long 0x80000001.
        dashcam.addRecord(1, 0x80000001L, 9, "SHORT");
        dashcam.unreadableRecords = 1;
        click(R.id.cb1);
        awaitRows(17);

        UsbRecordFile big = activity.recordDao.load(0x80000001L);
        assertEquals(1, big.getFileType());
        assertEquals(9, big.getTime());
        // The name keeps all 12 title bytes of the record, so a five-letter title comes back with
        // seven zero characters of padding.
        assertEquals("SHORT\0\0\0\0\0\0\0", big.getFileName());
        // The type-0 record stored earlier is still in the database after type 1 is read.
        assertEquals(75, activity.recordDao.load(BIG_ID).getTime());
    }

    @Test
    public void rowPlaysTheVideoWithTitleLengthAndProgress() {
        enterPlayback();
        play("MOV_0001.MP4");

        assertEquals(View.VISIBLE, view(R.id.container_playback_mode_views).getVisibility());
        assertEquals(View.GONE, view(R.id.container_normal_mode).getVisibility());
        assertEquals(BIG_ID, dashcam.playingId);
        assertEquals("MOV_0001.MP4", ((TextView) view(R.id.text_playing_file_title)).getText().toString());
        assertEquals("01:15", ((TextView) view(R.id.text_total_length)).getText().toString());
        TextView position = view(R.id.text_current_process);
        // The position text advances while playing; the wait ends at two seconds in.
        await("a progress tick", () -> position.getText().toString().equals("00:02"));
    }

    @Test
    public void prevAndNextWrapAndOneFileHasNoMore() {
        enterPlayback();
        play("MOV_0002.MP4");
        // The type-0 list keeps the order of addRecord: MOV_0002 (id 2), then MOV_0001 (BIG_ID).
        // So next goes from 2 to BIG_ID, next again wraps to 2, and prev from 2 wraps back to
        // BIG_ID.
        view(R.id.btn_play_next).performClick();
        await("next", () -> dashcam.playingId == BIG_ID);
        view(R.id.btn_play_next).performClick();
        await("wrapped to first", () -> dashcam.playingId == 2);
        view(R.id.btn_play_prev).performClick();
        await("wrapped to last", () -> dashcam.playingId == BIG_ID);

        view(R.id.btn_exit_playback_mode).performClick();
        await("list again", this::listShowing);
        click(R.id.cb2);
        awaitRows(1);
        row("PIC_0007.JPG").performClick();
        await("photo shown", () -> dashcam.playingId == 7 && !listShowing());
        // A photo shows without the play button or a length.
        assertEquals(View.GONE, view(R.id.btn_playback_play).getVisibility());
        assertEquals(View.GONE, view(R.id.text_total_length).getVisibility());
        // Resetting playingId means the later wait ends only when a new play command for id 7
        // arrives. With one photo in the type-2 list, next gives the No More toast instead.
        dashcam.playingId = -1;
        view(R.id.btn_play_next).performClick();
        assertEquals("No More", toast());
        run(100);
        view(R.id.btn_play_prev).performClick();
        await("photo again", () -> dashcam.playingId == 7);
        run(700);
        // The process must not have been killed while stepping through the one-item list.
        assertFalse("crashed", ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void unpluggedWhileSwitchingClosesTheDialog() {
        // There are no records and no enterPlayback here, so the test stops at the mode switch's
        // loading dialog.
        dashcam.type = 2;
        connect();
        view(R.id.btn_disk).performClick();
        await("switching", () -> activity.loadingDialog.isShowing());
        // Unplugging mid-switch must close the loading dialog, and the 4 s run checks that it does
        // not reopen.
        dashcam.detach();
        await("dialog closed", () -> !activity.loadingDialog.isShowing());
        run(4000);
        assertFalse(activity.loadingDialog.isShowing());
    }

    @Test
    public void playButtonPausesAndResumes() {
        enterPlayback();
        play("MOV_0001.MP4");
        View button = view(R.id.btn_playback_play);
        button.performClick();
        // The button's write leaves playState at 2, and the activity's playing flag must drop with
        // it.
        await("paused", () -> dashcam.playState == 2 && !activity.playing);
        assertEquals(R.drawable.ic_play_arrow_white_48dp, shadowOf(button.getBackground()).getCreatedFromResId());
        run(300);
        button.performClick();
        await("playing", () -> dashcam.playState == 1 && activity.playing);
        assertEquals(R.drawable.ic_pause_white_48dp, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void exitButtonAndBackStopAndReopenTheList() {
        enterPlayback();
        play("MOV_0001.MP4");
        PlaybackDialog first = list();
        view(R.id.btn_exit_playback_mode).performClick();
        await("stopped and list reopened", () -> dashcam.playState == 0 && listShowing());
        // Exit builds a new list dialog rather than showing the old one again, and it clears the
        // title.
        assertNotSame(first, list());
        assertEquals("", ((TextView) view(R.id.text_playing_file_title)).getText().toString());

        play("MOV_0002.MP4");
        // Back during playback must take the same path as the exit button.
        activity.onBackPressed();
        await("stopped and list reopened", () -> dashcam.playState == 0 && listShowing());
    }

    @Test
    public void controlsFadeOutAfterTenSecondsAndComeBackOnTouch() {
        enterPlayback();
        play("MOV_0001.MP4");
        long t = SystemClock.uptimeMillis();
        // After a tap, the controls are still visible 9 s later; they must hide only after that,
        // together with the title.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 100, 0));
        View controls = view(R.id.container_playback_btns);
        run(9000);
        assertEquals(View.VISIBLE, controls.getVisibility());
        await("faded out", () -> controls.getVisibility() == View.GONE);
        assertEquals(View.GONE, view(R.id.text_playing_file_title).getVisibility());

        t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        await("back", () -> controls.getVisibility() == View.VISIBLE);
    }

    private boolean leftPlayback() {
        for (Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing() && string(R.string.text_exit_playback)
                    .equals(shadowOf((ProgressDialog) dialog).getMessage().toString())) {
                // Leaving counts only when the exit progress dialog shows, the normal views are
                // back and a playback stop has reached the stub.
                return view(R.id.container_normal_mode).getVisibility() == View.VISIBLE
                        && view(R.id.container_playback_mode_views).getVisibility() == View.GONE
                        && dashcam.playState == 0;
            }
        }
        return false;
    }

    @Test
    public void returnLeavesPlayback() {
        enterPlayback();
        await("loading dialog of the reconnect closed", () -> !activity.loadingDialog.isShowing());
        // playState is set directly, so leftPlayback passes only if the app writes playState 0 on
        // the way out.
        dashcam.playState = 1;
        click(R.id.btnReturn);
        await("left playback", this::leftPlayback);
        // Leaving playback must also switch the dashcam back to camera mode, deviceMode 0.
        await("list closed, camera mode", () -> !listShowing() && dashcam.deviceMode == 0);
    }

    @Test
    public void cardNotReadyLeavesPlayback() {
        enterPlayback();
        play("MOV_0001.MP4");
        // The stub reports card as the third status byte, and a 0 there must end playback.
        dashcam.card = 0;
        await("left playback", this::leftPlayback);
    }

    @Test
    public void backOnTheListLeavesPlayback() {
        enterPlayback();
        await("loading dialog of the reconnect closed", () -> !activity.loadingDialog.isShowing());
        dashcam.playState = 1;
        activity.onBackPressed();
        await("left playback", this::leftPlayback);
        assertTrue(!listShowing());
    }

    @Test
    public void powerDownBroadcastLeavesPlayback() {
        enterPlayback();
        play("MOV_0001.MP4");
        context.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        await("left playback", this::leftPlayback);
    }

    @Test
    public void disconnectLeavesPlayback() {
        enterPlayback();
        play("MOV_0001.MP4");
        // Only the views are checked, because a detached stub fails every transfer, so playState
        // cannot be reset to 0.
        dashcam.detach();
        await("left playback", () -> view(R.id.container_normal_mode).getVisibility() == View.VISIBLE
                && view(R.id.container_playback_mode_views).getVisibility() == View.GONE);
    }
}
