/*
 * Declares a result callback that takes an integer code and a string, plus a set of integer type
 * constants.
 */
package platform;

public interface PlatformListener {
    /**
     * Evaluates to 17, since 1 << 4 is 16 and OR-ing in 1 adds one.
     */
    public static final int TYPE_PRIMARY = 1 << 4 | 1;
    public static final int TYPE_SECOND = 2;
    public static final int TYPE_THIRD = 3;
    public static final int TYPE_FOURTH = 4;
    public static final int TYPE_FIFTH = 5;
    public static final int TYPE_SIXTH = 6;

    public void onResult(int resultCode, String result);
}
