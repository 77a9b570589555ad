/*
 * Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics), which is not
 * served here: a hit is built as the map of its fields, for Tracker.send to log. Nothing leaves
 * the device.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builders for the two kinds of hit the app sends: events and exceptions.
 */
public class HitBuilders {

    /**
     * An event hit: category, action, label and value.
     */
    public static class EventBuilder {
        private final Map<String, String> fields = new LinkedHashMap<String, String>();

        public EventBuilder() {
            // Keys are plain names here; the library uses its own parameter keys, such as "&t" and
            // "&ec".
            fields.put("hitType", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(fields);
        }
    }

    /**
     * An exception hit: a description and whether it was fatal.
     */
    public static class ExceptionBuilder {
        private final Map<String, String> fields = new LinkedHashMap<String, String>();

        public ExceptionBuilder() {
            fields.put("hitType", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            fields.put("description", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            fields.put("fatal", Boolean.toString(fatal));
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(fields);
        }
    }
}
