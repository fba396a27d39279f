/*
 * Stand-in for the pass SDK's UrlConfig: the sign-in pages are asked of the app's own server
 * setting, not of the operator's host.
 */
package cm.pass.sdk.utils;

import com.torbedor.iReader.app.AppSettings;

public class UrlConfig {
    public static final String BASE_URL = AppSettings.host + "/umc/?";
}
