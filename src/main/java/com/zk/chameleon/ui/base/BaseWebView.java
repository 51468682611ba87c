package com.zk.chameleon.ui.base;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView for the SDK's pages: JavaScript and DOM storage on.
 */
public class BaseWebView extends WebView {

    public BaseWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }
}
