/*
 * Fixes the core result callback to Object values under this package's name.
 */
package com.zk.chameleon.interfaces;

public interface UnionCallBack extends com.galratro.core.interfaces.UnionCallBack<Object> {
}
