/*
 * Keeps DisplayUtilities informed of whether the navigation bar is visible and keeps hiding the
 * bar while it is shown. The constructor attaches the listener to the window's decor view and adds
 * a lifecycle observer. Each visibility change cancels any pending hide attempt. A visible bar
 * starts a loop that first tries to hide it after 3000 ms and then every 500 ms, until the next
 * change or ON_STOP clears the handler.
 */
package com.welreno.tango.player;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.welreno.tango.player.utilities.DisplayUtilities;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Keeps the navigation bar hidden: once it becomes visible, it waits a moment and then repeatedly
 * attempts to hide it until the visibility changes again or the lifecycle stops.
 */
public class HoloOnSystemUiVisibilityChangeListener implements View.OnSystemUiVisibilityChangeListener {
    private final String TAG = HoloOnSystemUiVisibilityChangeListener.class.getSimpleName();
    /**
     * The weak reference means the listener does not keep the window alive, so get() can return
     * null later, and that null is passed on to hideNavigation as it is.
     */
    private final WeakReference<Window> windowWR;
    private final Handler handler;

    public HoloOnSystemUiVisibilityChangeListener(@NonNull Window window, Lifecycle lifecycle) {
        Objects.requireNonNull(window);
        this.windowWR = new WeakReference<>(window);
        // A Handler built with no arguments binds to the current thread's Looper, so the
        // constructor must run on a thread that has one, such as the main thread.
        this.handler = new Handler();
        this.windowWR.get().getDecorView().setOnSystemUiVisibilityChangeListener(this);

        lifecycle.addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            protected void onStop() {
                // A null token removes every pending runnable on this handler, which ends the hide
                // loop before the bar is reported as hidden.
                handler.removeCallbacksAndMessages(null);
                DisplayUtilities.updateNavigationVisible(false);
            }
        });
    }

    @Override
    public void onSystemUiVisibilityChange(int state) {
        handler.removeCallbacksAndMessages(null);
        // A cleared SYSTEM_UI_FLAG_FULLSCREEN bit counts as the bar being shown: a state of 0
        // takes this branch, while a state with only that bit set goes to the else branch.
        if ((state & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            Log.d(TAG, "Navigation bar is visible");
            DisplayUtilities.updateNavigationVisible(true);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Attempting to hide the navigation bar");
                    DisplayUtilities.hideNavigation(windowWR.get());
                    // The runnable posts itself again, so the loop ends only when
                    // removeCallbacksAndMessages runs on the next visibility change or on ON_STOP.
                    handler.postDelayed(this, 500);
                }
            }, 3000);
        } else {
            Log.d(TAG, "Navigation bar is hidden");
            DisplayUtilities.updateNavigationVisible(false);
        }
    }
}
