/*
 * Stand-in for Alipay securitycommon's StringUtils: the emptiness checks the security SDK's
 * storage code calls.
 */
package com.alipay.securitycommon.module.core.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
