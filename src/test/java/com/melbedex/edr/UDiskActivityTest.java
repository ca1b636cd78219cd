/*
 * Checks the USB-disk browser. The disk button on a type-1 camera opens UDiskActivity, which lists
 * files of the checked kind from the DCIMA folder of a mounted storage volume. It opens them in a
 * viewer, deletes them after confirmation, shows an error with a retry when no folder appears, and
 * on exit writes the camera back to UVC mode. mountCard builds a temporary card and registers it
 * with Robolectric's StorageManager, and titles reads the grid's visible labels.
 */
package com.melbedex.edr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

public class UDiskActivityTest extends AppTestBase {
    private UDiskActivity udisk;

    /** A volume with the camera's folders on it, as a phone mounts the card. */
    private File mountCard(String... files) throws IOException {
        // Each file holds its own name as ASCII under a fresh temporary root, and parent folders
        // are created as needed.
        File root = Files.createTempDirectory("card").toFile();
        for (String name : files) {
            File file = new File(root, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), name.getBytes(StandardCharsets.US_ASCII));
        }
        // The volume is registered as mounted so the activity can find this root among the storage
        // volumes.
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("card", root, "Card", UserHandle.CURRENT, Environment.MEDIA_MOUNTED).build());
        return root;
    }

    private void launchUDisk() {
        ActivityController<UDiskActivity> udiskController = Robolectric.buildActivity(UDiskActivity.class).setup();
        udisk = udiskController.get();
    }

    private RecyclerView grid() {
        return udisk.findViewById(R.id.rcv);
    }

    private String titles() {
        StringBuilder titles = new StringBuilder();
        RecyclerView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // The visible labels are joined by single spaces, so a single file gives just its
            // name.
            titles.append(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText()).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void diskButtonOnTypeOneOpensUDiskAfterTheReconnect() {
        connect();
        view(R.id.btn_disk).performClick();
        Set<String> seen = new HashSet<>();
        // started() is polled repeatedly, so the set keeps every activity seen across polls.
        await("UDiskActivity", () -> seen.addAll(started()) && seen.contains(UDiskActivity.class.getName()));
        assertEquals(1, dashcam.deviceMode);
        // The camera stays in disk mode after the same ten clock writes as the playback reconnect.
        assertEquals(10, dashcam.clockWrites);
    }

    @Test
    public void listsDcimaFilesOfTheCheckedKindAndOpensOrDeletesThem() throws IOException {
        // Of the five files, only DCIMA/B.MP4 is a video inside DCIMA, so the default list shows
        // it alone; notes.txt and the other folders are left out.
        File card = mountCard("DCIMA/A.JPG", "DCIMA/B.MP4", "DCIMA/notes.txt", "DCIMB/C.MP4", "MISC/D.MP4");
        launchUDisk();
        await("video list", () -> "B.MP4".equals(titles()));
        ImageView icon = grid().getChildAt(0).findViewById(R.id.image);
        assertEquals(R.drawable.ic_play_circle_outline_white_48dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        grid().getChildAt(0).performClick();
        Intent viewer = shadowOf(udisk).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("video/*", viewer.getType());
        // The viewer gets the file's own Uri with a video type.
        assertEquals(Uri.fromFile(new File(card, "DCIMA/B.MP4")), viewer.getData());

        udisk.findViewById(R.id.rb_pic).performClick();
        await("picture list", () -> "A.JPG".equals(titles()));
        // A long press asks for confirmation naming the file, and Y removes it from the card.
        grid().getChildAt(0).performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.text_content)).getText().toString().contains("A.JPG"));
        confirm.findViewById(R.id.btnY).performClick();
        await("deleted", () -> grid().getChildCount() == 0);
        assertFalse(new File(card, "DCIMA/A.JPG").exists());
    }

    @Test
    public void onlyDcimaFilesAreListed() throws IOException {
        mountCard("DCIMB/C.MP4");
        launchUDisk();
        // With no DCIMA folder, the grid shows the folder that exists; opening it gives an empty
        // file list.
        await("folder grid", () -> "DCIMB".equals(titles()));
        udisk.findViewById(R.id.rb_pic).performClick();
        grid().getChildAt(0).performClick();
        await("empty file grid", () -> grid().getChildCount() == 0);
    }

    @Test
    public void noFolderForTenSecondsShowsErrorAndRetryRescans() throws IOException {
        launchUDisk();
        View error = udisk.findViewById(R.id.container_error);
        // The error is still hidden at 9 s and must appear only after that.
        run(9000);
        assertEquals(View.GONE, error.getVisibility());
        await("error view", () -> error.getVisibility() == View.VISIBLE);

        // The card appears only after the error, so the retry must scan again.
        mountCard("DCIMA/B.MP4");
        ((android.view.ViewGroup) error).getChildAt(1).performClick();
        await("rescanned", () -> "B.MP4".equals(titles()) && error.getVisibility() == View.GONE);
    }

    private boolean switchingToUvc() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing() && string(R.string.changeToUVC)
                    .equals(shadowOf((ProgressDialog) dialog).getMessage().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void exitSwitchesTheCameraBackAndRetriesWhileItFails() throws IOException {
        mountCard("DCIMA/B.MP4");
        // The camera is in disk mode and listed by UsbManager, but with attached false the stub
        // fails every transfer, so the exit write cannot land yet.
        dashcam.deviceMode = 1;
        dashcam.attach();
        dashcam.attached = false;
        launchUDisk();
        udisk.findViewById(R.id.btn_exit_disk).performClick();
        run(600);
        assertEquals(1, dashcam.deviceMode);
        assertFalse(switchingToUvc());

        dashcam.attached = true;
        // Once the stub answers, the mode write lands and the switching dialog shows.
        await("camera mode", () -> dashcam.deviceMode == 0 && switchingToUvc());
        // Back must write the mode again.
        dashcam.deviceMode = 1;
        udisk.onBackPressed();
        await("written again", () -> dashcam.deviceMode == 0);

        run(300);
        // Transfers fail for 4 s and then work again, yet the mode stays 1, so the app has stopped
        // retrying before the dashcam answers.
        dashcam.attached = false;
        dashcam.deviceMode = 1;
        udisk.onBackPressed();
        run(4000);
        dashcam.attached = true;
        run(1000);
        assertEquals("gave up", 1, dashcam.deviceMode);
    }
}
