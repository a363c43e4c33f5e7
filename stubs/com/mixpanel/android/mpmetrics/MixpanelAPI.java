// Stands in for Mixpanel's com.mixpanel.android.mpmetrics.MixpanelAPI (analytics and people profiles).
// Nothing goes over the network: what the app gives it (events with properties, identities, people
// properties, push sender) is kept per project token, and flush() moves the queued events and people
// updates to "sent" lists a test can read.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MixpanelAPI {

    /** The people-profile side of the API. */
    public interface People {
        void identify(String distinctId);

        void set(String propertyName, Object value);

        /** Registers for push with this GCM sender id. */
        void initPushHandling(String senderID);

        /** The push registration id, or null until a registration has come in (see GCMReceiver). */
        String getPushRegistrationId();
    }

    /** One tracked event: its name, its properties (a copy) and who did it. */
    public static final class Event {
        public final String name;
        public final JSONObject properties;
        public final String distinctId;

        Event(String name, JSONObject properties, String distinctId) {
            this.name = name;
            this.properties = properties;
            this.distinctId = distinctId;
        }
    }

    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    private final PeopleImpl people = new PeopleImpl();
    private final List<Event> queuedEvents = new ArrayList<>();
    private final List<Event> sentEvents = new ArrayList<>();
    private final List<Map<String, Object>> queuedPeopleUpdates = new ArrayList<>();
    private final List<Map<String, Object>> sentPeopleUpdates = new ArrayList<>();
    private String distinctId;

    private MixpanelAPI() {
    }

    /** One instance per project token. */
    public static MixpanelAPI getInstance(Context context, String token) {
        synchronized (instances) {
            MixpanelAPI instance = instances.get(token);
            if (instance == null) {
                instance = new MixpanelAPI();
                instances.put(token, instance);
            }
            return instance;
        }
    }

    static Collection<MixpanelAPI> allInstances() {
        synchronized (instances) {
            return new ArrayList<>(instances.values());
        }
    }

    /** Test hook: forgets every instance and what it was given. */
    public static void clearInstances() {
        synchronized (instances) {
            instances.clear();
        }
    }

    public synchronized void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    public synchronized String getDistinctId() {
        return distinctId;
    }

    /** Queues an event; properties may be null. */
    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject copy;
        try {
            copy = properties != null ? new JSONObject(properties.toString()) : new JSONObject();
        } catch (JSONException e) {
            copy = new JSONObject();
        }
        queuedEvents.add(new Event(eventName, copy, distinctId));
    }

    public People getPeople() {
        return people;
    }

    /** Sends the queued events and people updates (here: moves them to the sent lists). */
    public synchronized void flush() {
        sentEvents.addAll(queuedEvents);
        queuedEvents.clear();
        sentPeopleUpdates.addAll(queuedPeopleUpdates);
        queuedPeopleUpdates.clear();
    }

    /** The events tracked so far and not yet flushed, oldest first. */
    public synchronized List<Event> getQueuedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(queuedEvents));
    }

    /** The events sent by flush() so far, oldest first. */
    public synchronized List<Event> getSentEvents() {
        return Collections.unmodifiableList(new ArrayList<>(sentEvents));
    }

    /** The people properties set so far, latest value per name. */
    public synchronized Map<String, Object> getPeopleProperties() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(people.properties));
    }

    /** The people profile's distinct id, or null before People.identify. */
    public synchronized String getPeopleDistinctId() {
        return people.distinctId;
    }

    /** The GCM sender id given to initPushHandling, or null. */
    public synchronized String getPushSenderId() {
        return people.pushSenderId;
    }

    /** The people updates sent by flush() so far, oldest first; each has "$distinct_id" and "$set". */
    public synchronized List<Map<String, Object>> getSentPeopleUpdates() {
        return Collections.unmodifiableList(new ArrayList<>(sentPeopleUpdates));
    }

    synchronized void setPushRegistrationId(String registrationId) {
        people.pushRegistrationId = registrationId;
    }

    private class PeopleImpl implements People {
        private final Map<String, Object> properties = new LinkedHashMap<>();
        private String distinctId;
        private String pushSenderId;
        private String pushRegistrationId;

        @Override
        public void identify(String distinctId) {
            synchronized (MixpanelAPI.this) {
                this.distinctId = distinctId;
            }
        }

        @Override
        public void set(String propertyName, Object value) {
            synchronized (MixpanelAPI.this) {
                properties.put(propertyName, value);
                Map<String, Object> update = new LinkedHashMap<>();
                update.put("$distinct_id", distinctId);
                update.put("$set", Collections.singletonMap(propertyName, value));
                queuedPeopleUpdates.add(Collections.unmodifiableMap(update));
            }
        }

        @Override
        public void initPushHandling(String senderID) {
            synchronized (MixpanelAPI.this) {
                this.pushSenderId = senderID;
            }
        }

        @Override
        public String getPushRegistrationId() {
            synchronized (MixpanelAPI.this) {
                return pushRegistrationId;
            }
        }
    }
}
