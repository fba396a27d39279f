/*
 * String constants for a theme namespace URI and four theme attribute names.
 */
package theme2;

public class ThemeAttributes {
    public static final String ANDROID_THEME_NAMESPACE = "http://schemas.android.com/android/theme";

    public static final String ATTR_THEME_MODE = "themeMode";
    public static final String ATTR_ENABLE_DYNC_DIMEN = "enableDyncDimen";
    public static final String ATTR_DYNC_BACKGROUND = "dyncBackground";
    public static final String ATTR_DYNC_VISIBLE = "dyncVisible";

}
