package com.telrovan.snipe.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences, opened once by SnipeApplication. A missing string reads as "" and a
 * missing flag as false.
 */
public class SharedPrefUtil {

    private static SharedPreferences sPrefs;

    public static void init(Context context) {
        sPrefs = context.getSharedPreferences("snipe", Context.MODE_PRIVATE);
    }

    public static String get(String key) {
        return sPrefs.getString(key, "");
    }

    public static boolean is(String key) {
        return sPrefs.getBoolean(key, false);
    }

    public static boolean is(String key, boolean defaultValue) {
        return sPrefs.getBoolean(key, defaultValue);
    }

    public static void put(String key, String value) {
        sPrefs.edit().putString(key, value).apply();
    }

    public static void put(String key, boolean value) {
        sPrefs.edit().putBoolean(key, value).apply();
    }

    public static void put(String key, int value) {
        sPrefs.edit().putInt(key, value).apply();
    }

    /**
     * The radius the menu stores: 0 (my reach), 2 (4 km) or 4 (8 km), 4 until one is picked.
     */
    public static int getSelectedRadius() {
        return sPrefs.getInt("selected_radius", 4);
    }
}
