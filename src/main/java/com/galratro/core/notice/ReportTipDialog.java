package com.galratro.core.notice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Picture-and-text notice (notice_type 2): its Base64 picture with its text, in a layout of its
 * own. A tap is reported and opens the link for redirect types 2 and 3; it closes by its close
 * button, and may forbid screenshots. The setters only store, since they run before the view
 * exists.
 */
public class ReportTipDialog extends NotificationDialog {
    private String mRedirectType;
    private boolean mIsForbiddenScreenshot;

    public void setContext(Context context) {
        mContext = context;
    }

    public void prepareLoad(String bgurl, String btnurl, String realUrl, String redirectType, boolean isForbiddenScreenshot) {
        prepareLoadImage(bgurl, btnurl);
        prepareLoadLink(realUrl);
        mRedirectType = redirectType;
        mIsForbiddenScreenshot = isForbiddenScreenshot;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (mIsForbiddenScreenshot) {
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected String layoutName() {
        return "zk_newui_report_tip";
    }

    @Override
    protected void onTap() {
        if (TextUtils.isEmpty(mLink)) {
            return;
        }
        InvokeUi.reportevent(2);
        if ("2".equals(mRedirectType) || "3".equals(mRedirectType)) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLink)));
        }
    }
}
