// Stands in for Google Play services' com.google.android.gms.analytics.GoogleAnalytics: where Trackers
// come from (AnalyticsUtility.tracker is one).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker that sends to the property with this tracking id. */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
