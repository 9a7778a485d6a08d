/*
 * Static front for SettingsManager.verifyLicense: check returns its result, while activate runs
 * the same check and drops the result.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;

import com.dorbefen.locationmanager.settings.SettingsManager;

public class LicenseChecker {
    public static boolean check(Context context) {
        return SettingsManager.verifyLicense(context);
    }

    public static void activate(Context context) {
        SettingsManager.verifyLicense(context);
    }
}
