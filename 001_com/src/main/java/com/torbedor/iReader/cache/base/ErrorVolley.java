/*
 * Checked exception wrapping a cause, with a public, mutable cache-key field.
 */
package com.torbedor.iReader.cache.base;

public class ErrorVolley extends Exception {

    public String mCacheKey = "";

    public ErrorVolley(Throwable throwable) {
        super(throwable);
    }
}
