/*
 * Tells a listener whether data holds the response text or an error.
 */
package com.torbedor.net.httpCache;

/**
 * Kind of a cached http result: the text of the response, or an error.
 */
public enum HttpCacheResponseType {
    Strings,
    Error
}
