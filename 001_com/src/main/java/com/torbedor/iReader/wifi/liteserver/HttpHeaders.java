/*
 * Keeps one value per header name, in insertion order.
 */
package com.torbedor.iReader.wifi.liteserver;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * 请求头，名称不区分大小写
 */
public class HttpHeaders {
    private LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

    public void putHeader(String name, String value) {
        // Locale.US keeps the lowercasing independent of the device language. A repeated name
        // replaces the earlier value but keeps that name's original position.
        headers.put(name.toLowerCase(Locale.US), value);
    }

    public String getHeader(String name) {
        return headers.get(name.toLowerCase(Locale.US));
    }
}
