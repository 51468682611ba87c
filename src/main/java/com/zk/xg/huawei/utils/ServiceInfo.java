/*
 * Builds a signature for a parameter map: it sorts the entries by key, joins them as key=value
 * pairs with '&', hashes the UTF-8 bytes with MD5 and returns lower-case hex.
 */
package com.zk.xg.huawei.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class ServiceInfo {

    /**
     * Lower-case MD5 hex of the params in key order, as k=v joined by &.
     */
    public static String getSign(Map<String, Object> params) {
        StringBuilder text = new StringBuilder();
        // The TreeMap copy orders keys naturally and leaves the caller's map alone. For example
        // {b=2, a=1} becomes "a=1&b=2", and a null value is appended as "null".
        for (Map.Entry<String, Object> param : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(param.getKey()).append('=').append(param.getValue());
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                // %02x prints each signed byte as two unsigned hex digits, so -1 gives "ff" and 10
                // gives "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
