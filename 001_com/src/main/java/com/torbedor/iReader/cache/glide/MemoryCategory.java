/*
 * Three memory levels, each holding a fixed float multiplier: 0.5, 1 and 1.5.
 */
package com.torbedor.iReader.cache.glide;

public enum MemoryCategory {
    LOW(0.5f),
    NORMAL(1f),
    HIGH(1.5f);

    private float multiplier;

    MemoryCategory(float multiplier) {
        this.multiplier = multiplier;
    }

    public float getMultiplier() {
        return multiplier;
    }
}
