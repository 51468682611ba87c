package com.zk.chameleon.channel.pa;

import android.app.Activity;
import android.content.Intent;

import com.galratro.core.utils.LogUtil;

/**
 * Hands the payment centre's choices to the payment channels. The channels (Alipay, WeChat,
 * PayPal) are billing services outside this project: here their part is a plain stand-in that
 * logs what it is given.
 */
public class PaManager {
    private static final PaManager INSTANCE = new PaManager();
    private String mPayPalParams;

    public static PaManager getInstance() {
        return INSTANCE;
    }

    public void setPayPalParams(String params) {
        mPayPalParams = params;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogUtil.d("===PaManager", "payment result " + requestCode + " " + resultCode + " for " + mPayPalParams);
    }
}
