/*
 * Fixes the core result callback to Object values under this package's name.
 */
package com.zk.xg.huawei.interfaces;

public interface UnionCallBack extends com.galratro.core.interfaces.UnionCallBack<Object> {
}
