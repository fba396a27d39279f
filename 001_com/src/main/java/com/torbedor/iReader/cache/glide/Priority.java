/*
 * Five priority constants; ordinal order follows declaration, IMMEDIATE first.
 */
package com.torbedor.iReader.cache.glide;

public enum Priority {
    IMMEDIATE,
    HIGH,
    NORMAL,
    LOW,
    priority
}
