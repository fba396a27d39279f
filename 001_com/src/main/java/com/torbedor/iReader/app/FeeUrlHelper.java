/*
 * processUrl appends a timestamp tag to an order URL and records which original it stands for.
 * Later callers check a URL with hasPendingUrl, read the original with getPendingUrl and drop it
 * with removePendingUrl. All four methods lock the class, so the map is never changed by two
 * threads at once. An entry stays until it is removed explicitly.
 */
package com.torbedor.iReader.app;

import java.util.HashMap;
import java.util.Map;

/**
 * The fee dialog loads its page under a marked copy of the order URL; when the web page later
 * finds that copy in its history, it loads the URL it stood for instead.
 */
public class FeeUrlHelper {

    private static final Map<String, String> sPending = new HashMap<String, String>();

    /**
     * Returns the marked copy of url and remembers what it stands for.
     */
    public static synchronized String processUrl(String url) {
        // A null URL gives null back and records nothing.
        if (url == null) {
            return null;
        }
        String marked = url + (url.indexOf('?') < 0 ? "?" : "&") + "feeTag=" + System.currentTimeMillis();
        sPending.put(marked, url);
        return marked;
    }

    public static synchronized boolean hasPendingUrl(String marked) {
        return sPending.containsKey(marked);
    }

    public static synchronized String getPendingUrl(String marked) {
        // Returns null for a URL that was never marked or was already removed.
        return sPending.get(marked);
    }

    public static synchronized void removePendingUrl(String marked) {
        sPending.remove(marked);
    }
}
