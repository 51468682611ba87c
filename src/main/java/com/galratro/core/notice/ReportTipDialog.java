package com.galratro.core.notice;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galratro.core.manager.SdkActivityStackManager;
import com.galratro.core.res.UIManager;

/**
 * Picture-and-text notice (notice_type 2): its Base64 picture with its text. A tap is reported and
 * opens the link for redirect types 2 and 3; it closes by its close button. The setters only
 * store, since they run before the view exists.
 */
public class ReportTipDialog extends DialogFragment {
    private Context mContext;
    private String mText;
    private String mBgImage;
    private String mLink;
    private String mRedirectType;
    private boolean mIsForbiddenScreenshot;

    public void setContext(Context context) {
        mContext = context;
    }

    public void prepareLoad(String bgurl, String btnurl, String realUrl, String redirectType, boolean isForbiddenScreenshot) {
        mBgImage = bgurl;
        mLink = realUrl;
        mRedirectType = redirectType;
        mIsForbiddenScreenshot = isForbiddenScreenshot;
    }

    public void prepareLoadText(String text) {
        mText = text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (mIsForbiddenScreenshot) {
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        View rootView = inflater.inflate(UIManager.getLayout(mContext, "zk_newui_report_tip"), container, false);
        ((TextView) rootView.findViewById(UIManager.getID(mContext, "zk_notice_text"))).setText(mText);
        SimpleDraweeView image = rootView.findViewById(UIManager.getID(mContext, "zk_notice_image"));
        PictureTipMinimizeDialog.imageloaderxx(image, "data:image/png;base64," + mBgImage);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(mLink)) {
                    return;
                }
                InvokeUi.reportevent(2);
                if ("2".equals(mRedirectType) || "3".equals(mRedirectType)) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLink)));
                }
            }
        });
        rootView.findViewById(UIManager.getID(mContext, "zk_notice_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        SdkActivityStackManager.getInstance().pushDialogFragment(this);
        return rootView;
    }

    /**
     * Closed by the user, the next queued notice starts; replaced by a new notice, it does not.
     */
    private void close() {
        dismissAllowingStateLoss();
        InvokeUi.startNextNotification();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        InvokeUi.startNextNotification();
    }
}
