package com.torbedor.iReader.bookshelf.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.vellelor.xincao.kuaidiankanshu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The shelf screen as the app starts it: books from the database in the grid, opened with a tap,
 * selected in edit mode and handled with the edit bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfJobsTest {

    private ActivityBookShelf activity;
    private ViewGridBookShelf grid;

    @Before
    public void startShelf() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NewProcess.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        // What the welcome screen does before it hands over to the shelf.
        APP.initAPPOnWelcome();
        for (String name : new String[]{"alpha", "beta"}) {
            String path = PATH.getBookDir() + name + ".txt";
            FileOutputStream out = new FileOutputStream(path);
            out.write(("第一章\n" + name).getBytes("UTF-8"));
            out.close();
            BookItem book = new BookItem(path);
            book.mName = name;
            book.mType = 1;
            DBAdapter.getInstance().insertBook(book);
        }
        activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        idle(3000);
        shadowOf(app).clearNextStartedActivities();
        grid = (ViewGridBookShelf) first(activity.getWindow().getDecorView(), ViewGridBookShelf.class);
    }

    @Test
    public void aTappedBookOpensInTheReader() throws Exception {
        List<String> names = shownBooks();
        assertTrue(names.contains("alpha") && names.contains("beta"));

        touch(bookView("beta"), 0);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), started.getComponent().getClassName());
        assertEquals(PATH.getBookDir() + "beta.txt", started.getStringExtra("FilePath"));
    }

    @Test
    public void selectedBooksAreDeletedWithTheirFiles() throws Exception {
        touch(bookView("alpha"), 1500);
        touch(bookView("beta"), 0);
        click(activity.findViewById(R.id.tv_delete_layout));
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((CheckBox) confirm.findViewById(R.id.delete_source_checkbox)).setChecked(true);
        click(confirm.findViewById(android.R.id.button1));
        // The first delete also makes the chapter-vote database, which takes a few seconds.
        for (int i = 0; i < 150 && shownBooks().contains("alpha"); i++) {
            Thread.sleep(100);
            idle(100);
        }

        assertFalse(shownBooks().contains("alpha") || shownBooks().contains("beta"));
        assertNull(DBAdapter.getInstance().queryBook(PATH.getBookDir() + "alpha.txt"));
        assertNull(DBAdapter.getInstance().queryBook(PATH.getBookDir() + "beta.txt"));
        assertFalse(new File(PATH.getBookDir() + "alpha.txt").exists());
        assertFalse(new File(PATH.getBookDir() + "beta.txt").exists());
    }

    private List<String> shownBooks() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            BookImageView view = (BookImageView) grid.getChildAt(i);
            if (!view.isFolder && view.getBookHolder(0) != null) {
                names.add(view.getBookHolder(0).bookName);
            }
        }
        return names;
    }

    private BookImageView bookView(String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            BookImageView view = (BookImageView) grid.getChildAt(i);
            if (view.getBookHolder(0) != null && name.equals(view.getBookHolder(0).bookName)) {
                return view;
            }
        }
        throw new AssertionError(name + " is not on the shelf");
    }

    /** A finger on the book, lifted at once (a tap) or after holdMs (a long press). */
    private void touch(View book, long holdMs) throws Exception {
        Thread.sleep(600);
        float x = book.getLeft() + book.getWidth() / 2f;
        float y = book.getTop() + book.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMs > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    /** A click, later than the quick-click guard of the previous one. */
    private static void click(View view) throws Exception {
        Thread.sleep(600);
        view.performClick();
        idle(1000);
    }

    private static void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static View first(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
