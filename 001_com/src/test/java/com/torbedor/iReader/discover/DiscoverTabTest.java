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

import java.io.File;
import java.nio.file.Files;

import testserver.AppServer;

/**
 * The 发现 tab is the discover plugin's page (pluginwebdiff_bookshelfcard, bundled in the app's
 * assets and installed at the start); the tab shows it once the server has no newer package of it.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTabTest {
    private static final String PLUGIN = "pluginwebdiff_bookshelfcard";
    private AppServer server;
    private ClassLoader threadLoader;

    /** The installed list lives outside the app's sandbox: the app starts without the plugin, as on a new device. */
    @Before
    public void setUp() throws Exception {
        threadLoader = Thread.currentThread().getContextClassLoader();
        PluginFactory.createPlugin(PLUGIN).uninstall();
        NewProcess.start();
        server = AppServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        PluginFactory.createPlugin(PLUGIN).uninstall();
        Thread.currentThread().setContextClassLoader(threadLoader);
    }

    /** The discover tab lists the server's entries (a category of its books folder); a tapped entry opens its page. */
    @Test
    public void discoverTabShowsTheServersEntries() throws Exception {
        new File(server.books, "Poems").mkdirs();
        Files.write(new File(server.books, "Poems/Rain.txt").toPath(), "Rain".getBytes());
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
            entry = withText(activity.getWindow().getDecorView(), "Poems");
        }
        assertNotNull(entry);

        while (!entry.isClickable()) {
            entry = (View) entry.getParent();
        }
        Thread.sleep(600);
        entry.performClick();
        idle();
        BaseFragment top = activity.getCoverFragmentManager().getTopFragment();
        assertTrue(top instanceof WebFragment);
        String url = top.getArguments().getString(WebFragment.urlArg);
        assertTrue(url, url.contains("/api/online_category?cat=Poems") && url.contains("pca=discovery"));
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
