package com.welreno.tango.player.analytics;

import android.app.Application;

import com.welreno.tango.player.analytics.watchers.AnalyticsWatcher;
import com.welreno.tango.player.analytics.watchers.CaptureAnalyticsWatcher;
import com.welreno.tango.player.analytics.watchers.DownloadAnalyticsWatcher;
import com.welreno.tango.player.analytics.watchers.HologramControlsAnalyticsWatcher;
import com.welreno.tango.player.analytics.watchers.HologramTransformWatcher;
import com.welreno.tango.player.analytics.watchers.PlacementAnalyticsWatcher;
import com.welreno.tango.player.analytics.watchers.PoseDeleteAnalyticsWatcher;
import com.welreno.tango.player.analytics.watchers.PromotionAnalyticsWatcher;
import com.welreno.tango.player.analytics.watchers.SaveAndShareAnalyticsWatcher;
import com.welreno.tango.player.analytics.watchers.ScreenWatcher;

/**
 * Sets up analytics at application start: one AnalyticsProvider, and every watcher started on it.
 * The watchers register on the app's static events, so they live as long as the process.
 */
public class AnalyticsManager {

    private AnalyticsManager() {
    }

    public static void create(Application application) {
        AnalyticsProvider provider = new AnalyticsProvider(application);
        AnalyticsWatcher[] watchers = {
                new ScreenWatcher(),
                new CaptureAnalyticsWatcher(),
                new DownloadAnalyticsWatcher(),
                new PlacementAnalyticsWatcher(),
                new PoseDeleteAnalyticsWatcher(),
                new PromotionAnalyticsWatcher(),
                new SaveAndShareAnalyticsWatcher(),
                new HologramControlsAnalyticsWatcher(),
                new HologramTransformWatcher()
        };

        for (AnalyticsWatcher watcher : watchers) {
            watcher.beginWatching(application, provider);
        }
    }
}
