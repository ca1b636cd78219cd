/*
 * Launches the activity the manifest names as launcher and attaches a Dashcam. It then lets the
 * main looper run in step with real time for eight seconds, so the connection, the handshake and
 * the first status polls can finish. Afterwards it prints the selectors, clock writes and flags
 * the Dashcam recorded, the visible view outline, any open dialog and the latest toast, and saves
 * a PNG of the window.
 */
package com.melbedex.edr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import dashcam.Dashcam;
import dashcam.DashcamConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (README): Robolectric is its host. Launches the manifest's launcher activity,
 * plugs in the stand-in dashcam, lets the app connect and shake hands with it, then prints what
 * the main screen shows and writes target/start-screen.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DashcamConnection.class, qualifiers = "w640dp-h360dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The class comes from the package's launch intent, not from a fixed name, so whatever
        // activity the manifest declares as launcher is the one started.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its window and views exist before the device appears.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // As on a phone, the launched activity is the top of the running task.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, launcher);
        shadowOf(context.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));

        Dashcam dashcam = Dashcam.create();
        dashcam.version = "DVR-STANDIN-1.0";
        dashcam.attach();
        System.out.println("Dashcam plugged in: " + dashcam.device().getDeviceName());

        // The app shakes hands 2 s after connecting, syncs the clock and polls the status every 2 s.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
        while (System.nanoTime() < end) {
            // Idling the main looper for 20 ms and then sleeping 20 ms keeps the looper's clock
            // level with the wall clock. That way delays posted to the main thread and the app's
            // work on other threads move forward together.
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }

        System.out.println("Dashcam state: selectors used " + dashcam.selectors()
                + ", clock writes " + dashcam.clockWrites + ", device mode " + dashcam.deviceMode
                + ", card " + dashcam.card + ", recording " + dashcam.recording);
        System.out.println("Main screen (" + activity.getClass().getSimpleName() + "):");
        print(activity.getWindow().getDecorView(), "  ");
        // The latest dialog may already have been dismissed, so isShowing decides whether it is
        // printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Open dialog: " + (dialog != null && dialog.isShowing() ? dialog : "none"));
        System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());

        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; GraphicsMode NATIVE makes draw put real pixels into
        // the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Prints a depth-first outline, indenting two spaces per level. A view that is not VISIBLE
     * hides its whole subtree. Only views with an id and text views get a line, but the children
     * of an unprinted group are still walked.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        // Text is quoted only when it is non-empty; a CompoundButton such as a CheckBox also shows
        // whether it is checked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " [checked]" : " [unchecked]");
        }
        if (view.getId() != View.NO_ID || view instanceof TextView) {
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
