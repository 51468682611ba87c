package com.zk.chameleon.ui.js;

import com.zk.chameleon.ui.base.BaseWebView;

/**
 * The account bridge between the web game and the SDK.
 */
public class AccountJsInterface {
    public static final String NAME = "ZKAccount";
    private BaseWebView mWebView;

    public void setWebView(BaseWebView webView) {
        mWebView = webView;
        webView.addJavascriptInterface(this, NAME);
    }
}
