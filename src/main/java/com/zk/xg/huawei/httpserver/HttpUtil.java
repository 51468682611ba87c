package com.zk.xg.huawei.httpserver;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Form POSTs to the SDK's servers. When the system property zk.server names a server
 * (for example http://127.0.0.1:8080), every request goes there instead, keeping its path.
 */
public class HttpUtil {
    public static final String SERVER_PROPERTY = "zk.server";
    private static final HttpUtil INSTANCE = new HttpUtil();
    private final OkHttpClient mClient = new OkHttpClient();

    public static HttpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Enqueues the request; callback runs on OkHttp's thread.
     */
    public void post(String url, Map<String, Object> params, Callback callback) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            body.add(param.getKey(), String.valueOf(param.getValue()));
        }
        HttpUrl target = HttpUrl.get(url);
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null) {
            HttpUrl base = HttpUrl.get(server);
            target = target.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
        }
        mClient.newCall(new Request.Builder().url(target).post(body.build()).build()).enqueue(callback);
    }
}
