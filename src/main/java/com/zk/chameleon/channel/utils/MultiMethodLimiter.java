package com.zk.chameleon.channel.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts calls by name for the life of the process.
 */
public class MultiMethodLimiter {
    private static final Map<String, Integer> sCounts = new HashMap<>();

    /**
     * True while name was checked fewer than max times before this check.
     */
    public static synchronized boolean checkInvocation(String name, int max) {
        Integer count = sCounts.get(name);
        int times = count == null ? 0 : count;
        sCounts.put(name, times + 1);
        return times < max;
    }
}
