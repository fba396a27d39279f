/*
 * Public mutable statics: the lists start empty, and serverUrl is built from URL.URL_BASE_PHP once
 * when the class initializes.
 */
package app.util;

import com.torbedor.iReader.app.URL;

/**
 * What the ad requests say this client supports (platforms, ad types, positions), and the ad
 * server they go to (on the app's server setting).
 */
public class SupportedPlatforms {

    public static String serverUrl = URL.URL_BASE_PHP + "/api/internal.do";

    public static int[] supportPlatforms = new int[0];

    public static int[] supportAdTypes = new int[0];

    public static String[] supportPositions = new String[0];
}
