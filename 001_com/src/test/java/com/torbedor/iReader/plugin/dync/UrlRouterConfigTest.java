package com.torbedor.iReader.plugin.dync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.iReader.start.AppStart;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * UrlRouter asks 002_config's PluginConfig which page a URL opens: the app installs its bundled
 * config plugin (assets/pluginwebdiff_config.apk, made by the build) on first use and finds
 * PluginConfig through its plugin class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlRouterConfigTest {

    private static final String CONFIG = "pluginwebdiff_config";
    private static final String BOOKLIST_URL =
            "https://127.0.0.1/zybook3/app/app.php?ca=Booklist.Detail&id=77";

    private ActivityBookShelf activity;
    private ClassLoader threadLoader;

    /**
     * The installed list lives outside the app's sandbox (/data/data/<package>/plugins): the config
     * an earlier run installed is removed first, so the app starts as on a new device.
     */
    @Before
    public void startWithoutInstalledConfig() {
        threadLoader = Thread.currentThread().getContextClassLoader();
        PluginFactory.createPlugin(CONFIG).uninstall();
        NewProcess.start();
        activity = (ActivityBookShelf) AppStart.launch();
    }

    @After
    public void uninstallConfig() {
        PluginFactory.createPlugin(CONFIG).uninstall();
        Thread.currentThread().setContextClassLoader(threadLoader);
    }

    @Test
    public void bookListUrlOpensTheAppsDetailPage() {
        assertTrue(UrlRouter.openUrl(activity, BOOKLIST_URL, null));
        shadowOf(Looper.getMainLooper()).idle();

        BaseFragment page = activity.getCoverFragmentManager().getTopFragment();
        assertEquals(BookListDetailFragment.class, page.getClass());
        assertEquals("77", page.getArguments().getString("bookListId"));
        assertEquals(53.0, PluginManager.getPluginVersion(CONFIG), 0);
        assertTrue(new File(PluginUtil.getAPKPath(CONFIG)).isFile());
    }

    @Test
    public void unmatchedUrlOpensTheWebPage() {
        assertTrue(UrlRouter.openUrl(activity, "https://127.0.0.1/notice/about.html", null));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WebFragment.class, activity.getCoverFragmentManager().getTopFragment().getClass());
        assertTrue(PluginManager.isLoaded(CONFIG));
    }

    @Test
    public void h5SwitchLeavesHttpUrlsToTheWebView() {
        SPHelper.getInstance().setBoolean(PluginConfig.REDUCE_PLUGINS_H5, true);
        assertNull(UrlRouter.resolvePluginEnter(BOOKLIST_URL, new Bundle()));
        assertEquals(WebFragment.class, UrlRouter.resolveUrlEnter(BOOKLIST_URL, new Bundle()).targetClass);
    }

    /** A link without an address opens nothing and says so. */
    @Test
    public void nullUrlOpensNothing() {
        assertFalse(UrlRouter.openUrl(activity, null, null));
    }

    /** A store picture link whose params name one picture and no picture list still reaches the picture page with it. */
    @Test
    public void storePictureLinkWithoutPictureListKeepsItsPicture() {
        Bundle args = new Bundle();
        String params = "{\"mode\":1,\"picUrl\":\"https://127.0.0.1/cover.jpg\",\"currentPosition\":0}";
        UrlRouter.resolvePluginEnter("plugin://pluginwebdiff_bookstore3/ImageDetailFragment?params="
                + Uri.encode(params), args);

        assertEquals("https://127.0.0.1/cover.jpg", args.getString("picUrl"));
        assertEquals(0, args.getStringArrayList("imageInfo").size());
    }

    /** The config sends plugin://pluginweb_search to the search plugin, which is not bundled: its loading page. */
    @Test
    public void shelfSearchOpensTheSearchPluginsLoadingPage() {
        activity.findViewById(R.id.actionbar_bookshelf_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        BaseFragment page = activity.getCoverFragmentManager().getTopFragment();
        assertEquals(LoadPluginFragment.class, page.getClass());
        assertEquals("pluginweb_search", page.getArguments().getString("pluginId"));
    }

    /**
     * The app's own table gives the store's home key the layout of the loaded store plugin: the
     * newest one (72, as the plugin screen downloads it) gets the new layout, style 1.
     */
    @Test
    public void storeHomeKeyTakesTheLoadedStorePluginsLayout() throws Exception {
        String store = "pluginwebdiff_bookstore";
        try {
            File zip = new File(PluginUtil.getZipPath(store));
            zip.getParentFile().mkdirs();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("assets/plugin.meta"));
                out.write(("{\"name\":\"" + store + "\",\"version\":\"72\"}").getBytes("UTF-8"));
                out.closeEntry();
            }
            assertTrue(PluginManager.loadDiffPlugin(store, 72));

            PluginHolder holder = UrlPluginParser.parse("https://127.0.0.1/zybook3/app/app.php?key=ch_feature", new Bundle());
            assertEquals(store, holder.mPluginId);
            assertEquals(1, new JSONObject(holder.mExtra).getInt("style"));
        } finally {
            PluginFactory.createPlugin(store).uninstall();
        }
    }
}
