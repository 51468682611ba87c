package com.zk.chameleon.channel;

/**
 * Result of a channel SDK call: onSuccess with its value, or onFailure with a code and message.
 */
public interface ZKChannelUnionCallBack {
    void onSuccess(Object o);

    void onFailure(int code, String msg);
}
