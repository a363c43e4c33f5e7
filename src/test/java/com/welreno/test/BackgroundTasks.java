package com.welreno.test;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's AsyncTasks (its HTTP requests) one after another on a worker thread, as AsyncTask's
 * serial executor does, and counts them, so a test can wait until every request the app chained
 * has ended: then nothing of the test is left running into the next one.
 */
public class BackgroundTasks extends ExternalResource {
    private final AtomicInteger running = new AtomicInteger();
    private ExecutorService worker;

    @Override
    protected void before() {
        worker = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            worker.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    @Override
    protected void after() {
        worker.shutdownNow();
    }

    /** Idles the main looper until no task is queued or running and nothing is due on the main thread. */
    public void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("background requests still running");
    }
}
