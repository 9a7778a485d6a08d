/*
 * Decides whether a plugin feature may run in the current app, and starts plugin classes through
 * reflection. isPluginAvailable reads the event stored in TSConfig and maps it to a plugin name.
 * verifyPlugin then compares that name's manifest meta-data value with a hex digest built from the
 * plugin name and package name, retrying with the package's last segment removed. If verification
 * fails, a debuggable build is also accepted. Once the singleton's loaded flag is true it is
 * returned without checking again, and loadPlugins separately maps JSON event numbers to classes
 * and starts them.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginLoader {
    /**
     * EVENT_PLUGIN is the only key in pluginClassByEvent and the only case that handleEvent and
     * isPluginAvailable handle.
     */
    public static final int EVENT_PLUGIN = 1;

    private static final String primaryKey = Application.decodeString("");
    private static final String secondaryKey = Application.decodeString("");
    private static final String fallbackKey = Application.decodeString("");

    /**
     * Holds event numbers mapped to the fully qualified class names that invokePlugin loads; an
     * unmapped event yields null from get.
     */
    private static final Map<Integer, String> pluginClassByEvent = new HashMap<>();
    /**
     * verifyPlugin strips a trailing package segment listed here before making its second digest
     * attempt.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
        // Android product flavor suffixes.
        Application.decodeString(""),
        Application.decodeString(""),
        Application.decodeString(""),
        Application.decodeString(""),
        Application.decodeString(""),
        Application.decodeString(""),
        Application.decodeString("")
    );
    static {
        pluginClassByEvent.put(EVENT_PLUGIN, Application.decodeString(""));
    }

    private static PluginLoader instance;
    /**
     * The null check here takes no lock; createInstance repeats it while holding the class lock.
     */
    public static PluginLoader getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    /**
     * Both flags are boxed: loaded starts false, and a null debuggable means it has not been
     * computed yet.
     */
    private Boolean loaded = false;
    private Boolean debuggable = null;

    /**
     * Reads a string from the app's own manifest meta-data, and returns null when the package
     * lookup throws NameNotFoundException or the key is absent.
     */
    private String getMetaDataString(Context context, String pluginName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            String value = metaData.getString(pluginName);
            return (value == null) ? null : value;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    /**
     * Places the separator only between segments, so ["a","b","c"] joined with "-" gives "a-b-c"
     * and an empty list gives "".
     */
    private static String join(List<String> list, String joinString) {
        StringBuilder segmentBuffer = new StringBuilder();
        boolean prependSeparator = false;
        for (String segment : list) {
            if (prependSeparator) {
                segmentBuffer.append(joinString);
            } else {
                prependSeparator = true;
            }
            segmentBuffer.append(segment);
        }
        return segmentBuffer.toString();
    }
    private void logError(String pluginName, String packageName) {
        String msg = pluginName + Application.decodeString("") + packageName;
        TSLog.logger.error(TSLog.error(msg));
    }

    /**
     * Builds a seed from the plugin name, the package name and fixed strings, hashes it, and
     * compares the hex text with the meta-data value ignoring case. It returns false if the
     * algorithm is unavailable, if encoding or formatting throws, or if the texts differ.
     */
    private boolean verifyDigest(String packageName, String pluginName, String metaDataValue) {
        // Verify hash of supplied value.
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(Application.decodeString(""));
        } catch (Exception e) {
            logError(Application.decodeString("") + pluginName, packageName);
            return false;
        }
        try {
            byte seed[] = (pluginName + Application.decodeString("") + packageName + Application.decodeString("") + Application.decodeString("")).getBytes(Application.decodeString(""));

            byte[] digest = md.digest(seed);
            // Signum 1 makes the digest a non-negative number, so the formatted text carries no
            // minus sign.
            BigInteger bi = new BigInteger(1, digest);
            // The width inserted into the format is two characters per digest byte, for example 64
            // for a 32-byte digest.
            String hex = String.format(Application.decodeString("") + (2 * digest.length) + Application.decodeString(""), bi);
            if (hex.equalsIgnoreCase(metaDataValue)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("")));
        }
        return false;
    }

    /**
     * Synchronized, so concurrent first callers of getInstance end up with the same object.
     */
    private static synchronized PluginLoader createInstance() {
        if (instance == null) {
            instance = new PluginLoader();
        }
        return instance;
    }

    /**
     * Any failure is written to the Android log and swallowed, so one unloadable class does not
     * stop the loop in loadPlugins. A null className makes Class.forName throw, which the general
     * catch handles.
     */
    private void invokePlugin(Context context, String className) {
        Class clazz;
        Method factoryMethod;
        try {
            clazz = Class.forName(className);
            factoryMethod = clazz.getMethod(Application.decodeString(""), Context.class);
        } catch (ClassNotFoundException e) {
            String msg = e.toString();
            Log.e(Application.decodeString(""), msg);
            return;
        } catch (NoSuchMethodException e) {
            String msg = e.toString();
            Log.e(Application.decodeString(""), msg);
            return;
        } catch (Exception e) {
            String msg = e.toString();
            Log.e(Application.decodeString(""), msg);
            return;
        }
        String methodName = Application.decodeString("");
        try {
            Method method = clazz.getMethod(methodName);
            // The factory is given clazz as its receiver, which reflection ignores for static
            // methods. Its return value becomes the receiver of the no-argument method.
            method.invoke(factoryMethod.invoke(clazz, context));
        } catch (NoSuchMethodException e) {
            String msg = e.toString();
            Log.e(Application.decodeString(""), msg);
        } catch (IllegalAccessException e) {
            String msg = e.toString();
            Log.e(Application.decodeString(""), msg);
        } catch (InvocationTargetException e) {
            String msg = e.toString();
            Log.e(Application.decodeString(""), msg);
        } catch (Exception e) {
            String msg = e.toString();
            Log.e(Application.decodeString(""), msg);
        }

    }

    @SuppressWarnings("CatchMayIgnoreException")
    private boolean isDebuggable(Context context) {
        if (debuggable != null) {
            return debuggable;
        }
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        boolean result = false;
        try {
            Field applicationInfoFlags = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
            ApplicationInfo appinfo = pm.getApplicationInfo(packageName, 0);
            // The constant read through reflection is used as a bit mask, and any overlapping bit
            // in the app's flags makes the result true.
            result = ((appinfo.flags & applicationInfoFlags.getInt(applicationInfoFlags)) != 0);
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        debuggable = result;

        return result;
    }

    /**
     * Missing meta-data fails at once with a logged error. Otherwise the exact package name is
     * tried first, then the name without its last segment if that segment is in knownSuffixes.
     */
    private boolean verifyPlugin(Context context, String pluginName) {
        String packageName = context.getPackageName();
        String metaDataValue = getMetaDataString(context, pluginName);
        if (metaDataValue == null) {
            String msg = Application.decodeString("") + pluginName + Application.decodeString("");
            logError(Application.decodeString("") + pluginName, msg);
            return false;
        }

        try {
            // Verify supplied plugin value.
            if (verifyDigest(packageName, pluginName, metaDataValue) == true) {
                return true;
            }
            // metaDataValue didn't match packageName.  Lets check product-flavor suffix-variants.
            // Try to match known product flavor suffix patterns.
            String[] fields = packageName.split(Application.decodeString(""));
            // For a package split into fields a, b, c, the candidate suffix is c, and the retry
            // digests a and b joined back together.
            String suffix = fields[fields.length - 1];
            if (knownSuffixes.contains(suffix)) {
                packageName = join(Arrays.asList(Arrays.copyOf(fields, fields.length - 1)), Application.decodeString(""));
                if (verifyDigest(packageName, pluginName, metaDataValue) == true) {
                    return true;
                }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("")));
        }

        // packageName may already be the stripped name from the retry, so the log shows the last
        // name tried.
        logError(Application.decodeString("") + pluginName, packageName);
        return false;
    }

    /**
     * Other event values are ignored, and after the plugin is recorded in TSConfig the
     * availability check runs so loaded reflects the new setting.
     */
    @SuppressWarnings("SwitchIntDef")
    public void handleEvent(Context context, int event) {
        switch(event) {
            case EVENT_PLUGIN:
                TSConfig.getInstance(context).setPluginForEvent(EVENT_PLUGIN, Application.decodeString(""));
                isPluginAvailable(context);
                break;
        }
    }

    /**
     * Only each key's value is used, read as an int; a value that is not an int is logged and
     * skipped, and the remaining keys still run.
     */
    public void loadPlugins(Context context, JSONObject events) {
        Iterator<String> iter = events.keys();
        while(iter.hasNext()) {
            String key = iter.next();
            try {
                Integer event = events.getInt(key);
                // An event with no entry in pluginClassByEvent passes null, which invokePlugin
                // logs and ignores.
                invokePlugin(context, pluginClassByEvent.get(event));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean isPluginAvailable(Context context) {
        if (!loaded) {
            String pluginName = null;
            int event = TSConfig.getInstance(context).getPluginForEvent(Application.decodeString(""));
            // An event of zero or less skips verification and goes straight to the debuggable
            // fallback.
            if (event > 0) {
                switch(event) {
                    case EVENT_PLUGIN:
                        pluginName = Application.decodeString("");
                        break;
                }
                if (pluginName != null) {
                    loaded = verifyPlugin(context, pluginName);
                }
            }
            if (!loaded) {
                // When verification fails, a debuggable build still sets loaded to true.
                if (isDebuggable(context)) {
                    loaded = true;
                }
            }
        }
        return loaded;
    }
}
