package com.galratro.core.interfaces;

/**
 * Result of an SDK call: onSuccess with its value, or onFailure with a message.
 */
public interface UnionCallBack<T> {
    void onSuccess(T t);

    void onFailure(String msg);
}
