/*
 * Answers each getResources() call by asking the provider again and never keeps the Resources it
 * got, so a skin change inside the provider is seen by the next call. Everything else goes to the
 * wrapped base context, as ContextWrapper does.
 */
package com.torbedor.iReader.app;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.torbedor.iReader.hotfix.PluginPaths;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.SkinResourceProvider;

/**
 * The application context handed out by IreaderApplication.getAppContext(): its resources are
 * those of the current skin (SkinResourceProvider), which fall back to the application's own
 * (plugin-aware) resources. The static part hooks the plugin manager into the application's start.
 */
public class ResourceHook extends ContextWrapper {

    /**
     * Created together with the wrapper, so one provider serves every getResources call made
     * through this context.
     */
    private final SkinResourceProvider skinResourceProvider = new SkinResourceProvider();

    public ResourceHook(Context base) {
        super(base);
    }

    @Override
    public Resources getResources() {
        return skinResourceProvider.getSkinResources();
    }

    /**
     * From attachBaseContext: the plugin manager keeps the base class loader and resources and loads
     * the installed plugins.
     */
    public static void attach(Application application) {
        PluginManager.init(application);
    }

    /**
     * From onCreate: installs the hot-fix plugins that ship with the app.
     */
    public static void init(Application application) {
        PluginManager.initHotFixPlugins();
    }

    public static void setFieldValue(Object obj, String fieldName, Object value) {
        // Forwards the arguments unchanged; reading or setting the field is done by PluginPaths.
        PluginPaths.setFieldValue(obj, fieldName, value);
    }
}
