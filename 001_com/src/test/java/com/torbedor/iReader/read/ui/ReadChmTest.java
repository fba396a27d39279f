package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.torbedor.iReader.DB.DBAdapter;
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
 * to the page view, and the book's reading state is kept when it is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadChmTest {

    @Test
    public void chmBookIsServedToThePageView() throws Exception {
        ReaderScreen.startApp();
        File chm = ChmFileTest.writeChm(new File(RuntimeEnvironment.getApplication().getFilesDir(), "help.chm"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_BookBrowser_HTML.class)
                .putExtra("FilePath", chm.getPath());
        ActivityController<Activity_BookBrowser_HTML> reader = Robolectric.buildActivity(Activity_BookBrowser_HTML.class, intent).setup();
        WebView page = (WebView) reader.get().findViewById(R.id.bookview);
        for (int i = 0; i < 50 && shadowOf(page).getLastLoadedUrl() == null; i++) {
            ReaderScreen.idle(100);
        }
        String url = shadowOf(page).getLastLoadedUrl();
        assertNotNull(url);
        assertTrue(url, url.endsWith("/index.htm"));
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, http.getResponseCode());
        InputStream in = http.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            body.write(b);
        }
        in.close();
        assertTrue(body.toString("ISO-8859-1").contains("Hello CHM"));

        reader.pause().stop().destroy();
        ReaderScreen.idle(300);
        assertEquals("index.htm", DBAdapter.getInstance().queryBook(chm.getPath()).mReadPosition);
    }
}
