package com.torbedor.iReader.bookshelf.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.read.Book.BookItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShelfProbe {
    ActivityBookShelf activity;
    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        NewProcess.start();
        com.torbedor.iReader.app.APP.initAPPOnWelcome();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        for (String n : new String[]{"alpha", "beta"}) {
            String path = PATH.getBookDir() + n + ".txt";
            FileOutputStream out = new FileOutputStream(path);
            out.write(("第一章 开始\n正文" + n).getBytes("UTF-8"));
            out.close();
            BookItem book = new BookItem(path);
            book.mName = n;
            book.mType = 1;
            DBAdapter.getInstance().insertBook(book);
        }
        activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        idle(3000);
        shadowOf(app).getNextStartedActivity();
        ViewGroup grid = (ViewGroup) first(activity.getWindow().getDecorView(), ViewGridBookShelf.class);
        for (int i = 0; i < grid.getChildCount(); i++) {
            BookImageView v = (BookImageView) grid.getChildAt(i);
            ShelfBook h = v.getBookHolder(0);
            System.out.println("PROBE child " + i + " folder=" + v.isFolder + " " + (h == null ? null : h.bookName + " " + h.uuid + " type=" + h.bookType) + " at " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight());
        }
        touch(grid, grid.getChildAt(2), 1500);
        System.out.println("PROBE after long " + BookshelfItemManager.getInstance().getBookCount());
        touch(grid, grid.getChildAt(3), 0);
        System.out.println("PROBE after tap " + BookshelfItemManager.getInstance().getBookCount());
        Thread.sleep(600);
        activity.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.tv_move_layout).performClick();
        idle(1500);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("PROBE dialog " + d + " " + (d == null ? null : d.isShowing()));
        dumpTexts(d.getWindow().getDecorView(), "");
        android.widget.EditText et = (android.widget.EditText) first(d.getWindow().getDecorView(), android.widget.EditText.class);
        et.setText("小说");
        d.findViewById(android.R.id.button1).performClick();
        idle(3000);
        System.out.println("PROBE class alpha " + DBAdapter.getInstance().queryBook(PATH.getBookDir() + "alpha.txt").mClass);
        for (int i = 0; i < grid.getChildCount(); i++) { BookImageView b = (BookImageView) grid.getChildAt(i); System.out.println("PROBE item " + b.isFolder + " " + b.getBookCount() + " " + (b.getBookHolder(0) == null ? null : b.getBookHolder(0).bookName)); }
    }

    void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
    }

    void touch(ViewGroup grid, View child, long holdMs) throws Exception {
        Thread.sleep(600);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(2000);
    }

    static void dumpTexts(View v, String ind) {
        System.out.println("PROBE " + ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-") + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "") + " vis=" + v.getVisibility());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dumpTexts(((ViewGroup) v).getChildAt(i), ind + " ");
    }

    static void dump(View v, String ind) {
        if (v.getClass().getName().contains("torbedor") || v instanceof android.widget.AdapterView)
            System.out.println("PROBE " + ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + (v instanceof BookImageView && ((BookImageView) v).getBookHolder(0) != null ? ((BookImageView) v).getBookHolder(0).bookName : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }

    static View first(View v, Class<?> c) {
        if (c.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = first(((ViewGroup) v).getChildAt(i), c); if (f != null) return f; }
        return null;
    }
}
