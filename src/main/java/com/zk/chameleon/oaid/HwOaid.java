/*
 * Copies the device's advertising id from a global setting into the SDK preferences under zkOaid.
 */
package com.zk.chameleon.oaid;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.galratro.core.utils.PreferenceUtil;

/**
 * Huawei devices publish the OAID as the global setting pps_oaid.
 */
public class HwOaid {

    public static void getHwOaid(Context context) {
        String oaid = Settings.Global.getString(context.getContentResolver(), "pps_oaid");
        // An empty or absent setting leaves any previously stored id untouched.
        if (!TextUtils.isEmpty(oaid)) {
            PreferenceUtil.putString(context.getApplicationContext(), "zkOaid", oaid);
        }
    }
}
