/*
 * Keeps a fixed table of float and int constants next to two static helpers used by the curve
 * view. parseFloatOrZero turns text into a float and falls back to 0, and divide does plain float
 * division. ExperienceCurveView chains them to turn each hour's read-count string into its share
 * of the day's total.
 */
package com.torbedor.iReader.account.ui;

public class CurveMath {
    
    public static final float CONST_A = 9478440;

    /**
     * A float holds about seven significant digits, so at this size values land on multiples of 16
     * and 202800420 is stored as 202800416.
     */
    public static final float CONST_B = 202800420;

    /**
     * At this size floats are spaced 128 apart, so 2099009900 is stored and read back as
     * 2099009920.
     */
    public static final float CONST_C = 2099009900;

    public static final int CONST_D = 1;
    
    /**
     * Kept as a float so dividing by it keeps the fraction: 5400 / 3600 gives 1.5, not 1.
     */
    public static final float SECONDS_PER_HOUR = 3600;

    public static final float CONST_F = 0.3f;

    public static final float CONST_G = 0.6f;

    public static final float CONST_H = 0.75f;

    public static final float CONST_I = 0.9f;

    public static final float CONST_J = 0.95f;

    public static final float CONST_K = 1.0f;

    public static final float CONST_L = 16.0f;

    public static final float CONST_M = 10.0f;

    public static final float CONST_N = 32.0f;

    public static final float CONST_O = 25.0f;

    public static final float CONST_P = 17.0f;

    public static final float CONST_Q = 13.0f;

    public static final float CONST_R = 20.0f;

    public static final float CONST_S = 10.0f;

    public static final float CONST_T = 36.0f;

    public static final float CONST_U = 0;

    public static final float CONST_V = 2f;

    public static final float CONST_W = 7f;

    public static final float CONST_X = 13f;

    public static final float CONST_Y = 19f;

    public static final float CONST_Z = 22f;

    public static final int CONST_LOWER_A = 7;

    public static final int CONST_AA = 2;

    public static final int CONST_AB = 2;

    public static final int CONST_AC = 6;

    public static final int CONST_AD = 6;

    public static final int CONST_AE = 6;

    public static final float CONST_AF = 1.5f;

    public static final float CONST_AG = 1.2f;

    public static final float CONST_AH = 1.5f;

    public static final float CONST_AI = 1.2f;

    public static final int CONST_AJ = 5;

    public static final float CONST_AK = (float) 3;

    public static final float CONST_AL = (float) 4;

    public static final int CONST_AM = 6;

    public static final float CONST_AN = (float) 1;

    public static final float CONST_AO = (float) 16;

    public static final float CONST_AP = (float) 40;

    public static final float CONST_AQ = (float) 50;

    public static final float CONST_AR = (float) 85;

    public static final float CONST_AS = (float) 40;

    public static final float CONST_AT = (float) 4;

    public static final float CONST_AU = (float) 7;

    public static final float CONST_LOWER_B = (float) 35;

    public static final float CONST_LOWER_C = (float) 45;

    public static final float CONST_LOWER_D = (float) 25;

    public static final float CONST_LOWER_E = (float) 60;

    public static final float CONST_LOWER_F = (float) 30;

    public static final float CONST_LOWER_G = (float) 15;

    public static final float CONST_LOWER_H = (float) 30;

    public static final float CONST_LOWER_I = (float) 30;

    public static final float CONST_LOWER_J = (float) 10;

    public static final float CONST_LOWER_K = (float) 20;

    public static final float CONST_LOWER_L = (float) 27;

    public static final float CONST_LOWER_M = (float) 79;

    public static final float CONST_LOWER_N = (float) 227;

    public static final float CONST_LOWER_O = (float) 508;

    public static final float CONST_LOWER_P = (float) 959;
    
    public static final float CONST_LOWER_Q = (float) 100000;

    public static final float CONST_LOWER_R = (float) 83;

    public static final float CONST_LOWER_S = (float) 166;

    public static final float CONST_LOWER_T = (float) 287;

    public static final float CONST_LOWER_U = (float) 398;

    public static final float CONST_LOWER_V = (float) 460;

    public static final float CONST_LOWER_W = (float) 5000;

    public static final float CONST_LOWER_X = (float) 499140;

    public static final float CONST_LOWER_Y = (float) 1488060;

    public static final float CONST_LOWER_Z = (float) 4161960;

    /**
     * Float.parseFloat trims surrounding whitespace and also accepts forms such as "NaN" or "1e3",
     * so "12.5" gives 12.5f and " 7 " gives 7f.
     */
    public static float parseFloatOrZero(String f) {
        // Stays 0 when parsing throws, so null (NullPointerException) and text such as "abc"
        // (NumberFormatException) both return 0 instead of failing.
        float result = 0;
        try {
            result = Float.parseFloat(f);

        } catch (Exception e) {
            // Only logs the trace; the caller still gets the 0 default.
            e.printStackTrace();
        }

        return result;
    }
    
    
    
    /**
     * Float division never throws: a zero divisor gives Infinity for a nonzero numerator and NaN
     * for 0 / 0, so callers must handle those results themselves.
     */
    public static float divide(float f, float l) {
        return  f / l;
    }  


}
