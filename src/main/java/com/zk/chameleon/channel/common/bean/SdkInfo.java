/*
 * Reads the app id and union channel once in init and serves them from a shared instance. The
 * getters return null until init has succeeded.
 */
package com.zk.chameleon.channel.common.bean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The SDK's settings from the app's manifest meta-data.
 */
public class SdkInfo {
    private static final SdkInfo INSTANCE = new SdkInfo();
    private String mAppId;
    private String mUnionChannel;

    public static SdkInfo getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf turns a missing key into the text null rather than a null reference,
            // and numeric meta-data into its decimal text.
            mAppId = String.valueOf(appInfo.metaData.get("ZK_APPID"));
            mUnionChannel = String.valueOf(appInfo.metaData.get("ZK_UNION_CHANNEL"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public String getAppId() {
        return mAppId;
    }

    public String getUnionChannel() {
        return mUnionChannel;
    }
}
