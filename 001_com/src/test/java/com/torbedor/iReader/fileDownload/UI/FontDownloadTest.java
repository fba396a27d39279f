package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torbedor.iReader.app.FontConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testserver.AppServer;

/**
 * The font screen lists the fonts of the server's files folder; a tap downloads one, the font is registered, and a
 * second tap makes it the reader's font.
 */
@RunWith(RobolectricTestRunner.class)
public class FontDownloadTest {

    private AppServer server;
    private String fontBefore;

    @After
    public void stop() {
        server.stop();
        ConfigMgr.getInstance().getReadConfig().mFontFamily = fontBefore;
    }

    @Test
    public void downloadedFontIsApplied() throws Exception {
        fontBefore = ConfigMgr.getInstance().getReadConfig().mFontFamily;
        final byte[] font = asset("Number.ttf");
        server = AppServer.start();
        File fonts = new File(server.books, "files/fonts");
        fonts.mkdirs();
        Files.write(new File(fonts, "Number.ttf").toPath(), font);
        Files.write(new File(fonts, "Digits.ttf").toPath(), font);

        ActivityAllFont activity = Robolectric.buildActivity(ActivityAllFont.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.fm_view_pager);
        ListView list = null;
        FileDownloadInfor row = null;
        for (int i = 0; i < 50 && row == null; i++) {
            idle(100);
            list = (ListView) pager.getChildAt(0);
            row = list == null ? null : row(list.getAdapter(), "Number");
        }
        assertNotNull(row);

        assertNotNull(row(list.getAdapter(), "Digits"));
        tap(list, row);
        for (int i = 0; i < 100 && row.mDownload_INFO.downloadStatus != 4; i++) {
            idle(100);
        }
        String path = row.mDownload_INFO.filePathName;
        String name = FontConfig.getInstance().getFontName(path);
        assertTrue(FILE.isExist(path));
        assertNotNull(name);

        tap(list, row);
        assertEquals(name, ConfigMgr.getInstance().getReadConfig().mFontFamily);
    }

    private static FileDownloadInfor row(ListAdapter adapter, String showName) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            FileDownloadInfor info = (FileDownloadInfor) adapter.getItem(i);
            if (showName.equals(info.mShowName)) {
                return info;
            }
        }
        return null;
    }

    private static void tap(ListView list, FileDownloadInfor info) throws InterruptedException {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == info) {
                adapter.getView(i, null, list).performClick();
                idle(100);
                return;
            }
        }
        throw new AssertionError("no row for " + info.mShowName);
    }

    private static byte[] asset(String name) throws IOException {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
