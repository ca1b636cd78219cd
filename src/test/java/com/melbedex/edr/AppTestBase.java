package com.melbedex.edr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.melbedex.edr.util.SharedPrefsUtil;

import butterknife.internal.DebouncingOnClickListener;

import com.nineoldandroids.animation.ValueAnimator;

import dashcam.Dashcam;
import dashcam.DashcamConnection;
import dashcam.DashcamUsbManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity as Android does, with the stand-in dashcam on the bus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DashcamConnection.class, DashcamUsbManager.class})
public abstract class AppTestBase {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected Dashcam dashcam;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void newDashcam() throws Exception {
        // SharedPrefsUtil keeps the first preferences it opens in statics; each test has its own.
        for (String name : new String[] {"prefs", "editor"}) {
            Field field = SharedPrefsUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // ButterKnife's click debounce is static too, re-enabled by a post the last test may not have run.
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.set(null, true);
        // NineOldAndroids keeps its running animations and their handler per thread, and the tests
        // share the main thread.
        for (Field field : ValueAnimator.class.getDeclaredFields()) {
            if (field.getType() == ThreadLocal.class) {
                field.setAccessible(true);
                ((ThreadLocal<?>) field.get(null)).remove();
            }
        }
        dashcam = Dashcam.create();
    }

    @After
    public void closeActivity() {
        if (controller != null) {
            if (!activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
            // Work the app started on its own threads lands here, not in the next test.
            run(1500);
        }
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // As on a phone, MainActivity is the top of the running task.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, MainActivity.class);
        shadowOf(context.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        return activity;
    }

    /** Launches MainActivity, plugs the dashcam in and waits for the handshake and type read. */
    protected MainActivity connect() {
        launch();
        dashcam.attach();
        await("handshake and type read", () -> activity.deviceType != 0 && dashcam.clockWrites == 5);
        return activity;
    }

    /** Runs the main looper, in step with the clock, until the condition holds (12 s at most). */
    protected void await(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(12);
        do {
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            step();
        } while (!condition.getAsBoolean());
    }

    /** Runs the main looper for about this long. */
    protected void run(long millis) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        while (System.nanoTime() < end) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The classes of the activities MainActivity has started. */
    protected Set<String> started() {
        Set<String> names = new HashSet<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null) {
                names.add(intent.getComponent().getClassName());
            }
        }
        return names;
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }

    protected static boolean showing(Dialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected String string(int id) {
        return context.getString(id);
    }
}
