/*
 * A non-cancelable dialog with two modes that share one content view and two buttons. The context,
 * texts and callback are set through setters before it is shown. onCreateView wires the buttons,
 * and showTexts switches the three texts and the mConfirming flag together. In the main mode,
 * agreeing stores the flag, dismisses the dialog, then reports success. In the confirm mode, exit
 * finishes the host activity without calling the callback.
 */
package com.zk.xg.huawei.ui.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.galratro.core.res.UIManager;
import com.zk.chameleon.channel.utils.PreferenceUtil;
import com.zk.xg.huawei.interfaces.UnionCallBack;

/**
 * The user agreement. Agree is remembered as isAgree and goes on; disagree asks again with
 * confirm_content, where review goes back to the agreement and exit closes the activity.
 */
public class ProtocolDialogV2 extends DialogFragment {
    private Context mContext;
    private String main_title;
    private String main_content;
    private String agree_button;
    private String disagree_button;
    private String confirm_content;
    private String review_button;
    private String exit_button;
    private UnionCallBack mCallBack;
    /**
     * Records which mode is on screen. Both button listeners read it to pick their action.
     */
    private boolean mConfirming;
    private TextView mContentTv;
    private TextView mAgreeTv;
    private TextView mDisagreeTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back presses and outside taps cannot skip the choice.
        setCancelable(false);
        View rootView = inflater.inflate(UIManager.getLayout(mContext, "zk_protocol_dialog_v2"), container, false);
        ((TextView) rootView.findViewById(UIManager.getID(mContext, "zk_protocol_title"))).setText(main_title);
        mContentTv = rootView.findViewById(UIManager.getID(mContext, "zk_protocol_content"));
        mAgreeTv = rootView.findViewById(UIManager.getID(mContext, "zk_protocol_agree"));
        mDisagreeTv = rootView.findViewById(UIManager.getID(mContext, "zk_protocol_disagree"));
        // The dialog always opens in the main mode.
        showTexts(false);
        mAgreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConfirming) {
                    showTexts(false);
                    return;
                }
                // Stored before the callback runs, so a callback that reads isAgree sees true.
                PreferenceUtil.putBoolean(mContext, "isAgree", true);
                dismiss();
                // A missing callback is allowed: agreeing then only stores the flag and dismisses.
                if (mCallBack != null) {
                    mCallBack.onSuccess(null);
                }
            }
        });
        mDisagreeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit casts mContext to Activity, so setContext must be given an Activity.
                if (mConfirming) {
                    ((Activity) mContext).finish();
                } else {
                    showTexts(true);
                }
            }
        });
        return rootView;
    }

    /**
     * Sets all three texts from one flag, so they always match the mode. false gives main_content,
     * agree_button and disagree_button. true gives confirm_content, review_button and exit_button.
     */
    private void showTexts(boolean confirming) {
        mConfirming = confirming;
        mContentTv.setText(confirming ? confirm_content : main_content);
        mAgreeTv.setText(confirming ? review_button : agree_button);
        mDisagreeTv.setText(confirming ? exit_button : disagree_button);
    }

    /**
     * Must be called before the view is created, because every resource lookup uses it.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public void setMain_title(String main_title) {
        this.main_title = main_title;
    }

    public void setMain_content(String main_content) {
        this.main_content = main_content;
    }

    public void setAgree_button(String agree_button) {
        this.agree_button = agree_button;
    }

    public void setDisagree_button(String disagree_button) {
        this.disagree_button = disagree_button;
    }

    public void setConfirm_content(String confirm_content) {
        this.confirm_content = confirm_content;
    }

    public void setReview_button(String review_button) {
        this.review_button = review_button;
    }

    public void setExit_button(String exit_button) {
        this.exit_button = exit_button;
    }

    /**
     * Optional; without it, agreeing still stores the flag and dismisses.
     */
    public void setCallBack(UnionCallBack callBack) {
        mCallBack = callBack;
    }
}
