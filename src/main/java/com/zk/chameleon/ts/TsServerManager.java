/*
 * Builds a form request from the app id, channel, stored advertising id, a fresh trace id and the
 * current time, signs it, posts it, and turns the JSON reply into the callback result.
 */
package com.zk.chameleon.ts;

import android.app.Activity;

import com.zk.chameleon.channel.common.bean.SdkInfo;
import com.zk.chameleon.channel.utils.PreferenceUtil;
import com.zk.chameleon.interfaces.UnionCallBack;
import com.zk.xg.huawei.httpserver.HttpUtil;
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

/**
 * Asks the ts server whether it takes over this launch: ret 1 is onSuccess; any other answer, or
 * none, is onFailure. The callback runs on the HTTP thread.
 */
public class TsServerManager {
    public static final String TS_URL = "https://ts.example/api/v1/ts/control";

    public static void tsControl(Activity activity, final UnionCallBack callBack) {
        Map<String, Object> params = new TreeMap<>();
        // SdkInfo must be initialized first. Otherwise these are null, and HttpUtil sends them as
        // the text null.
        params.put("game_id", SdkInfo.getInstance().getAppId());
        params.put("ad_id", SdkInfo.getInstance().getUnionChannel());
        // Empty when HwOaid has not stored an id.
        params.put("client_id", PreferenceUtil.getString(activity, "zkOaid"));
        // A new random id is made for each request.
        params.put("trace_id", UUID.randomUUID().toString().toLowerCase());
        // Unix time in seconds. Example: 1700000000123 ms becomes 1700000000.
        params.put("ts", System.currentTimeMillis() / 1000);
        // Computed from the map as filled so far, so sign is not among the fields it sees.
        params.put("sign", ServiceInfo.getSign(params));
        HttpUtil.getInstance().post(TS_URL, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onFailure(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept as text that can also be passed to
                // onFailure.
                String body = response.body().string();
                try {
                    JSONObject bodyJson = new JSONObject(body);
                    // A missing ret reads as 0, which counts as failure.
                    if (bodyJson.optInt("ret") == 1) {
                        // data may be absent, which gives onSuccess a null value.
                        callBack.onSuccess(bodyJson.optJSONObject("data"));
                        return;
                    }
                } catch (JSONException e) {
                    // A body that does not parse falls through to onFailure with the raw text.
                    e.printStackTrace();
                }
                callBack.onFailure(body);
            }
        });
    }
}
