package com.zk.chameleon.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.zk.chameleon.channel.common.bean.DeviceInfo;
import com.zk.chameleon.channel.common.bean.SdkInfo;
import com.zk.chameleon.channel.utils.LogUtil;

/**
 * The game's entry to the channel SDK. init sets up the SDK's own state and its image loader.
 * The lifecycle calls and exit belong to the channel's own SDK, a host service that is not part
 * of this project: here they are a plain stand-in that logs, and exit lets the game quit.
 */
public class ZKChannelInterface {
    private static final String TAG = "===ZKChannelInterface";

    public static void init(Activity activity, ZKChannelUnionCallBack callBack) {
        SdkInfo.getInstance().init(activity);
        DeviceInfo.getInstance().init(activity);
        if (!Fresco.hasBeenInitialized()) {
            // Java memory and transcoder: no native libraries needed.
            Fresco.initialize(activity.getApplicationContext(), ImagePipelineConfig.newBuilder(activity.getApplicationContext())
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                    .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                    .build());
        }
        callBack.onSuccess(null);
    }

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate " + activity);
    }

    public static void onPause(Activity activity) {
        LogUtil.d(TAG, "onPause " + activity);
    }

    public static void onResume(Activity activity) {
        LogUtil.d(TAG, "onResume " + activity);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        LogUtil.d(TAG, "onNewIntent " + intent);
    }

    public static void exit(Activity activity, ZKChannelUnionCallBack callBack) {
        LogUtil.d(TAG, "exit");
        callBack.onSuccess(null);
    }
}
