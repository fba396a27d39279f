package com.torbedor.iReader.plugin.dync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * UrlRouter asks 002_config's PluginConfig (found by reflection once the config plugin is
 * loaded) which page a URL opens.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlRouterConfigTest {

    private static final String BOOKLIST_URL =
            "https://127.0.0.1/zybook3/app/app.php?ca=Booklist.Detail&id=12";

    @Before
    public void configPluginLoaded() throws Exception {
        // The signed config plugin comes from the server; here it stands as loaded.
        HashMap<String, Plug_Manifest> loaded = new HashMap<>();
        loaded.put("pluginwebdiff_config", new Plug_Manifest("{\"name\":\"pluginwebdiff_config\",\"version\":\"53\"}"));
        loadedDiffPlugins().set(null, loaded);
    }

    @After
    public void clear() throws Exception {
        loadedDiffPlugins().set(null, null);
        SPHelper.getInstance().setBoolean(PluginConfig.REDUCE_PLUGINS_H5, false);
    }

    @Test
    public void bookListUrlOpensTheAppsDetailPage() {
        PluginLaunchInfo enter = UrlRouter.resolvePluginEnter(BOOKLIST_URL, new Bundle());
        assertEquals("com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment", enter.targetClass.getName());
        assertEquals(PluginLaunchInfo.TYPE_FRAGMENT, enter.targetType);
        assertEquals("12", enter.args.getString("bookListId"));
    }

    @Test
    public void h5SwitchLeavesHttpUrlsToTheWebView() {
        SPHelper.getInstance().setBoolean(PluginConfig.REDUCE_PLUGINS_H5, true);
        assertNull(UrlRouter.resolvePluginEnter(BOOKLIST_URL, new Bundle()));
    }

    @Test
    public void missingPluginOpensTheLoadingPage() {
        PluginLaunchInfo enter = UrlRouter.resolvePluginEnter("plugin://pluginwebdiff_bookdetail/BookDetailFragment", new Bundle());
        assertEquals(LoadPluginFragment.class, enter.targetClass);
    }

    private static Field loadedDiffPlugins() throws Exception {
        Field field = PluginManager.class.getDeclaredField("loadedDiffPlugins");
        field.setAccessible(true);
        return field;
    }
}
