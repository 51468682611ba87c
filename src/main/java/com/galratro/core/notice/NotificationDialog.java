/*
 * Shows one notice as a dialog fragment. The caller stores the context, duration, text, image and
 * link first. onCreateView then builds the view from layoutName, fills it, wires the tap and close
 * handlers, registers the dialog with SdkActivityStackManager and arms the timer. Subclasses
 * change the layout and the tap handling. The close button, the timer and a cancel (back press or
 * outside touch) each call InvokeUi.startNextNotification, so the queue moves on.
 */
package com.galratro.core.notice;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galratro.core.manager.SdkActivityStackManager;
import com.galratro.core.res.UIManager;

import org.json.JSONObject;

/**
 * Text notice (notice_type 1): its text with its Base64 background image. A tap opens the link;
 * it closes by its close button, or by itself after duration seconds when that is above 0.
 * The show and prepareLoad* calls only store, since they run before the view exists.
 */
public class NotificationDialog extends DialogFragment {
    /**
     * Used for every resource lookup and to start the link activity, so it must be set before the
     * view is created.
     */
    protected Context mContext;
    protected String mLink;
    private String mText;
    private String mBgImage;
    private int mDuration;
    /**
     * Bound to the main looper, so the timed close runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mClose = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };

    /**
     * Only the context and the duration are kept. The other arguments are ignored here and arrive
     * through the prepareLoad calls.
     */
    public void show(Context context, String text, String bgurl, String btnurl, String realUrl, int duration, JSONObject data) {
        mContext = context;
        mDuration = duration;
    }

    public void prepareLoadText(String text) {
        mText = text;
    }

    /**
     * btnurl is not used.
     */
    public void prepareLoadImage(String bgurl, String btnurl) {
        mBgImage = bgurl;
    }

    public void prepareLoadLink(String realUrl) {
        mLink = realUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resources are looked up by name in mContext's package.
        View rootView = inflater.inflate(UIManager.getLayout(mContext, layoutName()), container, false);
        ((TextView) rootView.findViewById(UIManager.getID(mContext, "zk_notice_text"))).setText(mText);
        SimpleDraweeView image = rootView.findViewById(UIManager.getID(mContext, "zk_notice_image"));
        // With no image the view is hidden instead of loading an empty data URI.
        if (TextUtils.isEmpty(mBgImage)) {
            image.setVisibility(View.GONE);
        } else {
            // The stored value is taken as raw Base64 PNG data and wrapped in a data URI.
            PictureTipMinimizeDialog.loadImage(image, "data:image/png;base64," + mBgImage);
        }
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap();
            }
        });
        rootView.findViewById(UIManager.getID(mContext, "zk_notice_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // Pushed on every view creation, so a recreated view is pushed again. The manager holds it
        // weakly.
        SdkActivityStackManager.getInstance().pushDialogFragment(this);
        if (mDuration > 0) {
            // Example: duration 5 posts the close after 5000 ms. A duration of 0 or less never
            // closes on its own. The long multiply avoids int overflow.
            mHandler.postDelayed(mClose, mDuration * 1000L);
        }
        return rootView;
    }

    protected String layoutName() {
        return "zk_newui_notification_tip";
    }

    protected void onTap() {
        if (!TextUtils.isEmpty(mLink)) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLink)));
        }
    }

    /**
     * Closed by the user or its duration, the next queued notice starts; replaced by a new notice,
     * it does not.
     */
    private void close() {
        // Allows the dismiss even after the activity has saved its state, where a plain dismiss
        // would throw.
        dismissAllowingStateLoss();
        InvokeUi.startNextNotification();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel also advances the queue, so a back press does not stall it.
        InvokeUi.startNextNotification();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes a pending timed close, so it cannot fire after the view is gone and start
        // another notice.
        mHandler.removeCallbacks(mClose);
    }
}
