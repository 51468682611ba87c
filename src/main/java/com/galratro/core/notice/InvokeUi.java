/*
 * Drives the login notices. startNotifications stores the activity and access token, appends every
 * notice config to a shared FIFO queue and starts the head. startNextNotification hands the next
 * config to NotificationLogic. Nothing advances on its own: the dialogs call startNextNotification
 * when they close, so notices appear one after another. reportevent posts an event for the current
 * notice, built from the token and the notice id and type held in static fields.
 */
package com.galratro.core.notice;

import android.app.Activity;

import com.galratro.core.utils.LogUtil;
import com.zk.xg.huawei.httpserver.HttpUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the queued notices one at a time and reports what happens to the notice on screen.
 */
public class InvokeUi {
    public static final String REPORT_URL = "https://notice.example/api/v1/notice/report";
    public static String mAccessToken;
    /**
     * reportevent sends whatever these hold, and they are 0 until assigned.
     */
    public static int mNotice_id;
    public static int mNotice_type;

    private static final Queue<JSONObject> sNotifications = new LinkedList<>();
    /**
     * Weak, so the queue does not keep a finished activity alive. Once the activity is collected,
     * the queue stops advancing.
     */
    private static WeakReference<Activity> sActivity;

    /**
     * Queues the notice configs sent for this login and starts the first; closing each notice
     * starts the next.
     */
    public static synchronized void startNotifications(Activity activity, JSONArray notices, String accessToken) {
        sActivity = new WeakReference<>(activity);
        mAccessToken = accessToken;
        // Each call appends to what is already queued rather than replacing it. optJSONObject
        // gives null for an entry that is not an object, and LinkedList accepts that null.
        for (int i = 0; i < notices.length(); i++) {
            sNotifications.add(notices.optJSONObject(i));
        }
        startNextNotification();
    }

    public static synchronized void startNextNotification() {
        Activity activity = sActivity == null ? null : sActivity.get();
        // With no activity or an empty queue it returns quietly, and that ends the chain.
        if (activity == null || sNotifications.isEmpty()) {
            return;
        }
        // poll removes the head, so each queued config is handed out once.
        new NotificationLogic().startNotification(activity, sNotifications.poll(), mAccessToken);
    }

    /**
     * event 1: the notice was shown; 2: it was tapped.
     */
    public static void reportevent(int event) {
        // TreeMap keeps the form fields in key order.
        Map<String, Object> params = new TreeMap<>();
        params.put("access_token", mAccessToken);
        params.put("notice_id", mNotice_id);
        params.put("notice_type", mNotice_type);
        params.put("event", event);
        // Asynchronous: a failure is only logged, and on a reply the response is closed to release
        // its connection.
        HttpUtil.getInstance().post(REPORT_URL, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.d("===InvokeUi", "report failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
