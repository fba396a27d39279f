/*
 * Turns the device's IMEI into a string that is never null and has its whitespace trimmed.
 */
package com.torbedor.iReader.app;

/**
 * Form of the IMEI that requests carry (p7).
 */
class ImeiUtil {

    /**
     * The trimmed IMEI, or "" when the device gave none.
     */
    static String convert(String imei) {
        return imei == null ? "" : imei.trim();
    }
}
