// Stand-in for Play services' DetectedActivity, which Maven Central does not serve: only the
// constants that SettingsManager reads, with Play services' published values. Left out of the jar.
package com.google.android.gms.location;

public class DetectedActivity {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;
}
