/*
 * Stand-in for the UVC camera library's BaseActivity (not served by any registry): an
 * AppCompatActivity whose queueEvent runs a task after a delay on a worker thread of its own.
 */
package com.serenegiant.common;

import android.support.v7.app.AppCompatActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BaseActivity extends AppCompatActivity {
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    protected final synchronized void queueEvent(Runnable task, long delayMillis) {
        worker.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }
}
