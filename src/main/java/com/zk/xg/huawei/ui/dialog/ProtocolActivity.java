/*
 * Launch gate that shows a privacy agreement before handing off to the app's next activity. When
 * the "isAgree" preference is false, it posts a signed request for the agreement text and then
 * either shows ProtocolDialogV2 or continues straight on. With consent already stored, it waits
 * 1.5 seconds and continues. Continuing means start(): it may fetch an OAID in the background,
 * then calls TsServerManager.tsControl, whose failure callback opens the activity named by the
 * ZK_PROTOCOL_ACT metadata and finishes this one. Network errors, a ret other than 1 and
 * unparsable JSON all fall through to start() as well.
 */
package com.zk.xg.huawei.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.github.gzuliyujiang.oaid.IGetter;
import com.zk.chameleon.channel.common.bean.DeviceInfo;
import com.zk.chameleon.channel.common.bean.SdkInfo;
import com.zk.chameleon.channel.utils.MultiMethodLimiter;
import com.zk.chameleon.channel.utils.PreferenceUtil;
import com.zk.chameleon.oaid.HwOaid;
import com.zk.chameleon.ts.TsServerManager;
import com.zk.xg.huawei.httpserver.HttpUtil;
import com.zk.xg.huawei.interfaces.UnionCallBack;
import com.zk.xg.huawei.utils.ServiceInfo;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolActivity extends Activity {
    public static boolean isWeb = false;
    public static boolean isTouch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 禁止多次调用
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
            return;
        }
        hideBottomUIMenu();
        // Both singletons are initialised before SdkInfo.getUnionChannel() is read in the request
        // branch below.
        SdkInfo.getInstance().init(this);
        DeviceInfo.getInstance().init(this);
        boolean isagree = PreferenceUtil.getBoolean(this, "isAgree");
        if (isagree) {
            // The Handler is bound to the main looper because onCreate runs there, so start() runs
            // on the UI thread after 1500 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            }, 1500);
        } else {
            // The ZK_APPID metadata and the union channel must be decimal integers; otherwise
            // parseInt throws NumberFormatException here in onCreate.
            int gameId = Integer.parseInt(getMetaData(this, "ZK_APPID"));
            int adId = Integer.parseInt(SdkInfo.getInstance().getUnionChannel());
            // This can be empty on a first run, since the OAID is only stored later by start().
            String clientId = PreferenceUtil.getString(this, "zkOaid");
            String traceId = UUID.randomUUID().toString().toLowerCase();
            // Seconds since the epoch, truncated to int.
            int ts = (int) (System.currentTimeMillis() / 1000);
            // A TreeMap iterates keys in alphabetical order (ad_id, client_id, game_id, trace_id,
            // ts), so ServiceInfo.getSign sees the fields in a fixed order. sign is added only
            // after it has been computed over the other five fields.
            Map<String, Object> params = new TreeMap<>();
            params.put("game_id", gameId);
            params.put("ad_id", adId);
            params.put("client_id", clientId);
            params.put("trace_id", traceId);
            params.put("ts", ts);
            String sign = ServiceInfo.getSign(params);
            params.put("sign", sign);

            Log.d("==ProtocolActivity", "onCreate:");
            HttpUtil.getInstance().post("https://agreement.example/api/v1/agreement/get", params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    Log.d("==ProtocolActivity", "onFailure:" + e.toString());
                    start();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // OkHttp delivers this callback on a background thread. body().string() reads
                    // the whole body and consumes it, so it can be read only once.
                    String body = response.body().string();
                    Log.d("Union", "response body = " + body);

                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        JSONObject data = bodyJson.optJSONObject("data");
                        // getInt throws JSONException when ret is missing, which leads to start()
                        // like any other unsuccessful reply.
                        int ret = bodyJson.getInt("ret");

                        if (ret == 1) {
                            String main_title = data.optString("main_title");
                            String main_content = data.optString("main_content");
                            String agree_button = data.optString("agree_button");
                            String disagree_button = data.optString("disagree_button");
                            String confirm_content = data.optString("confirm_content");
                            String review_button = data.optString("review_button");
                            String exit_button = data.optString("exit_button");
                            // optBoolean gives false when show is absent. For example,
                            // {"ret":1,"data":{}} skips the dialog and goes to start().
                            boolean show = data.optBoolean("show");
                            if (show) {
                                show(main_title, main_content, agree_button, disagree_button, confirm_content, review_button, exit_button);
                            } else {
                                start();
                            }

                        } else {
                            start();
                        }
                    } catch (JSONException e) {
                        start();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the server texts into the dialog. Only the success callback continues to start(), so
     * a failure report leaves the user on the dialog with nothing further done here.
     */
    private void show(String main_title, String main_content, String agree_button, String disagree_button, String confirm_content, String review_button, String exit_button) {
        ProtocolDialogV2 dialog = new ProtocolDialogV2();
        dialog.setContext(this);
        dialog.setAgree_button(agree_button);
        dialog.setMain_content(main_content);
        dialog.setMain_title(main_title);
        dialog.setDisagree_button(disagree_button);
        dialog.setConfirm_content(confirm_content);
        dialog.setExit_button(exit_button);
        dialog.setReview_button(review_button);
        dialog.setCallBack(new UnionCallBack() {
            @Override
            public void onSuccess(Object o) {
                start();
            }

            @Override
            public void onFailure(String msg) {

            }
        });
        dialog.show(getFragmentManager(), "ProtocolDialog");
    }

    /**
     * Reached from the delayed post, from the HTTP callbacks or from the dialog. The OAID fetch
     * inside is additionally gated by MultiMethodLimiter under the key "getOaid" with the value 2.
     */
    private void start() {
        try {
            String oaid = PreferenceUtil.getString(this, "zkOaid");
            // The OAID lookup is attempted only when none is stored and the device runs Android 10
            // (Q) or later. Any exception thrown while setting it up is caught below, so
            // navigation still proceeds.
            if (TextUtils.isEmpty(oaid) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (MultiMethodLimiter.checkInvocation("getOaid", 2)) {
                    // The lookup runs on its own thread and is not awaited. tsControl below starts
                    // immediately, so the next activity can open before "zkOaid" is stored.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("union", "获取oaid");
                            HwOaid.getHwOaid(ProtocolActivity.this);
                            DeviceIdentifier.register(getApplication());
                            DeviceIdentifier.getOAID(ProtocolActivity.this);
                            DeviceID.getOAID(ProtocolActivity.this, new IGetter() {
                                @Override
                                public void onOAIDGetComplete(String result) {
                                    if (!TextUtils.isEmpty(result)) {
                                        // Only a non-empty result is saved under "zkOaid", the key
                                        // read above and in onCreate. This write goes through a
                                        // different PreferenceUtil class than the one imported
                                        // here.
                                        com.galratro.core.utils.PreferenceUtil.putString(getApplicationContext(), "zkOaid", result);
                                    }
                                }

                                @Override
                                public void onOAIDGetError(Exception error) {

                                }
                            });
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Navigation happens only in the failure callback. onSuccess does nothing, so on success
        // this activity stays as it is.
        TsServerManager.tsControl(this, new com.zk.chameleon.interfaces.UnionCallBack() {
            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onFailure(String msg) {
                // Starting the next activity is posted to the UI thread, whatever thread the
                // callback arrives on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("union", "跳转 ZK_PROTOCOL_ACT");
                            String ZK_PROTOCOL_ACT = getMetaData(ProtocolActivity.this, "ZK_PROTOCOL_ACT");
                            Class clz = Class.forName(ZK_PROTOCOL_ACT);
                            startActivity(new Intent(ProtocolActivity.this, clz));
                            finish();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                            Log.d("error", e.toString());
                            finish();
                        }
                    }
                });
            }
        });
    }

    public void doOutAction() {

    }

    /**
     * Returns null if the package lookup fails or there is no metadata bundle. A missing key gives
     * the string "null".
     */
    public String getMetaData(Context mContext, String key) {
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        if (applicationInfo.metaData != null) {
            return String.valueOf(applicationInfo.metaData.get(key));
        }
        return null;
    }

    /**
     * Uses the same immersive full-screen flags as the H5 activity, without the display-cutout
     * setting, and is applied only once, in onCreate.
     */
    protected void hideBottomUIMenu() {
        View decorView = this.getWindow().getDecorView();
        int option = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        option |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        option |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        option |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        option |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        option |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(option);

    }
}
