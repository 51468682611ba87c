/*
 * Schedules and shows in-game notice pop-ups described by a server JSON object. startNotification
 * reads the notice fields and starts a timer. Each tick calls invokeNotificationGameUiV2 while the
 * "is_login" preference is true. That method first closes any notice dialog or bubble already on
 * top, then picks one of four views by notice type and shows it. It then stores the notice in
 * InvokeUi's static fields for an event report. The picture notice that can shrink and enlarge
 * re-enters through picDialogControl, using a callback kept in a field and handed to each new
 * dialog.
 */
package com.galratro.core.notice;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.widget.FrameLayout;

import com.galratro.core.interfaces.UnionCallBack;
import com.galratro.core.manager.SdkActivityStackManager;
import com.galratro.core.res.UIManager;
import com.galratro.core.usercenter.UserManager;
import com.galratro.core.utils.LogUtil;
import com.galratro.core.utils.PreferenceUtil;
import com.galratro.core.utils.TimerUtil;
import com.galratro.core.utils.UiUtil;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class NotificationLogic {
    /**
     * Counts repeated pop-ups. It is static, so every instance shares it, and nothing here resets
     * it, so a later notice in repeat mode continues from the earlier count.
     */
    private static int mTimes = 0;
    /**
     * Held in a field so the timer's own tick can stop it.
     */
    private TimerUtil mTimer;
    private WeakReference<DialogFragment> mDialogFragment;
    private WeakReference<FrameLayout> mFrameLayout;
    private DialogFragment mPopDialogFragment;
    private WeakReference<Activity> mPopActivity;
    /**
     * Kept in a field so the callback can pass itself to each new picture dialog it creates.
     */
    private UnionCallBack<Boolean> picCallBack;

    /**
     * 开始通知运营位
     */
    public void startNotification(final Context mContext, final JSONObject data, final String accessToken) {
        try {
            // Every field except is_forbidden_screenshot is read with opt methods, so a missing
            // key yields 0 or an empty string instead of an error.
            String content = data.optString("content");
            final int notice_id = data.optInt("notice_id");
            final int notice_type = data.optInt("notice_type");
            int pop_delay_time = data.optInt("pop_delay_time"); //弹窗延迟间隔时间
            int pop_interval = data.optInt("pop_interval");
            int pop_num = data.optInt("pop_num");
            int pop_type = data.optInt("pop_type");
            final String bg_image = data.optString("bg_image");
            // The link is read only when redirect_type is positive; otherwise an empty link
            // reaches the views.
            String redirect_link = "";
            int redirect_type = data.optInt("redirect_type");
            if (redirect_type > 0) {
                redirect_link = data.optString("redirect_link");
            }
            final int duration = data.optInt("duration");
            // 是否禁止截屏操作
            final boolean is_forbidden_screenshot = data.getBoolean("is_forbidden_screenshot");

            LogUtil.d("===NotificationLogic", "is_forbidden_screenshot" + is_forbidden_screenshot);
            LogUtil.d("===NotificationLogic", "duration" + duration);
            LogUtil.d("===NotificationLogic", "redirect_type" + redirect_type);
            LogUtil.d("===NotificationLogic", "configReport:content-" + content);
            LogUtil.d("===NotificationLogic", "configReport:notice_type-" + notice_type);
            LogUtil.d("===NotificationLogic", "configReport:bg_image-" + bg_image);
            LogUtil.d("===NotificationLogic", "configReport:finalLink-" + redirect_link);
            LogUtil.d("===NotificationLogic", "notice_id-" + notice_id);
            LogUtil.d("===NotificationLogic", "pop_delay_time-" + pop_delay_time);
            LogUtil.d("===NotificationLogic", "pop_interval-" + pop_interval);
            LogUtil.d("===NotificationLogic", "pop_num-" + pop_num);
            LogUtil.d("===NotificationLogic", "pop_type-" + pop_type);

            // An unchanging copy so the anonymous timer below can capture the link.
            final String finalRedirect_link = redirect_link;

            mTimer = new TimerUtil() {
                @Override
                public void run() {
                    super.run();
                    // pop_type 1 is a one-shot mode: the first tick shows the notice if the user
                    // is logged in, and the timer stops either way.
                    if (pop_type == 1) {
                        LogUtil.d("===NotificationLogic", "mTimer-" + PreferenceUtil.getBoolean(mContext.getApplicationContext(), "is_login"));
                        if (PreferenceUtil.getBoolean(mContext.getApplicationContext(), "is_login")) {
                            // For type 3 the background image URL is passed as the text argument
                            // as well as the image argument.
                            if (notice_type == 3) {
                                invokeNotificationGameUiV2(mContext, accessToken, notice_type, bg_image, bg_image, "", finalRedirect_link, notice_id, duration, redirect_type, is_forbidden_screenshot, data);
                            } else {
                                invokeNotificationGameUiV2(mContext, accessToken, notice_type, content, bg_image, "", finalRedirect_link, notice_id, duration, redirect_type, is_forbidden_screenshot, data);
                            }
                        }
                        LogUtil.d("===NotificationLogic", "stop1");
                        mTimer.stop();
                    } else {
                        LogUtil.d("===NotificationLogic", "mTimes-" + mTimes + "pop_interval-" + pop_interval);
                        // In repeat mode with pop_num 3, the notice is shown while mTimes is 0, 1
                        // and 2. The fourth tick sees 3 > 3 as false and stops the timer.
                        if (pop_num > mTimes) {
                            if (PreferenceUtil.getBoolean(mContext.getApplicationContext(), "is_login")) {
                                if (notice_type == 3) {
                                    invokeNotificationGameUiV2(mContext, accessToken, notice_type, bg_image, bg_image, "", finalRedirect_link, notice_id, duration, redirect_type, is_forbidden_screenshot, data);
                                } else {
                                    // Only this path passes the literal "btnurl" as the button
                                    // value; the one-shot path passes an empty string.
                                    invokeNotificationGameUiV2(mContext, accessToken, notice_type, content, bg_image, "btnurl", finalRedirect_link, notice_id, duration, redirect_type, is_forbidden_screenshot, data);
                                }
                            }
                            // The count rises even when the login check fails, so ticks while
                            // logged out still use up pop_num.
                            mTimes++;
                        } else {
                            LogUtil.d("===NotificationLogic", "stop2");
                            mTimer.stop();
                        }
                    }
                }
            };
            // Minutes become milliseconds, so pop_delay_time 2 gives a first delay of 120000 ms.
            // When pop_num is 0 the period falls back to 40 seconds. In repeat mode the first tick
            // then finds 0 > mTimes false and stops.
            if (pop_num * 1000 * 60 == 0) {
                mTimer.start(pop_delay_time * 1000 * 60, 40 * 1000L);
            } else {
                // pop_interval 5 gives ticks every 300000 ms.
                mTimer.start(pop_delay_time * 1000 * 60, pop_interval * 1000 * 60);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context must be an Activity, since each branch casts it to reach the UI thread or the
     * fragment manager. type selects the view: 1 a text notice dialog, 2 an image-and-text tip
     * carrying the redirect type and screenshot flag, 3 a picture that can be shrunk and enlarged,
     * and 4 a top bubble with the user's union id. Any other value shows nothing but is still
     * reported.
     */
    public void invokeNotificationGameUiV2(final Context context, final String accessToken, final Integer type, final String text, final String bgurl, final String btnurl
            , final String realUrl, final Integer notice_id, final Integer duration, final Integer redirect_type, final boolean is_forbidden_screenshot, final JSONObject data) {
        LogUtil.d("===InvokeUi", "invokeNotificationGameUiV2" + type + "_type");

        // A notice dialog on top of the activity stack is dismissed before the new one is shown,
        // so notices do not pile up. Other dialog types are left open.
        if (null != (mDialogFragment = SdkActivityStackManager.getInstance().topDialogFragment())) {
            LogUtil.d("===InvokeUi", "topDialogFragment" + mPopDialogFragment);
            mPopDialogFragment = mDialogFragment.get();
            // If the weak reference has already been cleared, the method returns here, so nothing
            // is shown and no report is sent.
            if (mPopDialogFragment == null) {
                return;
            }
            if ((mPopDialogFragment instanceof NotificationDialog) || (mPopDialogFragment instanceof ReportTipDialog)
                    || (mPopDialogFragment instanceof PictureTipMinimizeDialog)) {
                mPopDialogFragment.dismiss();
            }
        }
        // A cleared bubble reference causes the same early return. A live TopBubbleView is
        // destroyed so it does not stack with the new notice.
        if (null != (mFrameLayout = SdkActivityStackManager.getInstance().popFrameLayout())) {
            LogUtil.d("===InvokeUi", "topDialogFragment" + mFrameLayout);
            FrameLayout frameLayout = mFrameLayout.get();
            if (frameLayout == null) {
                return;
            }
            if ((frameLayout instanceof TopBubbleView)) {
                ((TopBubbleView) frameLayout).destroy();
            }
        }

        switch (type) {
            case 1:
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A freshly created fragment is not yet resumed, so this check passes and
                        // the dialog is configured before it is attached.
                        NotificationDialog notificationTip = new NotificationDialog();
                        if (!notificationTip.isResumed()) {
                            notificationTip.setStyle(DialogFragment.STYLE_NO_TITLE, UIManager.getStyle(context, "zk_notification_dialog"));
                            // This overload hands over the content first. The FragmentManager show
                            // below then adds the dialog under the tag "notify_tip".
                            notificationTip.show(context, text, bgurl, btnurl, realUrl, duration, data);
                            notificationTip.prepareLoadText(text);
                            notificationTip.prepareLoadImage(bgurl, btnurl);
                            notificationTip.prepareLoadLink(realUrl);
                            notificationTip.show(((Activity) context).getFragmentManager(), "notify_tip");
                        }
                    }
                });
                break;
            case 2://图文  实名认证
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ReportTipDialog reportTip = new ReportTipDialog();
                        LogUtil.d("===InvokeUi", "reportTip isshow" + reportTip.isResumed());
                        if (!reportTip.isResumed()) {
                            reportTip.setContext(context);
                            // The redirect type is passed as a string, along with the screenshot
                            // flag.
                            reportTip.prepareLoad(bgurl, btnurl, realUrl, String.valueOf(redirect_type), is_forbidden_screenshot);
                            reportTip.prepareLoadText(text);
                            reportTip.show(((Activity) context).getFragmentManager(), "certify_tip");
                        }
                    }
                });
                break;
            case 3: //直接弹出图片，可缩小
                // Each time the picture dialog reports an enlarge or shrink, a new dialog is shown
                // in that state with the same callback, so the toggle can repeat. onFailure does
                // nothing.
                picCallBack = new UnionCallBack<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isEnlarge) {
                        picDialogControl(context, isEnlarge, text, bgurl, btnurl, realUrl, redirect_type, data, picCallBack);
                    }

                    @Override
                    public void onFailure(String msg) {

                    }
                };
                // Unlike the other types, this dialog is built on the calling thread rather than
                // posted with runOnUiThread. It first opens with the flag true.
                PictureTipMinimizeDialog pictureTipMinimizeDialog = new PictureTipMinimizeDialog();
                if (!pictureTipMinimizeDialog.isResumed()) {
                    pictureTipMinimizeDialog.setStyle(DialogFragment.STYLE_NO_TITLE, UIManager.getStyle(context, "zk_notification_dialog"));
                    pictureTipMinimizeDialog.show(true, text, bgurl, btnurl, realUrl, redirect_type, data);
                    pictureTipMinimizeDialog.setCallBack(picCallBack);
                    pictureTipMinimizeDialog.show(((Activity) context).getFragmentManager(), "pic_tip");
                }
                break;
            case 4:
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d("===InvokeUi", "TopLoadingView");
                        // The bubble shows the union user id from UserManager, and its copy action
                        // puts the same id on the clipboard.
                        TopBubbleView topBubbleView = new TopBubbleView(context);
                        topBubbleView.setTopLoadingListener(new TopBubbleView.TopLoadingListener() {
                            @Override
                            public void onCopyClick() {
                                UiUtil.copy(context, UserManager.getInstance().getUserInfo().getUnion_user_id());
                            }
                        });
                        topBubbleView.setTipMessage(UserManager.getInstance().getUserInfo().getUnion_user_id());
                        topBubbleView.show();
                    }
                });
                break;
            default:
                break;
        }
        // Once past the early returns, every type reaches this point. The access token, notice id
        // and type are stored in InvokeUi's static fields before reportevent(1) is called.
        InvokeUi.mAccessToken = accessToken;
        InvokeUi.mNotice_id = notice_id;
        InvokeUi.mNotice_type = type;
        InvokeUi.reportevent(1);
    }

    /**
     * Shows a new picture dialog in the state given by data, the flag the callback receives as
     * isEnlarge, with jsonData as the notice JSON. It also attaches the shared callback, so the
     * next toggle returns here.
     */
    private void picDialogControl(final Context context, boolean data, String text,
                                  String bgurl, String btnurl, String realUrl, int redirect_type,
                                  JSONObject jsonData,
                                  UnionCallBack<Boolean> picCallBack) {
        PictureTipMinimizeDialog pictureTipMinimizeDialog = new PictureTipMinimizeDialog();
        if (!pictureTipMinimizeDialog.isResumed()) {
            pictureTipMinimizeDialog.setStyle(DialogFragment.STYLE_NO_TITLE, UIManager.getStyle(context, "zk_notification_dialog"));
            pictureTipMinimizeDialog.show(data, text, bgurl, btnurl, realUrl, redirect_type, jsonData);
            pictureTipMinimizeDialog.setCallBack(picCallBack);
            pictureTipMinimizeDialog.show(((Activity) context).getFragmentManager(), "pic_tip");
        }
    }
}
