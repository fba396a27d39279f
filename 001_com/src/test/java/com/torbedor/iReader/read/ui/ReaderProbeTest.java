package com.torbedor.iReader.read.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReaderProbeTest {
    @Test
    public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        Robolectric.buildActivity(com.torbedor.iReader.bookshelf.ui.ActivityBookShelf.class).setup();
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20); }
        File f = new File(app.getFilesDir(), "book.txt");
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            sb.append("第").append(c).append("章 标题").append(c).append("\n");
            for (int i = 0; i < 200; i++) sb.append("这是第").append(c).append("章的第").append(i).append("行文字。\n");
        }
        FileOutputStream out = new FileOutputStream(f);
        out.write(sb.toString().getBytes("UTF-8"));
        out.close();
        Intent it = new Intent(app, Activity_BookBrowser_TXT.class).putExtra("FilePath", f.getPath());
        ActivityController<Activity_BookBrowser_TXT> c = Robolectric.buildActivity(Activity_BookBrowser_TXT.class, it).setup();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        Activity_BookBrowser_TXT a = c.get();
        System.out.println("PROBE finishing=" + a.isFinishing());
        BookBrowserFragment fr = (BookBrowserFragment) a.getCoverFragmentManager().getTopFragment();
        System.out.println("PROBE frag=" + fr + " pos=" + fr.layoutCore.getPosition() + " opened=" + fr.book.isBookOpened());
        java.lang.reflect.Field kf = BookBrowserFragment.class.getDeclaredField("keyListener"); kf.setAccessible(true);
        System.out.println("PROBE kl=" + kf.get(fr));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        System.out.println("PROBE after key pos=" + fr.layoutCore.getPosition());
        System.out.println("PROBE onKeyDown=" + a.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_DOWN, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        System.out.println("PROBE after key2 pos=" + fr.layoutCore.getPosition() + " onKey=" + fr.layoutCore.onKey(3, 1)+ " pos=" + fr.layoutCore.getPosition());
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        System.out.println("PROBE db pos=" + com.torbedor.iReader.DB.DBAdapter.getInstance().queryBook(f.getPath()).mReadPosition);
    }
}
