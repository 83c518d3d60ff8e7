/*
 * Reads settings from Java system properties keyed by the option's enum name. The four static
 * fields name one shared instance.
 */
package GarviTia;

import cdata.sql.DbOptions;

/**
 * The process-wide settings, read from the Java system property named after the option.
 */
public class SettingsHolder {
    public static final SettingsHolder instance = new SettingsHolder();
    public static final SettingsHolder config = instance;
    public static final SettingsHolder defaults = instance;
    public static final SettingsHolder current = instance;

    public String getConfigAsString(DbOptions option, String defaultValue) {
        return System.getProperty(option.name(), defaultValue);
    }

    public Object getConfigAsObject(DbOptions option) {
        // Gives the property's string, or null when it is unset.
        return getConfigAsString(option, null);
    }

    public boolean getConfigAsBoolean(DbOptions option) {
        return getConfigAsBoolean(option, false);
    }

    public boolean getConfigAsBoolean(DbOptions option, boolean defaultValue) {
        try {
            // A value that StringUtils2.toBoolean rejects with an SqlException also gives
            // defaultValue.
            return StringUtils2.toBoolean(System.getProperty(option.name()), defaultValue);
        } catch (SqlException e) {
            return defaultValue;
        }
    }
}
