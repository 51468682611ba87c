/*
 * Caches the device's API level as a string in a shared instance.
 */
package com.zk.chameleon.channel.common.bean;

import android.content.Context;
import android.os.Build;

public class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();
    private String mSdkVersion;

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The context argument is not used.
        mSdkVersion = String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * The Android API level, as a string.
     */
    public String getSdkVersion(Context context) {
        // Fills the cache on first use when init was never called.
        if (mSdkVersion == null) {
            init(context);
        }
        return mSdkVersion;
    }
}
