package com.torbedor.iReader.plugin.dync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.plugin.AssetPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * UrlRouter asks 002_config's PluginConfig (found by reflection once the config plugin is
 * installed and loaded) which page a URL opens.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlRouterConfigTest {

    private static final String CONFIG = "pluginwebdiff_config";
    private static final String BOOKLIST_URL =
            "https://127.0.0.1/zybook3/app/app.php?ca=Booklist.Detail&id=12";

    private ClassLoader threadLoader;

    /** The config plugin's package, as the plugin updater downloads it, is installed. */
    @Before
    public void configPluginInstalled() throws Exception {
        threadLoader = Thread.currentThread().getContextClassLoader();
        File zip = new File(PluginUtil.getZipPath(CONFIG));
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("assets/plugin.meta"));
        out.write(("{\"name\":\"" + CONFIG + "\",\"version\":\"53\"}").getBytes("UTF-8"));
        out.closeEntry();
        out.close();
        assertTrue(((AssetPlugin) PluginFactory.createPlugin(CONFIG)).install());
    }

    /** The list of installed plugins is kept outside the app's sandbox (/data/data/<package>/plugins). */
    @After
    public void clear() throws Exception {
        PluginFactory.createPlugin(CONFIG).uninstall();
        loadedDiffPlugins().set(null, null);
        Thread.currentThread().setContextClassLoader(threadLoader);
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
        assertEquals(WebFragment.class, UrlRouter.resolveUrlEnter(BOOKLIST_URL, new Bundle()).targetClass);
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
