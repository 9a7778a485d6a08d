/*
 * Plain mutable record for one setting: its key, type code, default, setter name, minimum and two
 * load flags.
 */
package com.dorbefen.locationmanager.settings;

public class SettingSpec {
    public String key;
    public int type;
    public Object defaultValue;
    public String setter;
    public Object minimum;
    public boolean skipLoad;
    public boolean keepExisting;
}
