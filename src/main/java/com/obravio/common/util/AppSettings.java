package com.obravio.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obravio.vridge.Vridge;

/**
 * The settings screen's values, read from the "VridgeSettings" preferences by load().
 */
public class AppSettings {
    public static final String timingModeKey = "timingMode";
    public static final String loggingStartKey = "loggingStart";

    public static boolean profileHack;
    public static boolean bitstreamHack;
    public static boolean autoHack;
    public static int timingMode;
    public static boolean loggingEnabled;

    public static void load() {
        SharedPreferences prefs = getPreferences();
        profileHack = prefs.getBoolean("profileHack", false);
        bitstreamHack = prefs.getBoolean("bitstreamHack", false);
        autoHack = prefs.getBoolean("autoHack", false);
        timingMode = Integer.parseInt(prefs.getString(timingModeKey, "0"));
        // Logging is on from the stored start time until it is set back to 0.
        loggingEnabled = prefs.getLong(loggingStartKey, 0) != 0;
    }

    static SharedPreferences getPreferences() {
        return Vridge.Context.getSharedPreferences("VridgeSettings", Context.MODE_PRIVATE);
    }
}
