/*
 * Sends analytics hits through one shared Google Analytics Tracker and sets custom dimension 1 on
 * each event, screen and timing hit before it is sent. The static tracker must be assigned before
 * any log method runs. isInternalUser returns false, so every hit currently gets the public label.
 */
package com.welreno.tango.player.utilities;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * A class for managing analytics tracking
 */
public class AnalyticsUtility {
    /**
     * Assigned from outside this class; each log method dereferences it without a null check.
     */
    public static Tracker tracker;

    /**
     * @return whether the user is an internal user
     */
    private static boolean isInternalUser() {
        return false;
    }

    /**
     * Log an event
     */
    public static void logEvent(HitBuilders.EventBuilder builder) {
        if (isInternalUser()) {
            builder.setCustomDimension(1, "Acme Internal");
        } else {
            builder.setCustomDimension(1, "Public");
        }
        tracker.send(builder.build());
    }

    /**
     * Log a screen
     */
    public static void logScreen(String screenName) {
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        if (isInternalUser()) {
            builder.setCustomDimension(1, "Acme Internal");
        } else {
            builder.setCustomDimension(1, "Public");
        }
        // The screen name is stored on the tracker, so later hits also carry it; each screen hit
        // also starts a new session.
        tracker.setScreenName(screenName);
        tracker.send(builder.setNewSession().build());
    }

    /**
     * Log time
     */
    public static void logTiming(HitBuilders.TimingBuilder builder) {
        if (isInternalUser()) {
            builder.setCustomDimension(1, "Acme Internal");
        } else {
            builder.setCustomDimension(1, "Public");
        }
        tracker.send(builder.build());
    }
}
