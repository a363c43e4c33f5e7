// Stands in for Google Play services' com.google.android.gms.analytics.Tracker. Nothing is sent anywhere:
// each hit, with the tracker's own parameters (tracking id "&tid", screen name "&cd") merged in, is
// recorded for a run or a test to read (getSentHits).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final Map<String, String> trackerParams = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(String trackingId) {
        trackerParams.put("&tid", trackingId);
    }

    /** The screen name goes with this and every later hit. */
    public synchronized void setScreenName(String screenName) {
        trackerParams.put("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(trackerParams);
        hit.putAll(params);
        sentHits.add(Collections.unmodifiableMap(hit));
    }

    /** The hits sent so far, oldest first (a copy). */
    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<>(sentHits));
    }

    public synchronized void clearSentHits() {
        sentHits.clear();
    }
}
