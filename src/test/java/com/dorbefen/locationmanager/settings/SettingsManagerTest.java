/*
 * Robolectric tests for SettingsManager's licence check and settings loading. Each test instance
 * registers on the default EventBus before the test and unregisters after it, collecting the
 * SettingsFailureEvents posted meanwhile so the tests can count them. The licence tests set the
 * manifest meta-data key. The loading test reaches the private loaded flag and methods by
 * reflection and restores the static state in finally.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Starts empty in every test, because JUnit creates a new test object for each method.
     */
    private final List<SettingsFailureEvent> failures = new ArrayList<>();

    @Subscribe
    public void onSettingsFailure(SettingsFailureEvent event) {
        failures.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering stops the static default bus from keeping and calling old test objects.
        EventBus.getDefault().unregister(this);
    }

    /**
     * With null the Bundle stays empty, so no licence key is declared.
     */
    private void declareLicenseKey(String key) {
        Bundle metaData = new Bundle();
        if (key != null) {
            metaData.putString("", key); // the licence key's meta-data name is "" in this fragment
        }
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
    }

    @Test
    public void licenceKeyThatDoesNotMatchThePackageIsRefused() {
        declareLicenseKey("not-a-valid-key");

        // Expects one failure whose message is the package name, plus an INFO log containing that
        // name as a boxed row.
        assertFalse(SettingsManager.isLicensed(context));

        assertEquals(1, failures.size());
        assertEquals(context.getPackageName(), failures.get(0).getMessage());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.type == Log.INFO
                && item.msg.contains(TSLog.boxRow(context.getPackageName()))));
    }

    @Test
    public void missingLicenceKeyIsRefusedWithoutThePackage() {
        declareLicenseKey(null);

        assertFalse(SettingsManager.isLicensed(context));

        assertEquals(1, failures.size());
        // Without a key, the message is expected to be empty rather than the package name.
        assertEquals("", failures.get(0).getMessage());
    }

    @Test
    public void activationReportsAFailedLicence() {
        declareLicenseKey("not-a-valid-key");

        // activateLicense returns nothing, so the posted failure is the only result checked.
        SettingsManager.activateLicense(context);

        assertEquals(1, failures.size());
    }

    /**
     * minimum, skipLoad and keepExisting keep their field defaults of null and false.
     */
    private static SettingSpec spec(String key, int type, Object defaultValue, String setter) {
        SettingSpec spec = new SettingSpec();
        spec.key = key;
        spec.type = type;
        spec.defaultValue = defaultValue;
        spec.setter = setter;
        return spec;
    }

    @Test
    public void settingsAreLoadedOnceLoadSettingsHasRun() throws Exception {
        // Depends on the private names loaded, refreshSettings and loadSettings.
        Field loaded = SettingsManager.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        Method refreshSettings = SettingsManager.class.getDeclaredMethod("refreshSettings", Context.class);
        Method loadSettings = SettingsManager.class.getDeclaredMethod("loadSettings", JSONObject.class);
        refreshSettings.setAccessible(true);
        loadSettings.setAccessible(true);
        try {
            // Resets loaded in case an earlier test left it set.
            loaded.set(null, false);
            // Adds to the shared static list, which the finally block clears.
            SettingsManager.settings.add(spec("maxRetry", 1, 3, "setMaxRetry"));
            SettingsManager.settings.add(spec("headless", 3, false, "setHeadless"));
            assertFalse(SettingsManager.isLoaded());

            // Before any load, refresh already gives maxRetry its default of 3.
            refreshSettings.invoke(null, context);
            assertEquals(Integer.valueOf(3), SettingsManager.maxRetry);

            // TRACE is asserted below even though this JSON carries no log level.
            loadSettings.invoke(null, new JSONObject().put("maxRetry", 7).put("headless", true));

            assertTrue(SettingsManager.isLoaded());
            assertEquals(Integer.valueOf(7), SettingsManager.maxRetry);
            assertEquals(Boolean.TRUE, SettingsManager.headless);
            assertEquals(Level.TRACE, ((Logger) TSLog.logger).getLevel());
        } finally {
            // Resets every static this test changed. Setting the level to null makes the Logback
            // logger inherit its parent's level again.
            loaded.set(null, false);
            SettingsManager.settings.clear();
            SettingsManager.maxRetry = null;
            SettingsManager.headless = null;
            ((Logger) TSLog.logger).setLevel(null);
        }
    }
}
