package com.welreno.tango.player.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.welreno.tango.player.utilities.AnalyticsUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The analytics backend handed to every AnalyticsWatcher. Each hit goes to Google Analytics through
 * AnalyticsUtility, whose tracker is made here if nothing made it before, and to Mixpanel under the
 * same token the application uses. Events and timings keep Google Analytics' shape (category,
 * action or variable, label, value); in Mixpanel the category is the event name and the rest are
 * its properties.
 */
public class AnalyticsProvider {

    private static final String TAG = AnalyticsProvider.class.getSimpleName();
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    private static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";

    private static final String SCREEN_EVENT = "Screen";
    private static final String TIMING_EVENT_SUFFIX = " Timing";

    private final MixpanelAPI mixpanel;

    public AnalyticsProvider(Context context) {
        Context application = context.getApplicationContext();
        mixpanel = MixpanelAPI.getInstance(application, MIXPANEL_TOKEN);
        // AnalyticsUtility's log methods need its tracker.
        if (AnalyticsUtility.tracker == null) {
            AnalyticsUtility.tracker = GoogleAnalytics.getInstance(application).newTracker(GA_TRACKING_ID);
        }
    }

    public void logEvent(String category, String action, String label) {
        JSONObject properties = new JSONObject();
        put(properties, "action", action);
        put(properties, "label", label);
        mixpanel.track(category, properties);
        AnalyticsUtility.logEvent(new HitBuilders.EventBuilder(category, action).setLabel(label));
    }

    /**
     * The value is a count, a duration in ms or a code, as the watcher chooses; int values widen
     * to this overload.
     */
    public void logEvent(String category, String action, String label, long value) {
        JSONObject properties = new JSONObject();
        put(properties, "action", action);
        put(properties, "label", label);
        put(properties, "value", value);
        mixpanel.track(category, properties);
        AnalyticsUtility.logEvent(new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(value));
    }

    public void logTiming(String category, String variable, String label, long millis) {
        JSONObject properties = new JSONObject();
        put(properties, "variable", variable);
        put(properties, "label", label);
        put(properties, "duration_ms", millis);
        mixpanel.track(category + TIMING_EVENT_SUFFIX, properties);
        AnalyticsUtility.logTiming(new HitBuilders.TimingBuilder(category, variable, millis).setLabel(label));
    }

    public void logScreen(String screenName) {
        JSONObject properties = new JSONObject();
        put(properties, "name", screenName);
        mixpanel.track(SCREEN_EVENT, properties);
        AnalyticsUtility.logScreen(screenName);
    }

    private static void put(JSONObject properties, String key, Object value) {
        try {
            properties.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "Analytics property " + key + " dropped", e);
        }
    }
}
