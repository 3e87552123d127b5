package com.salesforce.marketingcloud.sfmcsdk.components.events;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Salesforce Marketing Cloud's EventManager (a push and marketing service, not
 * served): builds the custom events that SFMCSdk.track records.
 */
public final class EventManager {

    private EventManager() {
    }

    /**
     * Any name, even a blank one, gives an event in this stub, unlike the Marketing Cloud SDK,
     * which returns null for an invalid name.
     */
    public static Event customEvent(String name) {
        return new Event(name, Collections.emptyMap());
    }

    public static Event customEvent(String name, Map<String, String> attributes) {
        return new Event(name, new LinkedHashMap<>(attributes));
    }

    public static final class Event {
        private final String name;
        private final Map<String, String> attributes;

        private Event(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }

        public JSONObject toJson() {
            try {
                return new JSONObject().put("name", name).put("attributes", new JSONObject(attributes));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
