package com.zk.chameleon.channel;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class ZKChannelPermission {

    public interface CallBackTask {
        /**
         * @param taskResult PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED
         */
        void doTask(int taskResult);
    }

    /**
     * Asks for the named permission when it is not held yet (none when empty), then reports
     * whether it is held now.
     */
    public static void requestPermission(Activity activity, CallBackTask task, String permission) {
        int result = TextUtils.isEmpty(permission) ? PackageManager.PERMISSION_GRANTED : activity.checkSelfPermission(permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{permission}, 0);
        }
        task.doTask(result);
    }
}
