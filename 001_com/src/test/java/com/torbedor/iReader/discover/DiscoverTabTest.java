package com.torbedor.iReader.discover;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import testserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTabTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The discover tab lists the server's entries (a category of its books folder); a tapped entry opens its page. */
    @Test
    public void discoverTabShowsTheServersEntries() throws Exception {
        new File(server.books, "Poems").mkdirs();
        java.nio.file.Files.write(new File(server.books, "Poems/Rain.txt").toPath(), "Rain".getBytes());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        ActivityBookShelf activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        idle();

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
