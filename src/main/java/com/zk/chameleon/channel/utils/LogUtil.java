package com.zk.chameleon.channel.utils;

/**
 * The channel side's name for the SDK's log.
 */
public class LogUtil extends com.galratro.core.utils.LogUtil {
}
