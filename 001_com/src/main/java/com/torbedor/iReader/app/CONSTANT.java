package com.torbedor.iReader.app;

/**
 * Preference keys shared by several screens.
 */
public class CONSTANT {
    /**
     * How often the app was started (counted up to 2 by the shelf).
     */
    public static final String IREADER_RUN_TIMES = "ireader_run_times";
}
