/*
 * Drives the font screen end to end against a local server. Two copies of one bundled font are
 * placed in the server's files/fonts folder, the settings row opens the font screen, and the
 * screen's first page is polled until its adapter lists the served entries. A first tap on the
 * Number row starts the download. The test then polls until the entry's status is 4 and FontConfig
 * knows a name for the downloaded path, and a second tap makes that name the reader's font family.
 * The family lives in the ConfigMgr singleton, so it is saved at the start and written back in
 * stop.
 */
package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torbedor.iReader.app.FontConfig;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.Views;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.iReader.start.AppStart;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testserver.AppServer;

/**
 * The font screen, opened by 设置's row 字体, lists the fonts of the server's files folder; a
 * finger on one downloads it, the font is registered, and a second finger on it makes it the
 * reader's font.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FontDownloadTest {

    /**
     * Started by the test itself. Its books folder is the root the served font files are written
     * under.
     */
    private AppServer server;
    /**
     * The reader's font family as found before the test, put back in stop so later tests see the
     * original value.
     */
    private String fontBefore;

    @After
    public void stop() {
        server.stop();
        // ConfigMgr's instance outlives the test, so without this the font applied by the second
        // tap would carry over into other tests.
        ConfigMgr.getInstance().getReadConfig().mFontFamily = fontBefore;
    }

    @Test
    public void downloadedFontIsApplied() throws Exception {
        fontBefore = ConfigMgr.getInstance().getReadConfig().mFontFamily;
        // The same bytes are written under two names, so one asset gives two listed entries. Only
        // Number is downloaded; Digits is only checked as listed.
        final byte[] font = asset("Number.ttf");
        server = AppServer.start();
        File fonts = new File(server.books, "files/fonts");
        fonts.mkdirs();
        Files.write(new File(fonts, "Number.ttf").toPath(), font);
        Files.write(new File(fonts, "Digits.ttf").toPath(), font);

        NewProcess.start();
        AppStart.launch();

        // 设置, its row 字体 by finger: the font screen it starts.
        ActivityMySetting settings = Robolectric.buildActivity(ActivityMySetting.class).setup().get();
        // The settings screen's preferences sit in a PreferenceFragment in the activity_setting
        // container, and its ListView rows are the preferences. The 字体 preference is therefore
        // tapped as a list row, matched by identity against the adapter's items.
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.activity_setting);
        tap((ListView) page.getView().findViewById(android.R.id.list), page.findPreference(settings.getString(R.string.setting_key_my_font)));
        // Robolectric records the started intent instead of launching it, so the intent is
        // replayed into a new controller for the font screen.
        ActivityController<ActivityAllFont> screen = Robolectric.buildActivity(ActivityAllFont.class, shadowOf(settings).getNextStartedActivity()).setup();
        ActivityAllFont activity = screen.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.fm_view_pager);
        ListView list = null;
        FileDownloadInfor row = null;
        // Polls up to 50 times at 100 ms (about 5 s). The list is fetched again on every pass
        // because the pager's first page may not exist yet, and row stays null until an entry
        // named Number is in its adapter.
        for (int i = 0; i < 50 && row == null; i++) {
            idle(100);
            list = (ListView) pager.getChildAt(0);
            row = list == null ? null : row(list.getAdapter(), "Number");
        }
        assertNotNull(row);
        // The first visit's guide, shown over the screen after a second, is put away by a tap.
        idle(1000);
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rl_root);
        // Child 0 is the screen itself and a second child is the guide. The guide is tapped away
        // only when present, so the test still works when it is not shown.
        if (root.getChildCount() > 1) {
            tap(root.getChildAt(1));
        }

        // Checked after the guide is gone: both served files must be listed, not only the one that
        // gets downloaded.
        assertNotNull(row(list.getAdapter(), "Digits"));
        // First tap on the row starts the download.
        tap(list, row);
        // done, and registered once its finish is handled
        for (int i = 0; i < 100 && (row.mDownload_INFO.downloadStatus != 4
                || FontConfig.getInstance().getFontName(row.mDownload_INFO.filePathName) == null); i++) {
            // At most 100 passes of 100 ms (about 10 s). On timeout the loop just ends and the
            // asserts below fail.
            idle(100);
        }
        // Read from the row's own download info, the same object the adapter holds, so it gives
        // where the download was written.
        String path = row.mDownload_INFO.filePathName;
        String name = FontConfig.getInstance().getFontName(path);
        assertTrue(FILE.isExist(path));
        assertNotNull(name);

        // Second tap on the downloaded row applies the font: the reader's family must become the
        // name FontConfig registered.
        tap(list, row);
        assertEquals(name, ConfigMgr.getInstance().getReadConfig().mFontFamily);

        // The download folder cleared away: fonts live in their own, so back on the screen the font stays.
        FILE.deleteDirectory(new File(FileDownloadConfig.DOWNLOAD_ROOT_PATH));
        // Pausing and resuming runs the screen's lifecycle again after the folder is gone. The
        // assert then checks that the chosen family still holds.
        screen.pause().resume();
        assertEquals(name, ConfigMgr.getInstance().getReadConfig().mFontFamily);
    }

    /**
     * Linear search by mShowName. Gives null for a null adapter or when nothing matches, which
     * lets the polling loop keep trying.
     */
    private static FileDownloadInfor row(ListAdapter adapter, String showName) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            FileDownloadInfor info = (FileDownloadInfor) adapter.getItem(i);
            if (showName.equals(info.mShowName)) {
                return info;
            }
        }
        return null;
    }

    /** A finger on the list's row for the item. */
    private static void tap(ListView list, Object item) throws InterruptedException {
        // Only laid-out rows are children, so child i shows adapter position firstVisible + i. ==
        // is used so the exact item object is found, not an equal one.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getAdapter().getItem(list.getFirstVisiblePosition() + i) == item) {
                tap(list.getChildAt(i));
                return;
            }
        }
        // No visible child shows the item, for example when it is scrolled off screen.
        throw new AssertionError("no row shown for " + item);
    }

    /** A finger on the middle of the view, through its window. */
    private static void tap(View v) throws InterruptedException {
        Views.tap(v);
        // The 300 ms of idle lets the click's posted work run before the caller checks results.
        idle(300);
    }

    /**
     * Reads a whole asset of the app into memory, 8 KB at a time. read returns -1 at the end,
     * which stops the loop.
     */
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

    /**
     * Sleeps in real time so background threads such as the download can progress, then moves the
     * main looper's clock by the same amount so posted and delayed UI work runs.
     */
    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
