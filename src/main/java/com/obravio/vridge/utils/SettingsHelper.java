/*
 * Reads and writes typed values in one private SharedPreferences file named "VridgeSettings"
 * through a static Context. InitContext must run before any other call, or GetSharedPrefs throws
 * NullPointerException on the null context. Getters reject missing keys instead of returning
 * defaults.
 */
package com.obravio.vridge.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsHelper {

    public static final String Key_View_Scale = "ViewScale";
    public static final String Key_View_IPD = "ViewIPD";

    private static Context ctx;

    public static void InitContext(Context context)
    {
        ctx = context;
    }

    public static float GetFloat(String settingsKey)
    {
        SharedPreferences preferences = GetSharedPrefs();
        // Throws IllegalArgumentException when the key was never stored, so the 0f default below
        // is never returned; a value must be set first.
        ThrowOnNotFound(preferences, settingsKey);
        return preferences.getFloat(settingsKey, 0f);
    }

    public static void SetFloat(String settingsKey, float value)
    {
        SharedPreferences.Editor editor = GetSharedPrefs().edit();
        editor.putFloat(settingsKey, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following Get already sees the new value.
        editor.apply();
    }

    public static int GetInt(String settingsKey)
    {
        SharedPreferences preferences = GetSharedPrefs();
        ThrowOnNotFound(preferences, settingsKey);
        return preferences.getInt(settingsKey, 0);
    }

    public static void SetInt(String settingsKey, int value)
    {
        SharedPreferences.Editor editor = GetSharedPrefs().edit();
        editor.putInt(settingsKey, value);
        editor.apply();
    }

    public static boolean GetBool(String settingsKey)
    {
        SharedPreferences preferences = GetSharedPrefs();
        ThrowOnNotFound(preferences, settingsKey);
        return preferences.getBoolean(settingsKey, false);
    }

    public static void SetBool(String settingsKey, boolean value)
    {
        SharedPreferences.Editor editor = GetSharedPrefs().edit();
        editor.putBoolean(settingsKey, value);
        editor.apply();
    }

    private static void ThrowOnNotFound(SharedPreferences preferences, String settingsKey)
    {
        if (!preferences.contains(settingsKey))
            throw new IllegalArgumentException(settingsKey + " not found.");
    }

    private static SharedPreferences GetSharedPrefs()
    {
        return ctx.getSharedPreferences("VridgeSettings", Context.MODE_PRIVATE);
    }
}
