/*
 * Keeps the location tracker's configuration as public static fields and mirrors it in
 * SharedPreferences, driven by the list of SettingSpec entries in settings. refreshSettings must
 * run first because it assigns prefs, which every read and write uses. It then either runs the
 * license check or, for a non-debuggable app, calls applyDefaults. loadSettings takes a JSON
 * config and, for each spec key present, parses and clamps the value, passes it through an
 * optional reflective static setter, stores it in the static field with the same name, and queues
 * it for one batched preference write. checkSignature compares a digest of the package name with a
 * manifest license key and, on any failure, logs a notice and posts a SettingsFailureEvent.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each SettingSpec read here supplies key, which is both the preference key and the name of the
 * static field to set; type, one of the TYPE_ constants; defaultValue; an optional static setter
 * name; an optional minimum; skipLoad, which excludes the key from loadSettings; and keepExisting,
 * which stops applyDefaults from overwriting a stored value.
 */
@SuppressWarnings("unused")
public class SettingsManager {
    // Value types of a SettingSpec
    private static final int TYPE_STRING = 0;
    private static final int TYPE_INT = 1;
    private static final int TYPE_FLOAT = 2;
    private static final int TYPE_BOOLEAN = 3;
    private static final int TYPE_LONG = 4;
    /**
     * JSON objects and arrays have no native SharedPreferences type, so writePreference stores
     * them with toString and readPreference parses them back.
     */
    private static final int TYPE_JSON_OBJECT = 5;
    private static final int TYPE_JSON_ARRAY = 6;

    /////////////////////////////////////////////////////////////
    ////////////////////// Settings /////////////////////////////
    /////////////////////////////////////////////////////////////
    public static final String keySeparator = Application.decodeString("");
    /////////////////////////////////////////////////////////////
    public static final String keySuffix = Application.decodeString("");
    /////////////////////////////////////////////////////////////
    public static final String defaultPrefix = Application.decodeString("");
    /////////////////////////////////////////////////////////////
    public static final String DEFAULT_NOTIFICATION_TITLE = Application.decodeString("");
    /////////////////////////////////////////////////////////////
    public static final String emptyKey = "";
    /////////////////////////////////////////////////////////////
    public static final String emptyValue = "";
    /////////////////////////////////////////////////////////////
    public static final String DEFAULT_NOTIFICATION_TEXT = Application.decodeString("");
    /////////////////////////////////////////////////////////////
    public static final String emptyName = "";
    /////////////////////////////////////////////////////////////
    public static final String emptyPath= "";
    /////////////////////////////////////////////////////////////
    public static final String defaultUserAgent = Application.decodeString("");
    /////////////////////////////////////////////////////////////
    private static final String keyPrefix = Application.decodeString("");
    /////////////////////////////////////////////////////////////
    public static final String logTag = Application.decodeString("");
    /////////////////////////////////////////////////////////////
    public static final String emptyUrl = "";
    /////////////////////////////////////////////////////////////
    public static final String emptyMessage = "";
    /////////////////////////////////////////////////////////////
    public static final String errorTag = Application.decodeString("");
    /////////////////////////////////////////////////////////////
    public static final int oneValue = 1;
    /////////////////////////////////////////////////////////////
    public static final int negativeOne = -1;
    /**
     * disabledValue, unsetValue and negativeOne all hold -1, so comparing against any one of them
     * gives the same result.
     */
    public static final int disabledValue = -1;
    public static final int unsetValue = -1;
    /////////////////////////////////////////////////////////////
    public static final int zeroValue = 0;
    public static final int zeroCount = 0;
    /////////////////////////////////////////////////////////////
    public static final int defaultLogLevel = 5;
    public static final int defaultMaxHistory = 3;
    public static final int minRadius = 25;
    /////////////////////////////////////////////////////////////
    public static final long longTimeoutMillis = 10000L;
    public static final long oneSecondMillis = 1000L;
    public static final long tenSecondsMillis = 10000L;
    public static final long defaultIntervalMillis = 1000L;
    public static final long zeroDelay = 0L;
    /////////////////////////////////////////////////////////////
    public static final long shortIntervalSeconds = 5L;
    /////////////////////////////////////////////////////////////
    public static final Integer zeroInteger   = 0;
    public static final Integer defaultLevel  = zeroInteger;
    public static final Integer minuteMillis  = 60000;
    public static final Integer defaultHeartbeat = 60;
    public static final Integer defaultMinRadius = 25;
    public static final Float defaultMultiplier = 1.0f;
    public static final Float accuracyThreshold   = 10f;
    public static final Float defaultAccuracyScale = 100f;
    public static final float maxAccuracyMeters    = 100f;
    /////////////////////////////////////////////////////////////
    public static final boolean trimDefault     = false;
    public static final boolean enabledDefault  = true;
    public static final boolean debugDefault    = false;
    public static final boolean verboseDefault  = false;
    public static final boolean persistDefault  = true;
    public static final boolean resetDefault    = false;
    public static final boolean headlessDefault = false;

    /////////////////////////////////////////////////////////////
    public static final String nullName = null;
    public static final Boolean defaultBoolean = false;
    /////////////////////////////////////////////////////////////
    public static final boolean legacyFlag = false;
    public static final boolean strictMode = false;
    public static final boolean autoRecover = true;
    public static final boolean useBarometer = false;
    /////////////////////////////////////////////////////////////
    public static ArrayList<String> enabledKeys = new ArrayList<>();
    /////////////////////////////////////////////////////////////
    public static ArrayList<SettingSpec> settings = new ArrayList<>();
    /////////////////////////////////////////////////////////////
    public static final int batteryThreshold = 75;
    /**
     * Read by isConfigured through unboxing.
     */
    public static Boolean configured = defaultBoolean;
    /////////////////////////////////////////////////////////////
    private static boolean initialized = false;
    /**
     * When true, refreshSettings runs checkSignature instead of deciding whether to apply
     * defaults.
     */
    private static boolean forceRefresh = false;
    private static boolean refreshRequested = false;
    /**
     * Set by readLicenseKey only when the manifest meta-data entry exists; it takes part in the
     * default-applying condition in refreshSettings.
     */
    private static boolean keyFound = false;
    private static boolean paused = false;
    /**
     * Recomputed at the start of each checkSignature call; reportSettingsFailure reads it to swap
     * in its fixed title and message.
     */
    private static boolean debuggable = false;
    /**
     * Becomes true at the end of loadSettings, even if some keys failed to parse; isLoaded reports
     * it.
     */
    private static boolean loaded = false;
    /////////////////////////////////////////////////////////////
    public static Integer logLevel = defaultLogLevel;
    public static Integer maxHistory = defaultMaxHistory;
    /////////////////////////////////////////////////////////////
    public static Integer maxRetry;
    public static Boolean autoStart;
    public static Boolean isLogging;
    public static Boolean startOnBoot;
    public static Boolean stopOnTerminate;
    public static Boolean motionActive;
    public static Boolean motionEnabled;
    public static Boolean geofencesEnabled;
    public static Boolean accuracyOverridden;
    public static Boolean oreoOrLater;
    public static Boolean dailyRollover;
    public static Boolean encrypted;
    public static Integer syncThreshold;
    public static Integer maxDaysToPersist;
    public static Integer sensorCount;

    public static Integer locationUpdateInterval;

    public static String serverUrl;
    public static String fallbackUrl;

    public static Integer desiredAccuracy;
    public static Integer maxRecordCount;
    public static Integer notificationPriority;
    public static String  notificationChannel;
    public static String headlessTask;
    public static String notificationTitle;
    public static String notificationText;

    public static String authToken;

    public static Integer minDistanceFilter;
    public static Integer distanceFilter;
    public static Integer activityRecognitionInterval;
    public static Float stopTimeout;
    public static String activityRecognitionMode;
    public static Boolean adaptive;
    public static Float defaultAccuracy;
    public static Float accuracyScale;
    public static Float accuracyThresholdValue;
    public static ArrayList<Integer> activityTypes;
    public static Long lastLocationTime;
    public static JSONObject extras;
    public static String deviceToken;
    public static Boolean persistEnabled;

    public static Long timeoutMillis;
    public static Long activityInterval;
    public static Long maxRecordAge;
    public static Long minRecordAge;
    public static Long maxRetryDelay;

    public static Boolean stopOnStationary;
    public static Float motionThreshold;
    public static Integer heartbeatRate;

    public static Boolean accelerometerEnabled;

    public static Boolean geofenceEnabled;
    public static Integer syncBatchSize;
    public static Boolean autoSync;
    public static Boolean heartbeatEnabled;
    public static Boolean trackingEnabled;

    public static JSONObject requestHeaders;
    public static String userAgent;

    public static String licenseKey;

    public static String sessionId;
    public static Boolean setupDone;

    public static JSONArray geofenceList;
    public static JSONObject pluginConfig;
    public static String pluginId;
    public static String tenantId;

    public static String localeOverride;

    public static Boolean headless;

    /**
     * Assigned only in refreshSettings; until then every method that reads or edits preferences
     * would dereference null.
     */
    private static SharedPreferences prefs;

    /**
     * On API 26 or later, the field is set to true before it is returned; on older releases the
     * method returns whatever oreoOrLater already holds.
     */
    private static boolean supportsOreo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            oreoOrLater = true;
        }
        return oreoOrLater;
    }

    private static boolean getPersistEnabled() {
        return persistEnabled;
    }

    private static long getLastLocationTime() { return lastLocationTime; }

    /**
     * An empty token is reported as null, so callers only need to test for null; a null field
     * would throw on isEmpty.
     */
    private static String getDeviceToken() { return !deviceToken.isEmpty() ? deviceToken : null; }

    private static JSONObject getExtras() { return extras; }

    private static String getSessionId() { return sessionId; }
    private static Integer getDistanceFilter() { return distanceFilter;}

    /**
     * Falls back to a fixed decoded identifier when no pluginId has been set.
     */
    private static String getPluginId() { return (pluginId != null) ? pluginId : Application.decodeString(""); }
    private static String getTenantId() { return tenantId; }

    private static Integer getMinDistanceFilter() { return minDistanceFilter; }
    private static boolean isHeadless() { return headless; }

    /**
     * An empty override maps to null, meaning no locale override.
     */
    private static String getLocaleOverride() { return !localeOverride.isEmpty() ? localeOverride : null; }

    private static Integer getMaxRecordCount() { return maxRecordCount; }
    private static long getMinRecordAge() { return minRecordAge; }
    /**
     * Accepts exactly two modes, ignoring case. Any other value is logged and replaced in the
     * static field with a fallback mode, so the first call after a bad config also corrects the
     * stored field.
     */
    private static String getActivityRecognitionMode() {
        if (activityRecognitionMode.equalsIgnoreCase(Application.decodeString(""))
                || activityRecognitionMode.equalsIgnoreCase(Application.decodeString(""))) {
        } else {
            TSLog.logger.warn(TSLog.warn(Application.decodeString("") + activityRecognitionMode));
            activityRecognitionMode = Application.decodeString("");
        }
        return activityRecognitionMode;
    }

    private static int getLogLevel() { return logLevel; }

    private static int getMaxHistory() { return maxHistory; }
    private static int getSyncThreshold() { return syncThreshold; }
    private static int getMaxDaysToPersist() { return maxDaysToPersist; }
    private static Integer getSensorCount() { return sensorCount; }
    private static Integer getLocationUpdateInterval() { return locationUpdateInterval; }
    private static String getAuthToken() { return authToken; }
    private static String getServerUrl() { return serverUrl; }

    private static String getHeadlessTask() { return headlessTask; }

    private static Integer getNotificationPriority() { return notificationPriority; }

    /**
     * An empty fallback URL makes callers use serverUrl instead.
     */
    private static String getFallbackUrl() { return !fallbackUrl.isEmpty() ? fallbackUrl : serverUrl; }

    /**
     * Returns defaultAccuracy for non-positive radii or when accuracy is overridden. Otherwise it
     * rounds baseRadius/5 to the nearest whole number, since multiplying and dividing by 5.0
     * cancel out, and adds that many scaled steps. For example, baseRadius 12 gives floor(2.4 +
     * 0.5) = 2, so with defaultAccuracy 10 and accuracyScale 0.5 the result is 10 + 10*0.5*2 = 20.
     */
    private static float scaleByAccuracy(float baseRadius) {
        if (baseRadius <= 0 || isAccuracyOverridden()) {
            return defaultAccuracy;
        }
        float x1 = (float) (Math.floor((baseRadius / 5.0) + 0.5) * 5.0 / 5.0);
        // The radius is positive by this point, so this clamp is reached only with a non-negative
        // x1.
        x1 = (x1 < 0) ? 0 : x1;
        return defaultAccuracy + (defaultAccuracy * accuracyScale * x1);
    }

    private static long getActivityInterval() { return activityInterval; }

    private static Boolean isTrackedKey(String key) { return enabledKeys.contains(key); }
    /**
     * Reads the stored value for a spec using the preference getter that matches its type, with
     * the spec default as fallback. JSON types call toString on the default, so those specs need a
     * non-null default. Stored JSON that no longer parses yields an empty object or array. A
     * stored value of a different primitive type raises ClassCastException, which is logged and
     * answered with the default. An unknown type returns null.
     */
    private static Object readPreference(SettingSpec spec) {
        Object value = null;
        try {
            switch (spec.type) {
                case TYPE_STRING:
                    return prefs.getString(spec.key, spec.defaultValue != null ? spec.defaultValue.toString() : null);
                case TYPE_INT:
                    return prefs.getInt(spec.key, (Integer) spec.defaultValue);
                case TYPE_FLOAT:
                    return prefs.getFloat(spec.key, (Float) spec.defaultValue);
                case TYPE_BOOLEAN:
                    return prefs.getBoolean(spec.key, (Boolean) spec.defaultValue);
                case TYPE_LONG:
                    return prefs.getLong(spec.key, (Long) spec.defaultValue);
                case TYPE_JSON_OBJECT: {
                    try {
                        String strValue = prefs.getString(spec.key, spec.defaultValue.toString());
                        value = new JSONObject(strValue);
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decodeString("") + spec.key));
                        e.printStackTrace();
                        value = new JSONObject();
                    }
                    return value;
                }
                case TYPE_JSON_ARRAY: {
                    try {
                        String strValue = prefs.getString(spec.key, spec.defaultValue.toString());
                        value = new JSONArray(strValue);
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decodeString("") + spec.key));
                        e.printStackTrace();
                        value = new JSONArray();
                    }
                    return value;
                }
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decodeString("") + spec.key + Application.decodeString("")));
            value = spec.defaultValue;
        }
        return value;
    }

    /**
     * A null value is replaced by the default before anything else. Specs without a setter return
     * the value unchanged. The setter is looked up with the boxed parameter class, such as
     * Integer.class, so only a setter declared with a boxed parameter, such as
     * setHeadless(Boolean), matches. A missing or failing setter is logged and the method returns
     * null, which callers then write into the static field.
     */
    private static Object invokeSetter(Object value, SettingSpec spec) {
        if (value == null) {
            value = spec.defaultValue;
        }
        String setterName = spec.setter;
        if (setterName == null) {
            return value;
        }

        Method method = null;
        try {
            // Only the five scalar types look up a setter; for JSON types method stays null and
            // the else branch below runs.
            switch (spec.type) {
                case TYPE_STRING:
                    method = SettingsManager.class.getDeclaredMethod(setterName, String.class);
                    break;
                case TYPE_INT:
                    method = SettingsManager.class.getDeclaredMethod(setterName, Integer.class);
                    break;
                case TYPE_FLOAT:
                    method = SettingsManager.class.getDeclaredMethod(setterName, Float.class);
                    break;
                case TYPE_LONG:
                    method = SettingsManager.class.getDeclaredMethod(setterName, Long.class);
                    break;
                case TYPE_BOOLEAN:
                    method = SettingsManager.class.getDeclaredMethod(setterName, Boolean.class);
                    break;
            }
            if (method != null) {
                // The receiver argument is ignored because the setter is static.
                method.invoke(SettingsManager.class, value);

            } else {
                value = spec.defaultValue;
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        }
        return value;
    }

    /**
     * Expects the key to be present, which loadSettings checks; json.get throws JSONException
     * otherwise. The typed getters coerce values, so a numeric string such as "30" becomes 30 for
     * an int spec. Values that cannot be coerced raise JSONException, which propagates to the
     * caller. String and JSON types keep the raw value from json.get.
     */
    private static Object parseJsonSetting(JSONObject json, SettingSpec spec) throws JSONException {
        Object value = json.get(spec.key);
        // JSONObject.NULL reports equality with null, so an explicit JSON null in the config
        // reaches this branch.
        if (value.equals(null)) {
            // If config contains null for the value, always use default value.
            return spec.defaultValue;
        }
        try {
            switch (spec.type) {
                case TYPE_INT:
                    value = json.getInt(spec.key);
                    break;
                case TYPE_LONG:
                    value = json.getLong(spec.key);
                    break;
                case TYPE_FLOAT:
                    // JSON numbers come back as double and are narrowed to float to match the
                    // Float casts in writePreference and the minimum check.
                    value = (float) json.getDouble(spec.key);
                    break;
                case TYPE_BOOLEAN:
                    value = json.getBoolean(spec.key);
                    break;
            }

        } catch (NumberFormatException e) {
            TSLog.logger.warn(TSLog.warn(Application.decodeString("") + spec.key + Application.decodeString("") + value + Application.decodeString("") + spec.defaultValue + Application.decodeString("")));
            return spec.defaultValue;
        }
        // Protect certain settings from misconfiguration
        if (spec.minimum == null) {
            return value;
        }
        Object result = null;
        switch (spec.type) {
            case TYPE_INT: {
                if ((Integer) value < (Integer) spec.minimum) {
                    result = spec.minimum;
                }
                break;
            }
            case TYPE_LONG: {
                if ((Long) value < (Long) spec.minimum) {
                    result = spec.minimum;
                }
                break;
            }
            case TYPE_FLOAT: {
                if ((Float) value < (Float) spec.minimum) {
                    result = spec.minimum;
                }
                break;
            }
        }
        if (result != null) {
            TSLog.logger.warn(TSLog.warn(Application.decodeString("") + spec.key + Application.decodeString("") + value + Application.decodeString("") + result));
            return result;
        }
        return value;
    }


    /**
     * This setter and the similar ones below update the field and write it through their own
     * editor; apply() commits the write asynchronously, so it does not wait for the disk.
     */
    private static void setLastLocationTime(long time) {
        lastLocationTime = time;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decodeString(""), lastLocationTime);
        editor.apply();

    }

    private static void setHeadless(Boolean headlessValue) {
        headless = headlessValue;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decodeString(""), headless);
        editor.apply();
    }

    private static void setAccuracyThreshold(Float accuracy) {
        SettingsManager.accuracyThresholdValue = accuracy;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decodeString(""), accuracyThresholdValue);
        editor.apply();
    }

    /**
     * Updates the field only; nothing is persisted here.
     */
    private static void setMaxRetry(Integer retry) {
        SettingsManager.maxRetry = retry;
    }

    /**
     * Only queues the write on the editor the caller passes in; nothing is stored until that
     * caller calls apply(). The casts require the value's runtime class to match spec.type.
     */
    private static void writePreference(Object value, SettingSpec spec, SharedPreferences.Editor editor) {
        switch (spec.type) {
            case TYPE_STRING:
                editor.putString(spec.key, (value != null) ? value.toString(): null);
                break;
            case TYPE_INT:
                editor.putInt(spec.key, (int) value);
                break;
            case TYPE_FLOAT: {
                editor.putFloat(spec.key, (Float) value);
                break;
            }
            case TYPE_LONG:
                editor.putLong(spec.key, (long) value);
                break;
            case TYPE_BOOLEAN:
                editor.putBoolean(spec.key, (Boolean) value);
                break;
            case TYPE_JSON_OBJECT:
            case TYPE_JSON_ARRAY:
                editor.putString(spec.key, value.toString());
                break;
        }
    }

    /**
     * In a debuggable app the caller's title and message are replaced with fixed decoded text.
     * Either way the alert is written to the Android log as a boxed block, and a
     * SettingsFailureEvent is posted on the default EventBus for any subscriber.
     */
    private static void reportSettingsFailure(String title, String message) {
        if (debuggable) {
            title = Application.decodeString("");
            message = Application.decodeString("");
        }

        String alertText = new StringBuffer()
                .append(TSLog.header(title))
                .append(TSLog.boxRow(message))
                .toString();
        Log.i(Application.decodeString(""), alertText);
        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }

    /**
     * Only keys present in config and not marked skipLoad are touched; other fields keep their
     * current values. One editor collects every write and is applied once after the loop, so a
     * failing key does not stop the others.
     */
    private static void loadSettings(JSONObject config) {
        enabledKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0, len = settings.size(); i < len; i++) {
            SettingSpec spec = settings.get(i);

            if (spec.skipLoad || !config.has(spec.key)) {
                continue;
            }
            try {
                // The key is recorded before parsing, so a key whose value throws JSONException
                // still counts in enabledKeys even though neither its field nor its preference
                // changes.
                enabledKeys.add(spec.key);
                Object value = parseJsonSetting(config, spec);

                // Call static setter if available and update static field with the value
                setFieldValue(invokeSetter(value, spec), spec);

                // Persists the parsed value, not the setter's result, so a setter that fails makes
                // the field null while the preference still receives the parsed config value.
                writePreference(value, spec, editor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs after the loop so TSLog picks up any logLevel or maxHistory the config just set;
        // both fields are unboxed here and must be non-null.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        editor.apply();
        loaded = true;
    }

    private static void setPaused(boolean paused) {
        SettingsManager.paused = paused;
    }


    /**
     * Runs the full signature check, including its side effects on debuggable and initialized and
     * the failure event on a mismatch.
     */
    public static boolean verifyLicense(Context context) {
        return checkSignature(context);
    }

    private static String getNotificationChannel() { return notificationChannel; }

    /**
     * Translates a status code into another code: 1000 and 3000 give 105, 100 gives 104, -2, -1
     * and 0 give 100, and every other value, including 10, gives 102.
     */
    private static Integer mapStatusCode(Integer code) {
        switch (code) {
            case 1000:
            case 3000:
                return 105;
            case 100:
                return 104;
            case -1:
            case 0:
            case -2:
                return 100;
            case 10:
                return 102;
            default:
                return 102;
        }
    }


    private static void setDefaultAccuracy(float accuracy) {
        SettingsManager.defaultAccuracy = accuracy;
    }

    public static void activateLicense(Context context) {
     LicenseChecker.activate(context);
    }

    /**
     * Must be the first call into this class for a given Context, because it binds prefs to a
     * private preferences file. Unless forceRefresh is set, defaults are written only in a
     * non-debuggable app when any of initialized, refreshRequested or keyFound is still false. For
     * example, with initialized true and refreshRequested false, defaults are applied.
     */
    private static void refreshSettings(Context context) {
        prefs = context.getSharedPreferences(Application.decodeString(""), Context.MODE_PRIVATE);
        if (SettingsManager.forceRefresh) {
            SettingsManager.checkSignature(context);
        } else {
            boolean needApplyDefaults = !isDebuggable(context) && (!initialized || !refreshRequested || !keyFound);
            if (needApplyDefaults) {
                SettingsManager.applyDefaults();
            }
        }
    }

    /**
     * Finds the static field whose name equals spec.key and assigns the value; the object argument
     * is ignored for a static field. An unknown name or an inaccessible field is logged and
     * skipped, leaving the field unchanged.
     */
    private static void setFieldValue(Object value, SettingSpec spec) {
        Field field;
        try {
            field = SettingsManager.class.getDeclaredField(spec.key);
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("") + spec.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("") + spec.key));
            e.printStackTrace();
        }
    }

    private static void setNotificationTitle(String title) {
        SettingsManager.notificationTitle = title;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decodeString(""), notificationTitle);
        editor.apply();
    }
    private static void setStopOnStationary(boolean enabled) {
        SettingsManager.stopOnStationary = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decodeString(""), enabled);
        editor.apply();
    }

    private static boolean isPaused() { return paused; }
    private static boolean isStopOnStationary() { return stopOnStationary; }
    private static boolean isSetupDone() { return setupDone; }

    private static String getNotificationText() { return notificationText; }

    // Every value is returned as it is
    private static Integer normalizePriority(Integer priority) {
        switch (priority) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return priority;
        }
    }

    /**
     * Reads the license key from the application's manifest meta-data under a decoded name. It
     * returns null when the entry or the package is missing, and it sets keyFound only when a key
     * is actually returned.
     */
    private static String readLicenseKey(Context context) {
        try {
            String license = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString(Application.decodeString(""));
            if (license == null) {
                return null;
            }
            keyFound = true;
            return license;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void setLicenseKey(String key) {
        SettingsManager.licenseKey = key;
    }

    private static void setAutoSync(boolean enabled) {
        SettingsManager.autoSync = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decodeString(""), enabled);
        editor.apply();
    }

    /**
     * Motion counts as active only while it is enabled and tracking is not paused.
     */
    private static boolean isMotionActive() { return (motionActive && !paused); }

    private static Float getAccuracyThreshold() { return accuracyThresholdValue; }

    private static Integer getDesiredAccuracy() { return desiredAccuracy; }

    /**
     * Strips characters matching a decoded pattern, splits on a decoded separator, and maps five
     * recognized names, ignoring case, to DetectedActivity constants. Unknown names are logged and
     * skipped. Input order and duplicates are kept, so two recognized names plus one unknown yield
     * a two-element list.
     */
    private static ArrayList<Integer> parseActivityTypes(String activityTypesString) {
        ArrayList<Integer> activityTypes = new ArrayList<>();
        String activityTypesArray[] = activityTypesString.replaceAll(Application.decodeString(""), "").split(Application.decodeString(""));
        List<String> list = Arrays.asList(activityTypesArray);
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            String type = it.next();
            int intType;
            if (type.equalsIgnoreCase(Application.decodeString(""))) {
                intType = DetectedActivity.IN_VEHICLE;
            } else if (type.equalsIgnoreCase(Application.decodeString(""))) {
                intType = DetectedActivity.ON_BICYCLE;
            } else if (type.equalsIgnoreCase(Application.decodeString(""))) {
                intType = DetectedActivity.ON_FOOT;
            } else if (type.equalsIgnoreCase(Application.decodeString(""))) {
                intType = DetectedActivity.RUNNING;
            } else if (type.equalsIgnoreCase(Application.decodeString(""))){
                intType = DetectedActivity.WALKING;
            } else {
                TSLog.logger.warn(TSLog.error(Application.decodeString("") + type));
                continue;
            }
            activityTypes.add(intType);
        }
        return activityTypes;
    }

    /**
     * Reads a static int flag constant of ApplicationInfo by reflection and tests it against the
     * installed application's flags; the field argument to getInt is ignored for a static field.
     * Any lookup failure counts as not debuggable.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            Field field = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
            int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            int flagValue = field.getInt(field);
            return (flags & flagValue) != 0;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static JSONObject getPluginConfig() { return pluginConfig; }


    private static boolean isAutoStart() { return autoStart; }

    public static boolean isLicensed(Context context) { return LicenseChecker.check(context); }

    /**
     * Geofencing counts as enabled only when the flag is set and sensorCount is not zero.
     */
    private static boolean isGeofenceEnabled() { return geofenceEnabled && sensorCount.intValue() != 0; }

    private static Integer getSyncBatchSize() { return syncBatchSize; }

    private static JSONArray getGeofenceList() { return geofenceList; }

    private static String getUserAgent() { return userAgent; }

    /**
     * Returns true only when the license key matches the computed product key; every other path
     * reports a failure and returns false. debuggable is set first so reportSettingsFailure sees
     * the current value. With no key, a fixed header is used and the package name in the message
     * is replaced.
     */
    private static boolean checkSignature(Context context) {
        debuggable = isDebuggable(context);
        String header;
        String packageName = context.getPackageName();

        String license = SettingsManager.readLicenseKey(context);
        if (license == null) {
            header = Application.decodeString("");
            packageName = Application.decodeString("");
        } else {
            verify: {
                MessageDigest digest;
                try {
                    // If the digest algorithm is unavailable, the labeled break skips straight to
                    // the mismatch header below.
                    digest = MessageDigest.getInstance(Application.decodeString(""));
                } catch (Exception e) {
                    break verify;
                }
                markInitialized();
                try {
                    String input = packageName + Application.decodeString("") + Application.decodeString("");
                    byte[] hash = digest.digest(input.getBytes(Application.decodeString("")));
                    // The signum 1 keeps the hash positive. The format pattern embeds
                    // hash.length*2, which is two hex digits per byte, so a 32-byte digest gives a
                    // 64-character key.
                    BigInteger bigInt = new BigInteger(1,hash);
                    String productKey = String.format(Application.decodeString("") + (hash.length*2) + Application.decodeString(""), bigInt);

                    // Matching ignores case, so an upper- or lower-case license key in the
                    // manifest is accepted.
                    if (productKey.equalsIgnoreCase(license)) {
                        return true;
                    }
                } catch (Exception e) {
                    // A hashing or encoding error is logged and falls through to the same mismatch
                    // report.
                    TSLog.logger.error(TSLog.error(Application.decodeString("")));
                }
            }
            header = Application.decodeString("");
        }

        reportSettingsFailure(header, packageName);
        return false;
    }

    private static boolean isAutoSync() { return autoSync; }

    private static boolean isConfigured() { return configured; }

    private static boolean isStartOnBoot() { return startOnBoot; }


    private static long getMaxRetryDelay() { return maxRetryDelay; }

    /**
     * Includes only keys that actually exist in preferences, so settings never written are left
     * out rather than shown with defaults.
     */
    private static JSONObject buildSettingsJson() {
        JSONObject json = new JSONObject();
        for(int i = 0, len = settings.size(); i < len; i++) {
            SettingSpec spec = settings.get(i);
            if (prefs.contains(spec.key)) {
                Object value = readPreference(spec);
                if (spec.type == TYPE_FLOAT) {
                    // Goes through the string form so a float such as 0.1f appears as 0.1 instead
                    // of the widened double 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }

                try {
                    json.put(spec.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decodeString("") + spec.key + Application.decodeString("")),e);
                }
            }
        }
        return json;
    }

    private static Integer getActivityRecognitionInterval() {
        return activityRecognitionInterval;
    }
    private static Integer getMaxRetry() { return maxRetry; }

    private static float getMotionThreshold() { return motionThreshold; }



    private static Integer getHeartbeatRate() { return heartbeatRate; }

    private static boolean isDailyRollover() { return dailyRollover; }

    private static boolean isAccuracyOverridden() { return accuracyOverridden; }

    private static boolean isEncrypted() { return encrypted; }
    private static boolean isStopOnTerminate() { return stopOnTerminate; }
    private static long getTimeoutMillis() { return timeoutMillis; }
    private static float getDefaultAccuracy() { return defaultAccuracy; }

    private static String getNotificationTitle() { return notificationTitle; }
    private static float getAccuracyScale() { return accuracyScale; }
    private static ArrayList<Integer> getActivityTypes() { return activityTypes; }


    private static boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    private static String getLicenseKey() { return licenseKey; }

    private static void noop() {}

    private static JSONObject getRequestHeaders() {
        return requestHeaders;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static long getMaxRecordAge() {
        return maxRecordAge;
    }

    private static boolean isTitleEmpty() { return notificationTitle.equalsIgnoreCase(Application.decodeString("")); }

    /**
     * Mark SettingsManager as initialized.
     */
    private static void markInitialized() {
        initialized = true;
    }

    private static boolean isHeartbeatEnabled() { return heartbeatEnabled; }

    private static boolean isGeofencesEnabled() { return geofencesEnabled; }

    private static boolean isLoggingEnabled() { return isLogging; }
    private static boolean isAdaptive() { return adaptive; }

    private static boolean isMotionEnabled() {
        return motionEnabled;
    }

    /**
     * Builds one log entry from a header, the stored settings as JSON indented by two spaces, and
     * a footer; if the JSON cannot be rendered, the error is printed and the header and footer are
     * still logged.
     */
    private static void logSettings() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.decodeString("")));

        try {
            JSONObject output = buildSettingsJson();
            sb.append(output.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sb.append(Application.decodeString(""));
        TSLog.logger.info(sb.toString());

    }

    private static boolean isAccelerometerEnabled() { return accelerometerEnabled; }

    /**
     * Unlike loadSettings, this ignores skipLoad, so every spec gets its default unless
     * keepExisting is set and a stored value exists. All writes go through one editor applied
     * after the loop.
     */
    private static void applyDefaults() {
        // Update SharedPreferences with the default settings.
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0, len = settings.size(); i < len; i++) {
            SettingSpec spec = settings.get(i);
            if (prefs.contains(spec.key) && spec.keepExisting) {
                continue;
            }
            // The setter runs first so any setter side effects happen, and its result, which may
            // be null on failure, becomes the field value.
            Object value = invokeSetter(spec.defaultValue, spec);
            setFieldValue(value, spec);
            // Persists the raw default rather than the setter's result, in the same way
            // loadSettings persists the parsed value.
            writePreference(spec.defaultValue, spec, editor);
        }
        editor.apply();
    }
}
