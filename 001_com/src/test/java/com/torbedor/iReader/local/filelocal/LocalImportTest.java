/*
 * Exercises the shelf's local import page on a Books folder in external storage holding two long
 * UTF-8 text files, 雨夜.txt and snow.txt. Each test opens LocalBookFragment through the shelf
 * activity's cover fragment manager and drives it with touch events sent to a view's centre and
 * with dialog buttons. Every step is paced by idle, which both sleeps and moves the main looper.
 * Imports are read back from the book database by file path; renames and deletes are read from the
 * file system. Setup signs the package, initialises the app and builds the shelf before any page
 * is opened.
 */
package com.torbedor.iReader.local.filelocal;

import static com.torbedor.iReader.app.Views.withText;
import static com.torbedor.iReader.app.Views.first;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.ViewGridBookShelf;
import com.torbedor.iReader.local.fileindex.FileIndexAdapter;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.local.fileindex.FileIndexListView;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.vellelor.xincao.kuaidiankanshu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import com.vellelor.iReader.start.AppStart;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The local import page of the shelf: books found by the scan (index tab) or picked in the folder
 * browser go onto the shelf; a local file is renamed and deleted from its item menu.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LocalImportTest {

    /**
     * Shelf activity every page is opened on; startShelf builds a fresh one for each test.
     */
    private ActivityBookShelf activity;
    /**
     * Books folder in external storage; both test books are written here and import results are
     * looked up by paths in it.
     */
    private File dir;

    @Before
    public void startShelf() throws Exception {
        AppStart.phoneStorage();
        NewProcess.start();
        Application app = RuntimeEnvironment.getApplication();
        // A fixed signature is set on the package info before the app is initialised.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        APP.initAPPOnWelcome();
        dir = new File(Environment.getExternalStorageDirectory(), "Books");
        dir.mkdirs();
        // Each file is a chapter heading plus 1000 identical lines, so the two differ only in
        // name, which is what the name sort is judged on.
        for (String name : new String[]{"雨夜.txt", "snow.txt"}) {
            StringBuilder text = new StringBuilder("第一章\n");
            for (int i = 0; i < 1000; i++) {
                text.append("雪落在山上。\n");
            }
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            out.write(text.toString().getBytes("UTF-8"));
            out.close();
        }
        activity = Robolectric.buildActivity(ActivityBookShelf.class).setup().get();
        // Two seconds of idle let the shelf's start-up work run before a page is opened.
        idle(2000);
    }

    @Test
    public void scannedBooksAreImportedOntoTheShelf() throws Exception {
        LocalBookFragment page = open(null);
        FileIndexAdapter index = (FileIndexAdapter) ((FileIndexListView) page.getView()
                .findViewById(R.id.file_browser_list_id)).getListAdapter();
        // Before any sorting, the index holds one title row plus one row per found book, so two
        // books give a count of 3.
        assertEquals(2, index.getCount() - 1);

        // 全选 checks every book row, and 加入书架 asks in a dialog whose positive button (button1)
        // starts the import.
        click(withText(page.getView(), "全选"));
        click(withText(page.getView(), "加入书架"));
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        // Waits on snow.txt only; 雨夜 is checked right after.
        waitFor(new File(dir, "snow.txt"));

        assertNotNull(DBAdapter.getInstance().queryBook(new File(dir, "雨夜.txt").getPath()));
        assertNotNull(DBAdapter.getInstance().queryBook(new File(dir, "snow.txt").getPath()));
        // Back on the shelf as the page closes.
        Thread.sleep(600);
        // The back press closes the cover page, and the idle lets the shelf redraw with the new
        // books.
        activity.onBackPressed();
        idle(1000);
        // Each BookImageView cell is asked for its first held book; empty cells add nothing, so
        // the string is a comma list of names without extensions.
        ViewGroup grid = (ViewGroup) first(activity.getWindow().getDecorView(), ViewGridBookShelf.class);
        StringBuilder shelf = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ShelfBook book = ((BookImageView) grid.getChildAt(i)).getBookHolder(0);
            shelf.append(book == null ? "" : book.bookName + ",");
        }
        // The collected string is the failure message, so a miss shows what the shelf did hold.
        assertTrue(shelf.toString(), shelf.indexOf("雨夜,") >= 0 && shelf.indexOf("snow,") >= 0);
    }

    @Test
    public void aFileChosenInTheFolderBrowserIsImported() throws Exception {
        Bundle args = new Bundle();
        // tab 1 with a Path opens the folder browser in the Books folder instead of the scan list.
        args.putInt("tab", 1);
        args.putString("Path", dir.getPath());
        LocalBookFragment page = open(args);
        ListView files = (ListView) first(page.getView(), FileLocalListView.class);
        FileListAdapter adapter = (FileListAdapter) files.getAdapter();
        // Stays -1 unless the folder browser lists snow.txt; the last matching row wins.
        int snow = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            FileItem item = adapter.getItemAt(i);
            if (item.mFile != null && "snow.txt".equals(item.mFile.getName())) {
                snow = i;
            }
        }
        // The row's check box selects the file (the page counts it from the adapter's message).
        click(files.getChildAt(snow - files.getFirstVisiblePosition()).findViewById(R.id.selectBox));
        click(withText(page.getView(), "加入书架"));
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        waitFor(new File(dir, "snow.txt"));

        assertNotNull(DBAdapter.getInstance().queryBook(new File(dir, "snow.txt").getPath()));
        // Only the checked file is imported; 雨夜 must stay out of the database.
        assertNull(DBAdapter.getInstance().queryBook(new File(dir, "雨夜.txt").getPath()));
    }

    @Test
    public void aLocalFileIsRenamedAndDeletedFromItsMenu() throws Exception {
        LocalBookFragment page = open(null);
        FileIndexListView list = (FileIndexListView) page.getView().findViewById(R.id.file_browser_list_id);
        FileIndexAdapter index = (FileIndexAdapter) list.getListAdapter();

        // Long press, then 重命名: the dialog's edit text takes the new name without an extension,
        // and .txt is kept, giving sleet.txt.
        menu(list, index, "snow.txt", "重命名");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) first(rename.getWindow().getDecorView(), EditText.class)).setText("sleet");
        click(rename.findViewById(android.R.id.button1));
        assertFalse(new File(dir, "snow.txt").exists());
        assertTrue(new File(dir, "sleet.txt").exists());

        // Looks up sleet.txt in the same index, so the index must have picked up the rename.
        menu(list, index, "sleet.txt", "删除");
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        // The delete is polled for up to about 5 s.
        for (int i = 0; i < 50 && new File(dir, "sleet.txt").exists(); i++) {
            idle(100);
        }
        assertFalse(new File(dir, "sleet.txt").exists());
        // The other book must be left untouched.
        assertTrue(new File(dir, "雨夜.txt").exists());
    }

    @Test
    public void theTitleMenuSwitchesBetweenTheScanAndThePhonesFolders() throws Exception {
        LocalBookFragment page = open(null);
        TextView title = (TextView) page.getView().findViewById(R.id.toolbar_title_id);
        ViewPager pager = (ViewPager) page.getView().findViewById(R.id.viewpager);
        // The title first shows the scan label.
        String scan = title.getText().toString();

        // The title opens a menu dialog. Its phone entry moves the pager to page 1 and sets the
        // title to that entry's label. A second tap and the import entry, labelled like the scan
        // title, move it back to page 0.
        click(title);
        TextView phone = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.localbook_menu_name_phone);
        String label = phone.getText().toString();
        click(phone);
        String folders = title.getText().toString();
        int shown = pager.getCurrentItem();
        click(title);
        TextView back = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.localbook_menu_name_import);
        assertEquals(scan, back.getText().toString());
        click(back);

        assertEquals(1, shown);
        assertEquals(label, folders);
        assertEquals(activity.getString(R.string.local_book_bar_menu_left), folders);
        assertEquals(activity.getString(R.string.local_book_bar_menu_right), scan);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(scan, title.getText().toString());
    }

    @Test
    public void aFileTappedInTheFolderBrowserOpensInTheReader() throws Exception {
        Bundle args = new Bundle();
        args.putInt("tab", 1);
        args.putString("Path", dir.getPath());
        LocalBookFragment page = open(args);
        // A plain tap on the row titled snow, not on its check box, starts the reader; Robolectric
        // records the intent instead of launching it.
        click(withText(first(page.getView(), FileLocalListView.class), "snow"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theSortMenuOrdersTheScannedBooksByName() throws Exception {
        LocalBookFragment page = open(null);
        FileIndexAdapter index = (FileIndexAdapter) ((FileIndexListView) page.getView()
                .findViewById(R.id.file_browser_list_id)).getListAdapter();
        // The sort dialog's 按名称 entry both closes the dialog and reorders the index.
        click(activity.findViewById(R.id.menu_local_sort_id));
        Dialog sort = ShadowDialog.getLatestDialog();
        click(withText(sort.getWindow().getDecorView(), "按名称"));

        assertFalse(sort.isShowing());
        StringBuilder names = new StringBuilder();
        // Title rows become |, so groups and books read as one string: each book under its own
        // title, snow before 雨夜.
        for (int i = 0; i < index.getCount(); i++) {
            names.append(index.getItemAt(i).isTitle() ? "|" : index.getItemAt(i).mFileName);
        }
        assertEquals("|snow|雨夜", names.toString());
    }

    /** Opens the local import page as the shelf's add menu does, with the given arguments. */
    private LocalBookFragment open(Bundle args) throws Exception {
        // With null the page opens on its default tab, the scan list; with args, the Bundle's tab
        // and Path choose the start.
        LocalBookFragment page = new LocalBookFragment();
        if (args == null) {
            activity.getCoverFragmentManager().startFragment(page);
        } else {
            activity.getCoverFragmentManager().startFragment(page, args);
        }
        // Three seconds of idle, in 100 ms slices, before the page is used.
        idle(3000);
        return page;
    }

    /** A long press on the item of the file, then the menu entry. */
    private void menu(FileIndexListView list, FileIndexAdapter index, String file, String entry) throws Exception {
        int position = -1;
        for (int i = 0; i < index.getCount(); i++) {
            FileIndexItem item = index.getItemAt(i);
            if (!item.isTitle() && item.mFilePath.endsWith("/" + file)) {
                position = i;
            }
        }
        // A press held 1000 ms is longer than Android's long-press timeout, so the row opens its
        // popup menu, whose content is a ListView of entries.
        touch(list.getChildAt(position - list.getFirstVisiblePosition()), 1000);
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(withText(menu, entry));
    }

    /**
     * Polls the database by path up to 50 × 100 ms and returns quietly on timeout, leaving the
     * caller's asserts to fail.
     */
    private void waitFor(File book) throws Exception {
        for (int i = 0; i < 50 && DBAdapter.getInstance().queryBook(book.getPath()) == null; i++) {
            idle(100);
        }
    }

    private static void click(View view) throws Exception {
        touch(view, 0);
    }

    /** A finger on the middle of the view, through its window, lifted at once or after holdMs. */
    private static void touch(View view, long holdMs) throws Exception {
        // Every touch starts with 600 ms of real sleep, so steps are spaced in wall time as well
        // as looper time.
        Thread.sleep(600);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre in window coordinates. Example: a view at (0, 200) that is 360 wide and 48 high
        // is touched at (180, 224).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sent to the root view, so the touch is routed down the hierarchy by position, as a
        // finger's would be.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMs);
        long up = SystemClock.uptimeMillis();
        // The up event keeps the down time t; the gap between the two is what the view measures
        // for a long press.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, up, MotionEvent.ACTION_UP, x, y, 0));
        // Half a second of idle after the release lets the click's posted work run.
        idle(500);
    }

    private static void idle(long ms) throws Exception {
        // Works in 100 ms slices of 50 ms real sleep and 100 ms looper time. Example: idle(3000)
        // runs 30 passes, about 1.5 s real and 3 s of looper time. idle(0) runs no pass, so a
        // plain click lifts at once.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
