/*
 * Checks the skin download path against a local server. /api/theme answers with one skin entry
 * whose DownloadUrl points at /files/ink.skin, and that file is a real resource package built with
 * aapt during the test. The skin list is polled until it has two items, laid out by hand so view
 * holders exist, and the item at position 1 opens the detail page, whose status button starts the
 * download. The test then polls the general config until the reader skin is Ink. It checks the
 * unpacked zy.skin, the theme mode and the button's white text, and stop resets theme and skin.
 */
package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testserver.LocalHost;

/**
 * The skin screen lists the server's skins; the detail page downloads one, the download is
 * unpacked to the skin's folder and the skin is applied to the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinDownloadTest {

    /**
     * Holds aapt's inputs and output; JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalHost host;

    @After
    public void stop() {
        host.stop();
        // Theme mode and reader skin are held by singletons, so both are put back to defaults for
        // the tests that follow.
        ThemeManager.getInstance().setThemeMode(ThemeManager.THEME_DEFAULT, null, null);
        ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(ITheme.DEFAULT_SKIN_NAME);
    }

    @Test
    public void downloadedSkinIsApplied() throws Exception {
        // Built before the server starts. aapt must be runnable and the framework package must be
        // at the given path, or the assert inside the builder fails.
        byte[] skin = Files.readAllBytes(buildSkinPackage().toPath());
        host = LocalHost.start();
        // A single entry of Type 2 named Ink. Its file name and url match the path served below.
        host.answer("/api/theme", "{\"Result\":[{\"Type\":2,\"ShowName\":\"Ink\",\"FileName\":\"ink.skin\","
                + "\"DownloadUrl\":\"" + host.base() + "/files/ink.skin\",\"LowLimitVersion\":\"16000003\"}]}");
        // The file is sent once the tap has returned, as a download over a network would be.
        final CountDownLatch tapped = new CountDownLatch(1);
        host.server.createContext("/files/ink.skin", exchange -> {
            try {
                tapped.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The content length is the exact package size, so the client reads the whole file.
            exchange.sendResponseHeaders(200, skin.length);
            exchange.getResponseBody().write(skin);
            exchange.close();
        });

        ActivitySkin activity = Robolectric.buildActivity(ActivitySkin.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_list);
        // Position 1 is clicked below, so at least two items are needed; polls for about 5 s.
        for (int i = 0; i < 50 && list.getAdapter().getItemCount() < 2; i++) {
            idle(100);
        }
        // RecyclerView creates view holders only during layout, so it is measured and laid out at
        // 480×800 by hand before findViewHolderForAdapterPosition can return one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The image of the item at position 1 opens the detail page on the cover fragment stack.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_theme).performClick();
        idle(100);

        // After the click's work has run, the detail page is the top fragment of the cover
        // fragment manager.
        ThemeDetailFragment detail = (ThemeDetailFragment) activity.getCoverFragmentManager().getTopFragment();
        detail.getView().findViewById(R.id.tv_download_item_Status).performClick();
        // Releases the handler only after the click has returned.
        tapped.countDown();
        // Polls at most about 10 s for the reader skin to become the show name Ink.
        for (int i = 0; i < 100 && !"Ink".equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin); i++) {
            idle(100);
        }

        // The download is unpacked into the folder named for the skin's show name; zy.skin inside
        // it shows the package landed there.
        assertTrue(new File(FileDownloadConfig.getSkinUnzipDstPath("Ink") + File.separator + "zy.skin").exists());
        assertEquals("Ink", ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        assertEquals(ThemeManager.THEME_SKIN, ThemeManager.getInstance().getThemeMode());
        // The detail page's button shows the skin in use: white text on a filled button.
        View button = detail.getView().findViewById(R.id.tv_download_item_Status);
        // The button is drawn into a bitmap of its own size first, so anything updated during
        // drawing is in place before its text colour is read.
        button.draw(new Canvas(Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(Color.WHITE, ((TextView) button).getCurrentTextColor());
    }

    /** A skin package as the skins are made: resources of the theme package, with its theme colour. */
    private File buildSkinPackage() throws Exception {
        // aapt package compiles the manifest and res folder against the framework resources into
        // ink.skin. -f overwrites, -M names the manifest, -S the res folder (the parent of
        // values), -I the framework package and -F the output. inheritIO puts aapt's messages in
        // the test log, and a nonzero exit fails the test.
        File dir = tmp.newFolder("skin");
        File values = new File(dir, "res/values");
        values.mkdirs();
        Files.write(new File(dir, "AndroidManifest.xml").toPath(),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.torbedor.theme\"/>"
                        .getBytes(StandardCharsets.UTF_8));
        Files.write(new File(values, "colors.xml").toPath(),
                "<resources><color name=\"theme_color\">#ff336699</color></resources>".getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "ink.skin");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-S",
                values.getParent(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    /**
     * Real sleep lets the server and download threads progress; the looper is then moved by the
     * same time so UI work posted meanwhile runs.
     */
    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
