/*
 * Stores one integer event per plugin name in a private SharedPreferences file, behind one lazily
 * created shared instance. Callers fetch it with getInstance, then write with setPluginForEvent
 * and read with getPluginForEvent, both keyed by the prefix plus the plugin name.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

// Keeps the event that each plugin answers in the app's SharedPreferences.
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    private static final String EVENT_PREFIX = "pluginEvent.";

    /**
     * The tests null this field by reflection under the name "instance", so renaming it breaks
     * them.
     */
    private static TSConfig instance;

    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            // Keeping only the application context means the singleton holds no shorter-lived
            // context.
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setPluginForEvent(int event, String pluginName) {
        // Note that the event comes first; plugin "foo" is stored under "pluginEvent.foo". apply()
        // updates memory at once and writes to disk later.
        prefs.edit().putInt(EVENT_PREFIX + pluginName, event).apply();
    }

    public int getPluginForEvent(String pluginName) {
        // Returns 0 when nothing was stored, which looks the same as a stored 0.
        return prefs.getInt(EVENT_PREFIX + pluginName, 0);
    }
}
