/*
 * Contract for deciding whether a cached entry at a given path may be used.
 */
package com.torbedor.net;

// Tells whether a cached entry can be used.
public interface CacheValidator {
    public boolean isCacheAvailable(String path);
}
