/*
 * Shows a payment page inside a reduced, immersive window built around a WebView. onCreate runs
 * hideBottomUIMenu, initVariable and initView in that order: initVariable copies the PAY_INFO
 * order into a fresh PaInfoV2 and reads PAY_URL, then initView sizes the window, inflates the tip
 * layout, puts the WebView in it and loads the URL. The WebView client keeps http and https pages
 * inside the WebView and hands every other scheme to an external app. The isFirst flag ties
 * initView to onResume, so the activity closes the next time it resumes after its first resume.
 * payFromH5 records the pay type and voucher on the shared mPayInfo, and activity results are
 * forwarded to PaManager.
 */
package com.zk.chameleon.channel.pa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galratro.core.interfaces.UnionCallBack;
import com.galratro.core.manager.SdkActivityStackManager;
import com.galratro.core.res.UIManager;
import com.galratro.core.utils.LogUtil;
import com.galratro.core.utils.TimerUtil;
import com.galratro.core.utils.UiUtil;
import com.zk.chameleon.channel.common.bean.DeviceInfo;
import com.zk.chameleon.channel.utils.DialogUtil;
import com.zk.chameleon.ui.base.BaseActivity;
import com.zk.chameleon.ui.base.BaseWebView;

/**
 * 类描述:平台充值代码充值界面
 */
public class PaActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys: PAY_INFO holds a serializable PaInfo, PAY_URL holds the page address, and
     * PAY_USER_INFO is not read by any code here.
     */
    public static final String PAY_INFO = "pay_info";
    public static final String PAY_URL = "pay_url";
    public static final String PAY_USER_INFO = "pay_user_info";
    private Dialog dialog = null;
    /**
     * 支付取消
     */
    private Button payCancelBtn;
    /**
     * 支付继续
     */
    private Button payContinueBtn;
    private TextView zk_new_tv_pay_product_name;
    private TextView zk_new_tv_pay_product_ammount;
    /**
     * Rebuilt by each initVariable call, so an order from an earlier intent does not carry over
     * after onNewIntent.
     */
    private PaInfoV2 mPayInfo;
    private String mUrl = "";
    private UnionCallBack mUnionCallBack;
    private BaseWebView webView = null;
    private Dialog loadingDialog;
    private TimerUtil mTimer;
    /**
     * Set to true by every initView call and cleared by the first onResume after it; any later
     * onResume finishes the activity.
     */
    private boolean isFirst = true;
    private boolean isPay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception in the three setup steps ends in a toast and finish, so the activity never
        // stays open half built.
        try {
            hideBottomUIMenu();
            initVariable();
            initView();
            initListener();
        } catch (Exception e) {
            e.printStackTrace();
            UiUtil.showLongToastOnUiThread(PaActivity.this, "资源加载出现问题，请退出重试");
            finish();
        }
    }

    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION    // 隐藏虚拟按键
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN;  // 隐藏状态栏
        // IMMERSIVE_STICKY lets bars shown by a swipe hide again on their own; setScreenSize later
        // replaces these flags with its own set.
        getWindow().getDecorView().setSystemUiVisibility(flag);

        // The cutout mode field exists only from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //让应用主题内容占用Notch屏幕的区域
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent must be stored before initVariable, because initVariable reads PAY_INFO
        // and PAY_URL through getIntent(). initView then builds a new WebView and content view, so
        // the previous page's loading dialog and WebView are released first.
        setIntent(intent);
        loadingDialog.dismiss();
        webView.destroy();
        initVariable();
        initView();
    }

    /**
     * 设置屏幕大小
     */
    private void setScreenSize() {
        // 支付窗口弹出
        final Window window = getWindow();
        if (null != window) {
            window.getDecorView().setPadding(0, 0, 0, 0);
            // Lets the window extend into the screen decor areas so the sized window is placed
            // against the full display.
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            // The area outside the reduced window is not painted.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            DisplayMetrics dm = new DisplayMetrics();
            PaActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            WindowManager.LayoutParams params = window.getAttributes();
            int width = 0;
            int height = 0;

            // 横屏
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LogUtil.d("横屏：");
                width = (int) (dm.widthPixels * 0.75);
                height = (int) (dm.heightPixels * 0.86);
                if (DeviceInfo.getInstance().getSdkVersion(this).startsWith("16")) {
                    params.gravity = Gravity.BOTTOM;
                } else {
                    params.gravity = Gravity.CENTER;
                }

            } else { // 竖屏
                // Portrait example on 1080x2340: full width 1080 and height 2340*0.7 = 1638,
                // pinned to the bottom edge.
                width = dm.widthPixels;
                height = (int) (dm.heightPixels * 0.7);
                params.gravity = Gravity.BOTTOM;
                LogUtil.d("竖屏：");
            }
            // When the SDK version string starts with "16", params.width keeps its previous value
            // and only the height is applied.
            if (!DeviceInfo.getInstance().getSdkVersion(this).startsWith("16")) {
                params.width = width;
            }

            params.height = height;
            if (width < 0 && height < 0) {
                params.width = width;
                params.height = height;
            }
            window.setAttributes(params);

            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // 隐藏状态栏
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏虚拟按键
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            // Applied after the sizing so the reduced window also hides the status and navigation
            // bars; these flags replace the ones set in hideBottomUIMenu.
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * 功能描述:初始化变量
     */
    @Override
    protected void initVariable() {
        PaInfo paInfo = (PaInfo) getIntent().getSerializableExtra(PAY_INFO);
        mPayInfo = new PaInfoV2();
        // With no PAY_INFO extra, mPayInfo stays empty, and payFromH5 later fills only its pay
        // type and voucher.
        if (paInfo != null) {
            mPayInfo.setTotal_charge(paInfo.getTotal_charge());
            mPayInfo.setServer_id(paInfo.getServer_id());
            mPayInfo.setRole_name(paInfo.getRole_name());
            mPayInfo.setRole_id(paInfo.getRole_id());
            mPayInfo.setProduct_name(paInfo.getProduct_name());
            mPayInfo.setProduct_id(paInfo.getProduct_id());
            mPayInfo.setProduct_desc(paInfo.getProduct_desc());
            mPayInfo.setOut_trade_no(paInfo.getOut_trade_no());
            mPayInfo.setOrder_no(paInfo.getOrder_no());
            // The order's async_callback_url is stored under the callback_url field of the new
            // object.
            mPayInfo.setCallback_url(paInfo.getAsync_callback_url());
            mPayInfo.setAccess_token(paInfo.getAccess_token());
        }
        // May be null when the extra is absent; initView checks for null before its contains
        // tests.
        mUrl = getIntent().getStringExtra(PAY_URL);
    }

    /**
     * 功能描述:加载视图
     */
    @Override
    protected void initView() {
        // Created before setScreenSize and the WebView so that it can be shown right after
        // setContentView and closed by onPageFinished.
        loadingDialog = DialogUtil.createDialog(this, false, "加载中...");
        // 设置窗口大小
        setScreenSize();

        isFirst = true;
        webView = new BaseWebView(this);
        webView.getSettings().setAppCacheEnabled(false);

        LogUtil.d("pay_ui = " + mUrl);
        // A URL containing "startapp" is also opened in an external viewer, and one containing
        // "alipay" is loaded here as well; the loadUrl at the end of this method still runs for
        // every URL.
        if (null != mUrl && mUrl.contains("startapp")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            startActivity(intent);
            LogUtil.d("跳转2：");
        } else if (null != mUrl && mUrl.contains("alipay")) {
            webView.loadUrl(mUrl);
            LogUtil.d("跳转alipay：");
        }
        // The layout and view IDs are looked up by name through UIManager, so a missing resource
        // throws and reaches the catch in onCreate.
        final RelativeLayout relativeLayout = (RelativeLayout) getLayoutInflater().inflate(UIManager.getLayout(this, "zk_new_main_user_common_h5_tip"), null);
        final LinearLayout linearLayout = relativeLayout.findViewById(UIManager.getID(this, "zk_new_main_user_voucher_ll"));
        final ImageView zk_new_main_iv_common_h5_tip_close = relativeLayout.findViewById(UIManager.getID(this, "zk_new_main_iv_common_h5_tip_close"));
        final TextView zk_new_main_iv_common_h5_tip_title = relativeLayout.findViewById(UIManager.getID(this, "zk_new_main_iv_common_h5_tip_title"));
        setContentView(relativeLayout);

        loadingDialog.show();
        zk_new_main_iv_common_h5_tip_title.setText("支付中心");
        // The close button is hidden, yet it keeps a listener that finishes the activity returned
        // by the stack manager's popActivity, which is not necessarily this one.
        zk_new_main_iv_common_h5_tip_close.setVisibility(View.GONE);
        zk_new_main_iv_common_h5_tip_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Activity currentActivity = SdkActivityStackManager.getInstance().popActivity().get();
                currentActivity.finish();
            }
        });

        // 设置根布局参数
        FrameLayout.LayoutParams layoutParamsParent = (FrameLayout.LayoutParams) relativeLayout.getLayoutParams();
        relativeLayout.setLayoutParams(layoutParamsParent);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;

        // The WebView fills the container, and because the container is part of the content view
        // set above, the page is drawn inside the sized window.
        linearLayout.addView(webView, layoutParams);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtil.d("====pa", "onPageStarted:");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtil.d("====pa", "onPageFinished:");

                try {
                    // The background depends on the orientation at load time; if the drawable
                    // cannot be resolved, the exception is only logged and the page stays without
                    // a background.
                    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        relativeLayout.setBackground(getResources().getDrawable(UIManager.getDrawable(PaActivity.this, "zk_fx_pa_webview_root_shape")));
                    } else {
                        relativeLayout.setBackground(getResources().getDrawable(UIManager.getDrawable(PaActivity.this, "zk_fx_common_root_shape")));
                    }
                } catch (Exception e) {
                    LogUtil.d("没有找到对应的背景：");
                    e.printStackTrace();
                }
                // onPageFinished fires for every page and redirect, so the isShowing check closes
                // the dialog only once.
                if (loadingDialog.isShowing()) {
                    loadingDialog.hide();
                    loadingDialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.d("====pa", "shouldOverrideUrlLoading:" + url);
                // Returning false lets the WebView load web pages itself; every other scheme is
                // consumed by returning true below.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }
                // 处理其他第三方跳转，未安装应用时抛出异常
                try {
                    // If startActivity finds no app for the scheme it throws; only URLs containing
                    // "alipay" get an install prompt, and the rest are just logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    if (url.contains("alipay")) {
                        UiUtil.showLongToastOnUiThread(PaActivity.this, "请先安装支付宝");
                    }
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load on any certificate error, so the page does not open
                // and onPageFinished decides whether the loading dialog is still open.
                handler.cancel();
            }
        });
        webView.loadUrl(mUrl);
        LogUtil.d("加载webview：");
    }

    /**
     * 功能描述:事件监听
     */
    @Override
    protected void initListener() {

    }

    /**
     * 仅记录日志
     */
    public void pay(int type, String params) {
        LogUtil.i("PayActivitypay type: " + type + ", params: " + params);
    }

    /**
     * 记录支付方式和代金券
     */
    public void payFromH5(int type, String params, String voucherId) {

        // Codes 10, 20 and 30 map to alipay, wechat and paypal, and only paypal passes params on
        // to PaManager; any other code leaves the previous pay type in place.
        switch (type) {
            case 10:    //支付宝
                mPayInfo.setPay_type("alipay");
                break;
            case 20: // 微信
                mPayInfo.setPay_type("wechat");
                break;
            case 30:    //PAYPAL
                mPayInfo.setPay_type("paypal");
                PaManager.getInstance().setPayPalParams(params);
                break;
            default:
                break;
        }

        //代金券
        mPayInfo.setVoucher_id(voucherId);
    }


    /**
     * 功能描述:返回
     */
    @Override
    public void onBackPressed() {
        // Steps back through the WebView history first; with no history left, showDialog only
        // logs, so this method never closes the activity.
        if (webView.canGoBack())
            webView.goBack();
        else {
            showDialog();
        }
    }

    public void showDialog() {
        LogUtil.d("payActivity showDialog");
    }

    /**
     * 功能描述:事件处理
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both buttons close the shared dialog, and only the cancel button also ends the activity.
        if (id == payCancelBtn.getId()) {
            dialog.dismiss();
            finish();
        } else if (id == payContinueBtn.getId()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("===========", "==onActivityResult==");
        // Passes this activity and the raw result to PaManager, which handles the result of a
        // payment started from it.
        PaManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.d("PayActivity onSaveInstanceState " + outState.toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.d("PayActivity onRestoreInstanceState " + savedInstanceState.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume follows onCreate or onNewIntent; a later one means the user came back,
        // for example from an app opened by shouldOverrideUrlLoading, so the payment page closes.
        if (isFirst) {
            isFirst = false;
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both checks matter because the catch in onCreate can call finish before initView has
        // created the dialog or the WebView.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


}
