/*
 * Maps numeric platform ids to their names; only Android (1) and iOS (2) are registered.
 */
package push.message;

import android.util.SparseArray;

public class PlatformNames {

    public static final int PLATFORM_ANDROID = 1;

    public static final int PLATFORM_IOS = 2;

    private static final SparseArray<String> PLATFORM_NAMES = new SparseArray<>();

    static {
        PLATFORM_NAMES.put(PLATFORM_ANDROID, "android");
        PLATFORM_NAMES.put(PLATFORM_IOS, "ios");
    }

    /**
     * Returns null for an unregistered id, because SparseArray.get is called without a default.
     */
    public static String getPlatformName(int id) {
        return PLATFORM_NAMES.get(id);
    }

    public static boolean isKnownPlatform(int id) {
        return PLATFORM_NAMES.indexOfKey(id) >= 0;
    }

}
