package com.welreno.tango.player.views.listeners;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that turns the touches it is given into taps and vertical swipes. Subclasses
 * override the callbacks they want and pass each event to onTouch through super. A touch that
 * stays within the touch slop calls onClick(MotionEvent) with the lifting event, which calls
 * onClick(); a fast mostly-vertical movement calls onSwipeTop() (upwards) or onSwipeBottom()
 * (downwards) when the finger lifts.
 * <p>
 * Screen (raw) coordinates are used throughout: the drawer handle moves with the finger, and the
 * drawer hands events from several views (and events it makes itself) to the same listener, so
 * coordinates local to a view would not tell a tap from a drag.
 */
public class ExtendedTouchListener implements View.OnTouchListener {

    /**
     * Least vertical distance of a swipe, in dp.
     */
    private static final int SWIPE_MIN_DISTANCE_DP = 30;

    /**
     * The swipe velocity is measured over the last part of the movement, this long in ms.
     */
    private static final long VELOCITY_WINDOW_MS = 100;

    private static final int SAMPLE_COUNT = 8;

    private final int touchSlop;
    private final int swipeMinDistance;
    private final int swipeMinVelocity;

    private boolean tracking;
    private boolean tap;
    private float downX;
    private float downY;

    // Recent samples (time, y) of the current touch, in a ring.
    private final long[] sampleTimes = new long[SAMPLE_COUNT];
    private final float[] sampleY = new float[SAMPLE_COUNT];
    private int sampleCount;
    private int sampleNext;

    public ExtendedTouchListener(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        swipeMinVelocity = configuration.getScaledMinimumFlingVelocity();
        swipeMinDistance = (int) (SWIPE_MIN_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                tap = true;
                downX = x;
                downY = y;
                sampleCount = 0;
                sampleNext = 0;
                addSample(event.getEventTime(), y);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    return false;
                }
                addSample(event.getEventTime(), y);
                if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                    tap = false;
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (!tracking) {
                    return false;
                }
                tracking = false;
                if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                    tap = false;
                }

                if (tap) {
                    onClick(event);
                } else {
                    float distanceX = x - downX;
                    float distanceY = y - downY;
                    float velocityY = velocityY(event.getEventTime(), y);
                    if (Math.abs(distanceY) > Math.abs(distanceX)
                            && Math.abs(distanceY) > swipeMinDistance
                            && Math.abs(velocityY) > swipeMinVelocity) {
                        if (distanceY < 0) {
                            onSwipeTop();
                        } else {
                            onSwipeBottom();
                        }
                    }
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                tap = false;
                return false;

            default:
                return tracking;
        }
    }

    public void onClick() {
    }

    public void onClick(MotionEvent event) {
        onClick();
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    private void addSample(long time, float y) {
        sampleTimes[sampleNext] = time;
        sampleY[sampleNext] = y;
        sampleNext = (sampleNext + 1) % SAMPLE_COUNT;
        if (sampleCount < SAMPLE_COUNT) {
            sampleCount++;
        }
    }

    /**
     * Vertical speed in px/s between the oldest kept sample inside the velocity window and the
     * lifting point.
     */
    private float velocityY(long upTime, float upY) {
        long fromTime = upTime;
        float fromY = upY;
        for (int i = 1; i <= sampleCount; i++) {
            int index = (sampleNext - i + SAMPLE_COUNT) % SAMPLE_COUNT;
            if (upTime - sampleTimes[index] > VELOCITY_WINDOW_MS && fromTime != upTime) {
                break;
            }
            fromTime = sampleTimes[index];
            fromY = sampleY[index];
        }
        long elapsed = upTime - fromTime;
        if (elapsed <= 0) {
            return 0;
        }
        return (upY - fromY) * 1000f / elapsed;
    }
}
