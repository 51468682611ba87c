package com.zk.chameleon.channel.utils;

import android.content.Context;

/**
 * The channel side's access to the SDK's one preference file.
 */
public class PreferenceUtil extends com.galratro.core.utils.PreferenceUtil {

    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
