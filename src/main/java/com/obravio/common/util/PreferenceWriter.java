package com.obravio.common.util;

/**
 * Writes into the preferences that AppSettings reads.
 */
public class PreferenceWriter {
    public static void putLong(String key, long value) {
        AppSettings.getPreferences().edit().putLong(key, value).apply();
    }
}
