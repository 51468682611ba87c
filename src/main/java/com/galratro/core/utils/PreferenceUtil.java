/*
 * Reads and writes one private SharedPreferences file under a fixed name.
 */
package com.galratro.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's one preference file, shared with com.zk.chameleon.channel.utils.PreferenceUtil.
 */
public class PreferenceUtil {
    /**
     * Protected, so the subclass reaches the same file.
     */
    protected static final String FILE_NAME = "zk_sdk_preferences";

    protected static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        // A key that is absent reads as false.
        return getPreferences(context).getBoolean(key, false);
    }

    public static void putString(Context context, String key, String value) {
        // apply returns before the value reaches disk. Reads in this process see the new value at
        // once.
        getPreferences(context).edit().putString(key, value).apply();
    }
}
