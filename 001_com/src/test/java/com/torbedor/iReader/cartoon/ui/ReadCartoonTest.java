package com.torbedor.iReader.cartoon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.vellelor.iReader.start.AppStart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Reading a downloaded comic chapter: the comic reader the app opens for it loads the chapter's
 * header and lists its pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadCartoonTest {

    @Test
    public void chapterPagesAreListed() throws Exception {
        AppStart.launch();
        String header = "{\"bookID\":\"9001\",\"bookName\":\"漫画\",\"chapID\":1,\"chapName\":\"第一话\",\"pageList\":["
                + "{\"index\":1,\"type\":\"p1\",\"url\":\"1.png\",\"width\":100,\"height\":140},"
                + "{\"index\":2,\"type\":\"p2\",\"url\":\"2.png\",\"width\":100,\"height\":140}]}";
        File paint = new File(PATH.getPaintPath("9001", "1"));
        paint.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(paint));
        zip.putNextEntry(new ZipEntry("header.json"));
        zip.write(header.getBytes("UTF-8"));
        for (int i = 1; i <= 2; i++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            zip.putNextEntry(new ZipEntry(i + ".png"));
            zip.write(png.toByteArray());
        }
        zip.close();

        CartoonUtil.openCartoonPage(9001, 1, 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityCartoon.class.getName(), started.getComponent().getClassName());
        ActivityCartoon reader = Robolectric.buildActivity(ActivityCartoon.class, started).setup().get();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        CartoonListView list = (CartoonListView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        CartoonPageAdapter pages = (CartoonPageAdapter) list.getAdapter();
        assertEquals(1, pages.getFirstChapterId());
        int first = pages.findPagePosition(1, 1);
        assertTrue(first >= 0);
        assertEquals(first + 1, pages.findPagePosition(1, 2));
        assertEquals(first, list.getFirstVisiblePosition());
    }
}
