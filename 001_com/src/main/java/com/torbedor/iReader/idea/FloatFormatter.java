package com.torbedor.iReader.idea;

import java.math.BigDecimal;

/**
 * Truncates a float toward zero at seven decimal places before turning it into text.
 */
public class FloatFormatter {
    public static String format(float v) {
        // The BigDecimal built from the float's decimal text keeps those digits, so the digits past the
        // seventh place are dropped rather than rounded.
        BigDecimal bg = new BigDecimal(Float.toString(v));
        return String.valueOf(bg.setScale(7, BigDecimal.ROUND_DOWN).floatValue());
    }

}
