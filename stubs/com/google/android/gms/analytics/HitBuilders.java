// Stand-in for Google Analytics' HitBuilders: each builder gives a map of what was set.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class HitBuilder {
        /**
         * Keys here are plain names such as "category" and "cd1"; the library's builders use
         * parameter keys such as "&ec" and "&cd1".
         */
        final Map<String, String> hit = new HashMap<String, String>();

        public HitBuilder setCustomDimension(int index_, String dimension_) {
            hit.put("cd" + index_, dimension_);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            hit.put("type", "event");
        }

        public EventBuilder setCategory(String category_) {
            hit.put("category", category_);
            return this;
        }

        public EventBuilder setAction(String action_) {
            hit.put("action", action_);
            return this;
        }

        public EventBuilder setLabel(String label_) {
            hit.put("label", label_);
            return this;
        }

        public EventBuilder setValue(long value_) {
            hit.put("value", Long.toString(value_));
            return this;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            hit.put("type", "screenview");
        }
    }
}
