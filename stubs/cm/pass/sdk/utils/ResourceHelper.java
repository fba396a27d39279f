/*
 * Stand-in for the pass SDK's ResourceHelper: looks resources up by name in the host app.
 */
package cm.pass.sdk.utils;

import android.content.Context;

public class ResourceHelper {

    public static int getLayoutId(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return get(context, name, "drawable");
    }

    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static AppLabel getAppInfo(Context context) {
        return new AppLabel(context);
    }

    /** The host app's name. */
    public static class AppLabel {
        private final Context context;

        AppLabel(Context context) {
            this.context = context;
        }

        public String getAppName() {
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
    }
}
