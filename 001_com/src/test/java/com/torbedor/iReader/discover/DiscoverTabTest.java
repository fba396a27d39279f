package com.torbedor.iReader.discover;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.iReader.start.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testserver.LocalHost;

/**
 * The 发现 tab is the discover plugin's page (pluginwebdiff_bookshelfcard, bundled in the app's
 * assets and installed at the start); the tab shows it once the server has no newer package of it.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTabTest {
    private static final String PLUGIN = "pluginwebdiff_bookshelfcard";
    private LocalHost host;
    private ClassLoader threadLoader;

    /** The installed list lives outside the app's sandbox: the app starts without the plugin, as on a new device. */
    @Before
    public void setUp() throws Exception {
        threadLoader = Thread.currentThread().getContextClassLoader();
        PluginFactory.createPlugin(PLUGIN).uninstall();
        NewProcess.start();
        host = LocalHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
        PluginFactory.createPlugin(PLUGIN).uninstall();
        Thread.currentThread().setContextClassLoader(threadLoader);
    }

    /** The discover tab lists the entries the server sends; a tapped entry opens its page. */
    @Test
    public void discoverTabShowsTheServersEntries() throws Exception {
        host.answer("/zybook3/app/app.php", "{\"code\":0,\"msg\":\"\",\"body\":[{\"id\":11,\"title\":\"Reading club\","
                + "\"url\":\"" + host.base() + "/club\",\"icon\":\"\",\"focus\":{\"id\":5,\"isShow\":true,\"style\":\"3\"}}]}");
        host.answer("/api/client_plugin", "{\"code\":1,\"msg\":\"no newer package\"}");
        ActivityBookShelf activity = (ActivityBookShelf) AppStart.launch();

        Thread.sleep(600);
        View tab = withText(activity.getWindow().getDecorView(), "发现");
        while (!tab.isClickable()) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        View entry = null;
        for (int i = 0; i < 200 && entry == null; i++) {
            Thread.sleep(25);
            idle();
            entry = withText(activity.getWindow().getDecorView(), "Reading club");
        }
        assertNotNull(entry);
        boolean asked = false;
        boolean pluginAsked = false;
        for (LocalHost.Hit hit : host.hits) {
            asked |= hit.uri.contains("ca=ClientApi_Discovery.Index");
            pluginAsked |= hit.uri.startsWith("/api/client_plugin?plugin_id=" + PLUGIN + "&plugin_version=75");
        }
        assertTrue(asked);
        assertTrue(pluginAsked);

        while (!entry.isClickable()) {
            entry = (View) entry.getParent();
        }
        Thread.sleep(600);
        entry.performClick();
        idle();
        BaseFragment top = activity.getCoverFragmentManager().getTopFragment();
        assertTrue(top instanceof WebFragment);
        String url = top.getArguments().getString(WebFragment.urlArg);
        assertTrue(url, url.startsWith(host.base() + "/club") && url.contains("pca=discovery"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = withText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
