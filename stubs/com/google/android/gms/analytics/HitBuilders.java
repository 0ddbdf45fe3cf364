/*
 * Stand-in for the legacy Google Analytics hit builders (see GoogleAnalytics): each builds the
 * parameter map of one hit, with the measurement protocol's parameter names.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    @SuppressWarnings("unchecked")
    public static class HitBuilder<T extends HitBuilder<T>> {
        protected final Map<String, String> mParams = new HashMap<>();

        HitBuilder(String hitType) {
            mParams.put("&t", hitType);
        }

        public T setCustomDimension(int index, String dimension) {
            mParams.put("&cd" + index, dimension);
            return (T) this;
        }

        /**
         * This method is protected in this stub, whereas in the real library set is public, so a
         * caller can put any measurement protocol parameter on a hit.
         */
        protected T set(String name, String value) {
            mParams.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) { return set("&ec", category); }
        public EventBuilder setAction(String action) { return set("&ea", action); }
        public EventBuilder setLabel(String label) { return set("&el", label); }
    }

    public static class SocialBuilder extends HitBuilder<SocialBuilder> {
        public SocialBuilder() {
            super("social");
        }

        public SocialBuilder setNetwork(String network) { return set("&sn", network); }
        public SocialBuilder setAction(String action) { return set("&sa", action); }
        public SocialBuilder setTarget(String target) { return set("&st", target); }
    }
}
