/*
 * Shows a small bubble near the top of the activity window, with a text line and a copy button.
 * After three seconds it removes itself and starts the next queued notification. The constructor
 * builds and measures the view, show adds it to the activity's WindowManager, and a message that
 * hide posts to mTimerHandler takes it down, either at once or after a delay. When that message
 * runs it clears isShow, removes the view and its pending messages, and starts the next
 * notification; a failing show goes through the same path. Copy clicks go to a TopLoadingListener
 * that the caller sets.
 */
package com.galratro.core.notice;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galratro.core.manager.SdkActivityStackManager;
import com.galratro.core.res.UIManager;
import com.galratro.core.utils.LogUtil;
import com.galratro.core.utils.UiUtil;

/**
 * 悬浮窗显示顶部账号信息
 */
public class TopBubbleView extends FrameLayout {

    /**
     * The message code that hide posts and mTimerHandler handles.
     */
    private static final int HANDLER_TYPE_HIDE_LOGO = 110;
    private WindowManager.LayoutParams mWmParams;
    private WindowManager mWindowManager;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    private View loadingView;

    /**
     * 游戏登录的的用户id
     */
    private TextView usernameTv, copyTv;
    private String mTipMessage;

    private boolean isShow = false;

    public TopBubbleView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * the view; that thread must have one, and messages run there.
     */
    private final Handler mTimerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_TYPE_HIDE_LOGO:
                    handlerHideView();
                    removeLoadingView();
                    InvokeUi.startNextNotification();
                    break;
            }
            return true;
        }
    });

    /**
     * GONE is set only up to Android N; in every case destroy removes the view from the window.
     */
    private void handlerHideView() {
        isShow = false;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            setVisibility(GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(GONE);
        }
        destroy();
    }

    /**
     * 悬浮窗展示的监听
     */
    public interface TopLoadingListener {
        //复制账号的点击事件
        void onCopyClick();
    }

    private TopLoadingListener mTopLoadingListener;

    public void setTopLoadingListener(TopLoadingListener mTopLoadingListener) {
        this.mTopLoadingListener = mTopLoadingListener;
    }

    /**
     * 初始化悬浮球
     */
    private void init(Context context) {
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) context;
        mWindowManager = activity.getWindowManager();
        //获取屏幕分辨率
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        // 布局参数
        mWmParams = new WindowManager.LayoutParams();
        // LAST_APPLICATION_WINDOW is an application window type, so the bubble belongs to the
        // activity's window and needs its token. FLAG_NOT_FOCUSABLE leaves input focus with the
        // activity.
        mWmParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
        mWmParams.format = PixelFormat.RGBA_8888;

        mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWmParams.gravity = Gravity.TOP;

        mScreenWidth = mWindowManager.getDefaultDisplay().getWidth();
        mScreenHeight = mWindowManager.getDefaultDisplay().getHeight();

        // Places the bubble 20 dp below the top edge.
        mWmParams.y = UiUtil.dp2px(context, 20);
        mWmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // ANIMATION
        mWmParams.windowAnimations = UIManager.getStyle(context, "zk_newui_popwindowAnimStyle");

        loadingView = View.inflate(context, UIManager.getLayout(context, "zk_newui_bubble_view"), null);
        addView(loadingView);
        usernameTv = loadingView.findViewById(UIManager.getID(context, "zk_userid_tv"));
        copyTv = loadingView.findViewById(UIManager.getID(context, "zk_copy_tv"));
        // 复制账号按钮监听
        if (copyTv != null) {
            copyTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTopLoadingListener != null) {
                        mTopLoadingListener.onCopyClick();
                    }
                }
            });
        }

        // Measured with unspecified specs so the bubble has its natural size before it is added.
        loadingView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }


    /**
     * removeViewImmediate throws if the view is not attached, for example after an earlier
     * removal. The exception is swallowed, which skips the message clearing here; destroy removes
     * the hide messages again afterwards.
     */
    private void removeLoadingView() {
        try {
            mWindowManager.removeViewImmediate(this);
            mTimerHandler.removeCallbacksAndMessages(null);
        } catch (Exception f) {
        }
    }

    public boolean isShow() {
        return isShow;
    }

    /**
     * delayed is in milliseconds, and null posts the message at once. The hiding itself runs later
     * on the handler's thread, not inside this call.
     */
    public void hide(Long delayed) {
        Message message = mTimerHandler.obtainMessage();
        message.what = HANDLER_TYPE_HIDE_LOGO;
        if (delayed == null) {
            mTimerHandler.sendMessage(message);
        } else {
            mTimerHandler.sendMessageDelayed(message, delayed);
        }
    }

    public void hide() {
        hide(null);
    }

    /**
     * If adding fails, for example when the window token is gone, the bubble is hidden at once,
     * which clears isShow and starts the next queued notification.
     */
    public void show() {
        try {
            // isShow is set before addView, so it stays true even when adding fails, until the
            // failure path's hide message runs.
            isShow = true;
            mWindowManager.addView(this, mWmParams);
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            }
            loadingView.setVisibility(VISIBLE);
            SdkActivityStackManager.getInstance().pushFrameLayout(this);
            // Schedules the removal for three seconds after the bubble is shown.
            hide(3000L);
        } catch (Exception e) {
            hide();
        }
    }


    /**
     * After the first removal, a later call ends in the swallowed exception and only clears
     * messages again.
     */
    public void destroy() {
        removeLoadingView();
        mTimerHandler.removeMessages(HANDLER_TYPE_HIDE_LOGO);
        LogUtil.d("===TopBubbleView", "destroy");
    }

    /**
     * 提示文字显示
     *
     * @param message
     */
    public void setTipMessage(String message) {
        if (usernameTv != null) {
            usernameTv.setText(message);
        }
    }
}
