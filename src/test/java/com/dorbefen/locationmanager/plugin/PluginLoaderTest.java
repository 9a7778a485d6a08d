/*
 * Robolectric tests for PluginLoader's availability check, event recording and batch loading.
 * Before each test, the PluginLoader and TSConfig singletons are cleared and the manifest
 * meta-data gets a value that should fail verification. A list appender is also attached to
 * TSLog's logger. Assertions then count and inspect the captured Logback events and the Android
 * log entries from ShadowLog.
 */
package com.dorbefen.locationmanager.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A ListAppender keeps events in memory, but only after start() has run; it ignores events
     * before that.
     */
    private final ListAppender<ILoggingEvent> tsLog = new ListAppender<>();

    @Before
    public void setUp() throws Exception {
        // Static instances can outlive one test, so clearing them makes each test build fresh
        // ones.
        clearSingleton(PluginLoader.class);
        clearSingleton(TSConfig.class);
        Bundle metaData = new Bundle();
        metaData.putString("", "not-the-plugin-digest"); // the plugin's meta-data name is "" in this fragment
        // Writes into the shadow package info so that later meta-data reads see this Bundle.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        tsLog.start();
        ((Logger) TSLog.logger).addAppender(tsLog);
    }

    /**
     * Detaches the appender so the shared static logger stops feeding it after the test.
     */
    @After
    public void tearDown() {
        ((Logger) TSLog.logger).detachAppender(tsLog);
    }

    /**
     * Sets the static "instance" field to null, so both classes must keep that field name.
     */
    private static void clearSingleton(Class<?> type) throws Exception {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void pluginWithoutRecordedEventIsUnavailableWhenNotDebuggable() {
        assertFalse(PluginLoader.getInstance().isPluginAvailable(context));
        // Expects exactly one TSLog event, so any extra logging on this path fails the test.
        assertEquals(1, tsLog.list.size());
    }

    @Test
    public void pluginEventIsRecordedAndUnverifiedValueIsRejected() throws Exception {
        PluginLoader.getInstance().handleEvent(context, PluginLoader.EVENT_PLUGIN);

        // The new instance reads from the same prefs file, which shows that handleEvent stored the
        // value under the "" plugin name.
        clearSingleton(TSConfig.class); // a later start of the app reads it back
        assertEquals(PluginLoader.EVENT_PLUGIN, TSConfig.getInstance(context).getPluginForEvent(""));
        // Clearing the list leaves only the events from the following isPluginAvailable call.
        tsLog.list.clear();
        assertFalse(PluginLoader.getInstance().isPluginAvailable(context));
        assertTrue(tsLog.list.stream().anyMatch(e -> e.getFormattedMessage().contains(context.getPackageName())));
    }

    @Test
    public void loadPluginsLogsEachFailureAndGoesOn() throws Exception {
        // The JSON holds one known event, an unknown number (99) and a value that is not a number.
        JSONObject events = new JSONObject()
                .put("plugin", PluginLoader.EVENT_PLUGIN)
                .put("unknown", 99)
                .put("bad", "not a number");

        PluginLoader.getInstance().loadPlugins(context, events);

        List<ShadowLog.LogItem> errors = ShadowLog.getLogs();
        // Expects two Android error logs, one naming ClassNotFoundException and one naming
        // NullPointerException, plus a TSLog event that carries a throwable. This shows loading
        // continues past each failure.
        assertEquals(2, errors.stream().filter(item -> item.type == Log.ERROR).count());
        assertTrue(errors.stream().anyMatch(item -> item.msg.contains("ClassNotFoundException")));
        assertTrue(errors.stream().anyMatch(item -> item.msg.contains("NullPointerException")));
        assertTrue(tsLog.list.stream().anyMatch(e -> e.getThrowableProxy() != null));
    }
}
