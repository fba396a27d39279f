/*
 * Removes the discover plugin, starts the app and a local app server, and launches the app into
 * the bookshelf. The test makes two category folders with one book each, taps the 发现 tab, and
 * waits until the category entries show. It then taps each entry, checks that a WebFragment opens
 * on that category's URL, and goes back. The helpers find a shown TextView by its exact text and
 * tap it through the window, draining the main looper after each step. tearDown stops the server,
 * removes the plugin again and puts back the thread's class loader.
 */
package com.torbedor.iReader.discover;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.Views;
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
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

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
        // Saved so tearDown can put back the loader the test thread started with, whatever is set
        // during the test.
        threadLoader = Thread.currentThread().getContextClassLoader();
        // Uninstalled before NewProcess.start, so the start finds no plugin installed.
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

    /** The discover tab lists the server's entries (categories of its books folder) one below another; a finger opens each one's page. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void discoverTabShowsTheServersEntries() throws Exception {
        for (String category : new String[]{"Poems", "Tales"}) {
            new File(server.books, category).mkdirs();
            Files.write(new File(server.books, category + "/Rain.txt").toPath(), "Rain".getBytes());
        }
        ActivityBookShelf activity = (ActivityBookShelf) AppStart.launch();

        tap(withText(activity.getWindow().getDecorView(), "发现"));
        // Polls up to 200 times at 25 ms, about 5 seconds, until the last entry, Tales, appears.
        for (int i = 0; i < 200 && withText(activity.getWindow().getDecorView(), "Tales") == null; i++) {
            Thread.sleep(25);
            idle();
        }
        for (String category : new String[]{"Poems", "Tales"}) {
            tap(withText(activity.getWindow().getDecorView(), category));
            BaseFragment top = activity.getCoverFragmentManager().getTopFragment();
            assertTrue(top instanceof WebFragment);
            String url = top.getArguments().getString(WebFragment.urlArg);
            // The URL is the assertion message, so a failure shows what was opened.
            assertTrue(url, url.contains("/api/online_category?cat=" + category) && url.contains("pca=discovery"));
            activity.onBackPressed();
            // A second of main-looper time lets the back navigation finish before the next entry
            // is looked up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** A finger on the middle of the view, through its window. */
    private static void tap(View v) throws Exception {
        Thread.sleep(600);
        Views.tap(v);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first in child order and returns the first shown TextView whose text equals
     * text exactly, or null if none matches; hidden views are skipped.
     */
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
