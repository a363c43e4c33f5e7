// Stands in for Google Play services' com.google.android.gms.analytics.HitBuilders: builders of the
// parameter maps of analytics hits, with Measurement Protocol keys ("&t" hit type, "&cdN" custom dimension
// N, "&sc" session control, "&ec/&ea/&el/&ev" event, "&utc/&utv/&utt/&utl" timing).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<>();

        HitBuilder(String hitType) {
            params.put("&t", hitType);
        }

        protected T set(String key, String value) {
            params.put(key, value);
            return self();
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }

        /** Custom dimension number index (1 and up) of this hit. */
        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        /** A copy of the hit's parameters, for Tracker.send. */
        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder(String category, String action) {
            this();
            set("&ec", category);
            set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }

        /** This hit starts a new session. */
        public ScreenViewBuilder setNewSession() {
            return set("&sc", "start");
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            super("timing");
        }

        /** @param value the time taken, in milliseconds */
        public TimingBuilder(String category, String variable, long value) {
            this();
            set("&utc", category);
            set("&utv", variable);
            set("&utt", Long.toString(value));
        }

        public TimingBuilder setLabel(String label) {
            return set("&utl", label);
        }
    }
}
