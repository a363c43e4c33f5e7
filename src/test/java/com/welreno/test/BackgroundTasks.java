package com.welreno.test;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's AsyncTasks (its HTTP requests and the Realm writes that follow them) one after
 * another on a worker thread, as AsyncTask's serial executor does, and counts them, so a test can
 * wait until every request the app chained has ended: then nothing of the test is left running into
 * the next one.
 *
 * A task runs only while the test's thread waits (sleep, settle, HoloTestCase.waitUntil), not while
 * it runs the main looper. Realm shows the main thread another thread's commits only between two of
 * its messages; the Realm stand-in shows every write at once, so a catalogue sync running beside the
 * main looper could change the objects a message is in the middle of reading.
 */
public class BackgroundTasks extends ExternalResource {
    private static volatile BackgroundTasks current;
    private final AtomicInteger running = new AtomicInteger();
    private final ReentrantLock turn = new ReentrantLock(true);
    private ExecutorService worker;

    @Override
    protected void before() {
        turn.lock();
        current = this;
        worker = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            worker.execute(() -> {
                try {
                    turn.lockInterruptibly();
                } catch (InterruptedException e) {
                    running.decrementAndGet();
                    return;
                }
                try {
                    task.run();
                } finally {
                    turn.unlock();
                    running.decrementAndGet();
                }
            });
        });
    }

    @Override
    protected void after() {
        worker.shutdownNow();
        current = null;
        turn.unlock();
    }

    /** Waits on the test's thread, the app's tasks running meanwhile. */
    public static void sleep(long millis) throws InterruptedException {
        BackgroundTasks tasks = current;
        if (tasks == null || !tasks.turn.isHeldByCurrentThread()) {
            Thread.sleep(millis);
            return;
        }
        tasks.turn.unlock();
        try {
            Thread.sleep(millis);
        } finally {
            tasks.turn.lock();
        }
    }

    /** Settles the current test's tasks (see settle), or idles the main looper where no test has them. */
    public static void settleAll() {
        BackgroundTasks tasks = current;
        if (tasks == null) {
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        try {
            tasks.settle();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until no task is queued or running and nothing is due on the main thread. */
    public void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            sleep(10);
        }
        fail("background requests still running");
    }
}
