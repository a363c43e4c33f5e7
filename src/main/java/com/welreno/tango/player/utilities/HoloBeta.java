/*
 * Defines the track-event API path and its payload type. A payload holds an action, normally one
 * of the EVENT_ constants, and an optional pose id.
 */
package com.welreno.tango.player.utilities;

public class HoloBeta {
    public static final String USER_TRACK_EVENT = "/api/v1/holobeta/track_event";
    public static class TrackEventData {
        public static final String EVENT_VIDEO = "video";
        public static final String EVENT_PHOTO = "photo";
        public static final String EVENT_SHARE = "share";
        public static final String EVENT_DROP = "drop";
        public String pose_id;
        /**
         * Package-private, so outside code sets it only through the constructor.
         */
        String action;
        public TrackEventData(String action) {
            this.action = action;
        }
    }
}
