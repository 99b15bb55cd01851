/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package com.atakmap.app.preferences;

import android.graphics.drawable.Drawable;
import android.preference.PreferenceFragment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** ATAK's Tools preferences: keeps the pages that plug-ins register, by key. */
public class ToolsPreferenceFragment {
    private static final Map<String, ToolPreference> registered = new ConcurrentHashMap<>();

    public static void register(ToolPreference preference) {
        registered.put(preference.key, preference);
    }

    public static void unregister(String key) {
        registered.remove(key);
    }

    /** The page registered under this key, as the host opens it; null when there is none. */
    public static ToolPreference getPreference(String key) {
        return registered.get(key);
    }

    public static class ToolPreference {
        private final String key;
        private final PreferenceFragment fragment;

        public ToolPreference(String title, String summary, String key, Drawable icon, PreferenceFragment fragment) {
            this.key = key;
            this.fragment = fragment;
        }

        public PreferenceFragment getFragment() {
            return fragment;
        }
    }
}
