/*
 * Opens CHM and HTML files in Activity_BookBrowser_HTML through an intent carrying FilePath. It
 * waits until the page view has loaded a URL from the book's local server, then fetches that URL
 * over HTTP to check the served text. The first test closes the reader and checks the saved
 * position. The second adds a bookmark and toggles auto brightness from the menu, and the third
 * sets the system brightness before opening. Each test calls ReaderScreen.startApp first.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import chm.ChmFileTest;

/**
 * A CHM book from the shelf: the HTML reader parses it, the local server serves its start page
 * to the page view, and the book's reading state is kept when it is closed; an HTML file is served
 * the same way, and a bookmark added from the reader's menu is kept for its page.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadChmTest {

    @Test
    public void chmBookIsServedToThePageView() throws Exception {
        ReaderScreen.startApp();
        File chm = ChmFileTest.writeChm(new File(RuntimeEnvironment.getApplication().getFilesDir(), "help.chm"));
        ActivityController<Activity_BookBrowser_HTML> reader = open(chm);
        String url = loadedUrl(reader);
        assertTrue(url, url.endsWith("/index.htm"));
        assertTrue(fetch(url).contains("Hello CHM"));

        // Full teardown comes before the check, because the position is stored while the reader
        // closes and idle(300) lets that finish. The stored position is the start page's path
        // within the book.
        reader.pause().stop().destroy();
        ReaderScreen.idle(300);
        assertEquals("index.htm", DBAdapter.getInstance().queryBook(chm.getPath()).mReadPosition);
    }

    @Test
    public void htmlFileIsServedToThePageView() throws Exception {
        ReaderScreen.startApp();
        File html = new File(RuntimeEnvironment.getApplication().getFilesDir(), "my page.html");
        FILE.writeFile("<html><head><title>T</title></head><body>Hello HTML</body></html>".getBytes("UTF-8"), html.getPath());
        ActivityController<Activity_BookBrowser_HTML> reader = open(html);
        String url = loadedUrl(reader);
        // The space in the file name is percent-encoded in the URL, and the bookmark below stores
        // that same encoded form.
        assertTrue(url, url.endsWith("/my%20page.html"));
        assertTrue(fetch(url).contains("Hello HTML"));

        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ReaderScreen.idle(300);
        Thread.sleep(600); // past the quick-click guard (Util.inQuickClick)
        ReaderScreen.shown(R.id.read_more).performClick();
        ReaderScreen.idle(300);
        ReaderScreen.shownText(reader.get().getString(R.string.menu_more_read_mark)).performClick();
        // The book's database id is found by its path. The bookmark's position is the encoded page
        // name, the same as the URL's last segment.
        long id = DBAdapter.getInstance().queryBook(html.getPath()).mID;
        assertEquals("my%20page.html", DBAdapter.getInstance().queryBookMarksA(id).get(0).mPositon);

        // The menu, still shown, and its 亮度 by finger: the window's 跟随系统 turns the system's brightness on or off.
        boolean auto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
        Thread.sleep(600);
        ReaderScreen.press(ReaderScreen.shownText(reader.get().getString(R.string.dialog_menu_read_bright)));
        ReaderScreen.press(ReaderScreen.shown(R.id.system_tv));
        assertEquals(!auto, ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
        reader.pause().stop().destroy();
    }

    /** With 跟随系统 on, the page takes the system's brightness (0 to 255) as its share of full brightness. */
    @Test
    public void autoBrightnessFollowsTheSystem() throws Exception {
        ReaderScreen.startApp();
        // Setting the system value and enabling auto brightness before the reader opens means the
        // window must apply it at startup. 128 / 255 is about 0.502, checked within 0.01.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        new ConfigChanger().enableAutoBrightness(true);
        File html = new File(RuntimeEnvironment.getApplication().getFilesDir(), "light.html");
        FILE.writeFile("<html><body>Light</body></html>".getBytes("UTF-8"), html.getPath());
        ActivityController<Activity_BookBrowser_HTML> reader = open(html);
        assertEquals(128 / 255f, reader.get().getWindow().getAttributes().screenBrightness, 0.01f);
        reader.pause().stop().destroy();
    }

    /** Opens the file the way the shelf opens a CHM or HTML book. */
    private static ActivityController<Activity_BookBrowser_HTML> open(File book) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_BookBrowser_HTML.class)
                .putExtra("FilePath", book.getPath());
        return Robolectric.buildActivity(Activity_BookBrowser_HTML.class, intent).setup();
    }

    private static String loadedUrl(ActivityController<Activity_BookBrowser_HTML> reader) {
        WebView page = (WebView) reader.get().findViewById(R.id.bookview);
        // Polls up to 50 times, 100 ms of looper time each, about 5 seconds in all, since the URL
        // may be loaded only after setup returns.
        for (int i = 0; i < 50 && shadowOf(page).getLastLoadedUrl() == null; i++) {
            ReaderScreen.idle(100);
        }
        assertNotNull(shadowOf(page).getLastLoadedUrl());
        return shadowOf(page).getLastLoadedUrl();
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        // A status other than 200 fails here, before the body is read.
        assertEquals(200, http.getResponseCode());
        InputStream in = http.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            body.write(b);
        }
        in.close();
        // ISO-8859-1 maps each byte to one char, so any bytes decode. The ASCII texts searched for
        // match either way.
        return body.toString("ISO-8859-1");
    }
}
