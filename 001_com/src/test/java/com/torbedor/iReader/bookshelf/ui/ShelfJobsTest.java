package com.torbedor.iReader.bookshelf.ui;

import static com.torbedor.iReader.app.Views.first;
import static com.torbedor.iReader.app.Views.withText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.xincao.kuaidiankanshu.R;

import alarm.ChapterRefreshListener;
import app.booklist.SearchHistoryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import com.vellelor.iReader.start.AppStart;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import testserver.AppServer;

/**
 * The shelf screen as the app starts it: books from the database in the grid, opened with a tap,
 * selected in edit mode and handled with the edit bar (delete, folders, sort, detail, cover,
 * shortcut, share); the folders opened and renamed; chapter updates, price drops and free-limit
 * times shown on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfJobsTest {

    private ActivityController<ActivityBookShelf> controller;
    private ActivityBookShelf activity;
    private ViewGridBookShelf grid;

    @Before
    public void startShelf() throws Exception {
        AppStart.phoneStorage();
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
        controller = Robolectric.buildActivity(ActivityBookShelf.class).setup();
        activity = controller.get();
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
        tap(activity.findViewById(R.id.tv_delete_layout));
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
        // The bundled books stay on the shelf, which goes back to its normal mode.
        idle(1000);
        assertEquals(BookShelfFragment.ShelfMode.Normal, BookshelfItemManager.getInstance().getShelfMode());
        assertNull(withText(activity.getWindow().getDecorView(), "删除"));
    }

    @Test
    public void aNotebookWhoseFileIsGoneIsRemovedWhenTheUserConfirms() throws Exception {
        // A notebook written on this device, so with no download info, whose file is gone.
        String path = PATH.getEinkNotebook() + "gone" + File.separator + "gone.hwn";
        BookItem note = new BookItem(path);
        note.mName = "gone";
        note.mType = 29;
        DBAdapter.getInstance().insertBook(note);
        BookshelfSyncManager.getInstance().markDataStale();
        activity.getHandler().sendEmptyMessage(3002);
        idle(1000);

        touch(bookView("gone"), 0);
        tap(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        idle(1000);

        assertNull(DBAdapter.getInstance().queryBook(path));
        assertFalse(shownBooks().contains("gone"));
    }

    @Test
    public void aChapterUpdateMarksTheBookOnTheShelf() throws Exception {
        AppServer server = AppServer.start();
        try {
            int id = server.put("serial.txt", "Chapter 1\na\nChapter 2\nb\nChapter 3\nc\nChapter 4\nd\nChapter 5\ne\n");
            BookItem serial = new BookItem(PATH.getBookDir() + "serial.ebk3");
            serial.mName = "serial";
            serial.mType = 10;
            serial.mBookID = id;
            DBAdapter.getInstance().insertBook(serial);
            FileOutputStream list = new FileOutputStream(PATH.getChapListPathName_New(id));
            list.write("<catalog version=\"1\"><chapter id=\"1\" name=\"a\"/><chapter id=\"2\" name=\"b\"/><chapter id=\"3\" name=\"c\"/></catalog>".getBytes("UTF-8"));
            list.close();

            // The chapter-update alarm the start registers.
            new ChapterRefreshListener().onAlarm();
            for (int i = 0; i < 100 && DBAdapter.getInstance().queryBookID(id).mNewChapCount == 0; i++) {
                idle(100);
            }
            idle(500);

            assertEquals(5, DBAdapter.getInstance().queryBookID(id).mNewChapCount);
            // The flag that draws the update badge on the book's cover.
            assertTrue(bookView("serial").getBookHolder(0).isPriceRemind);
            assertFalse(bookView("alpha").getBookHolder(0).isPriceRemind);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPriceDropIsRemindedOnTheShelf() throws Exception {
        AppServer server = AppServer.start();
        try {
            int id = server.put("store.txt", "Chapter 1\nstore");
            server.get("/admin/price?bid=" + id + "&price=10");
            BookItem store = new BookItem(PATH.getBookDir() + "store.epub");
            store.mName = "store";
            store.mType = 5;
            store.mBookID = id;
            // Adding a store book to the shelf records its price.
            DBAdapter.getInstance().insertBook(store);
            AppServer.waitFor(() -> {
                List<?> recorded = ReflectionHelpers.getField(PriceRemindManager.getInstance(), "shelfBooks");
                return recorded != null && !recorded.isEmpty();
            });
            idle(2000);
            server.get("/admin/price?bid=" + id + "&price=5");

            // The server's polling switch, then the shelf comes back to the front.
            PriceRemindManager.getInstance().setPollingTime(1);
            // A poll is allowed once a second; the shelf comes to the front again if one found no drop.
            for (int round = 0; round < 3 && !hasPriceDrop(); round++) {
                controller.pause().resume();
                for (int i = 0; i < 150 && !hasPriceDrop(); i++) {
                    idle(100);
                }
            }
            idle(500);

            PriceRemindBook drop = PriceRemindManager.getInstance().getPriceDropBooks().get(0);
            assertEquals(id, drop.bookId);
            assertEquals(5f, drop.remindPrice, 0.001f);
            assertTrue(bookView("store").getBookHolder(0).isNew);
            assertFalse(bookView("alpha").getBookHolder(0).isNew);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFreeLimitedBookShowsItsRemainingTimeWhenOpened() throws Exception {
        AppServer server = AppServer.start();
        try {
            int id = server.put("free.txt", "第一章\n免费");
            String path = PATH.getBookDir() + "free.txt";
            FileOutputStream out = new FileOutputStream(path);
            out.write("第一章\n免费".getBytes("UTF-8"));
            out.close();
            BookItem free = new BookItem(path);
            free.mName = "free";
            free.mType = 1;
            free.mBookID = id;
            DBAdapter.getInstance().insertBook(free);
            long now = System.currentTimeMillis() / 1000;
            server.get("/admin/price?bid=" + id + "&price=10&free_until=" + (now + 2 * 86400 + 7230));
            // The store page adds the book with the end of its free time (in s).
            PluginRely.addLimitFree(String.valueOf(id), now + 86400 + 3630);
            // Back on the shelf, the free times are refreshed once a day.
            controller.pause().resume();
            idle(1500);
            BookshelfSyncManager.getInstance().markDataStale();
            activity.getHandler().sendEmptyMessage(3002);
            idle(1000);

            touch(bookView("free"), 0);
            idle(500);

            assertEquals("限免剩余时间：2天2小时", lastToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theMoreMenuSortsTheShelfByNameThenByTime() throws Exception {
        // A book added later stands first; it was also read last.
        storeBook("zeta", 904);
        BookItem zeta = DBAdapter.getInstance().queryBook(PATH.getBookDir() + "zeta.txt");
        zeta.mReadTime = System.currentTimeMillis();
        DBAdapter.getInstance().updateBook(zeta);
        assertEquals("zeta", shownBooks().get(0));
        touch(bookView("alpha"), 1500);

        sortBy(R.id.bookshelf_sort_by_name, "alpha");
        List<String> byName = shownBooks();
        int mode = ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode;
        // A second sort in a row.
        sortBy(R.id.bookshelf_sort_by_time, "zeta");
        List<String> byTime = shownBooks();
        int timeMode = ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode;
        // The sort mode is kept by the settings, which outlive this test.
        ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(3);
        // By the names' pinyin: alpha, beta, then the bundled books, zeta last.
        assertEquals("[alpha, beta]", byName.subList(0, 2).toString());
        assertEquals(1, mode);
        assertEquals("zeta", byTime.get(0));
        assertEquals(3, timeMode);
    }

    /** More, then sort, then the sort's entry; waits until the given book stands first. */
    private void sortBy(int entry, String first) throws Exception {
        fromMoreSheet("排序", () -> ShadowDialog.getLatestDialog().findViewById(R.id.more_shelf_sort) == null);
        tap(ShadowDialog.getLatestDialog().findViewById(entry));
        for (int i = 0; i < 300 && !first.equals(shownBooks().get(0)); i++) {
            idle(100);
        }
    }

    @Test
    public void selectedBooksAreMovedIntoANewFolder() throws Exception {
        moveIntoNewFolder();

        assertEquals("小说", DBAdapter.getInstance().queryBook(PATH.getBookDir() + "alpha.txt").mClass);
        assertEquals("小说", DBAdapter.getInstance().queryBook(PATH.getBookDir() + "beta.txt").mClass);
        // The bundled books of the first run stay on the shelf; the two moved ones are in the folder.
        assertFalse(shownBooks().contains("alpha") || shownBooks().contains("beta"));
        assertEquals("小说", folderView().getFolderName());
    }

    @Test
    public void anOpenedFolderIsRenamed() throws Exception {
        moveIntoNewFolder();
        touch(folderView(), 0);
        // A finger on the folder's title edits it; the edit losing focus renames the folder.
        tap(withText(activity.getWindow().getDecorView(), "小说"));
        EditText title = (EditText) activity.findViewById(R.id.etv_folder_name);
        assertTrue(title.isShown() && "小说".equals(title.getText().toString()));
        title.setText("散文");
        title.clearFocus();
        idle(1000);

        assertEquals("散文", DBAdapter.getInstance().queryBook(PATH.getBookDir() + "alpha.txt").mClass);
        assertEquals("散文", DBAdapter.getInstance().queryBook(PATH.getBookDir() + "beta.txt").mClass);
        assertEquals("散文", ((TextView) activity.findViewById(R.id.tv_folder_name)).getText().toString());
    }

    @Test
    public void selectAllInAFolderOpenedInEditModeSelectsItsBooks() throws Exception {
        moveIntoNewFolder();
        // A long press on a book left on the shelf, then the folder opened in edit mode.
        touch(bookView(shownBooks().get(0)), 1500);
        touch(folderView(), 0);
        TextView selectAll = (TextView) activity.findViewById(R.id.tv_folder_select_all);
        assertEquals("全选", selectAll.getText().toString());

        tap(selectAll);

        BookshelfItemManager selected = BookshelfItemManager.getInstance();
        for (ShelfBook book : BookshelfSyncManager.getInstance().getFolderBooks("小说")) {
            assertTrue(book.bookName, selected.containsBook(book.addTime));
        }
        assertEquals(3, selected.getBookCount());
        assertEquals("取消全选", selectAll.getText().toString());

        // Tapped again, it leaves only the book chosen on the shelf selected.
        tap(selectAll);
        assertEquals(1, selected.getBookCount());
        assertEquals("全选", selectAll.getText().toString());
    }

    /** On a screen tall enough that the books' row is clear of the bands that scroll the shelf. */
    @Test
    @Config(qualifiers = "h1200dp")
    public void aBookDraggedOntoAnotherTakesItsPlace() throws Exception {
        BookImageView from = bookView("beta");
        BookImageView to = bookView("alpha");
        if (grid.indexOfChild(from) < grid.indexOfChild(to)) {
            BookImageView t = from;
            from = to;
            to = t;
        }
        String moved = from.getBookHolder(0).bookName;
        String other = to.getBookHolder(0).bookName;
        Thread.sleep(600);
        float x = from.getLeft() + from.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1500);
        // A slow move onto the other book's cell beside its cover, held there until the shelf swaps.
        x = to.getLeft() + BookImageView.LEFT_PADDING;
        y = to.getTop() + to.getHeight() / 2f;
        for (int i = 0; i < 8; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            idle(100);
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
        BookshelfSyncManager.getInstance().markDataStale();
        activity.getHandler().sendEmptyMessage(3002);
        idle(1000);

        List<String> after = shownBooks();
        assertTrue(after.indexOf(moved) >= 0 && after.indexOf(moved) < after.indexOf(other));
    }

    /** As above, on a screen tall enough that the drop on the shelf is clear of its scroll bands. */
    @Test
    @Config(qualifiers = "h1200dp")
    public void aBookDraggedOutOfAFolderLandsOnTheShelf() throws Exception {
        moveIntoNewFolder();
        touch(folderView(), 0);
        ViewGridFolder folder = (ViewGridFolder) ((ViewGroup) activity.findViewById(R.id.folder_view_pager)).getChildAt(0);
        BookImageView book = (BookImageView) folder.getChildAt(0);
        String name = book.getBookHolder(0).bookName;
        int[] at = new int[2];
        folder.getLocationInWindow(at);
        float x = at[0] + book.getLeft() + book.getWidth() / 2f;
        float y = at[1] + book.getTop() + book.getHeight() / 2f;
        Thread.sleep(600);
        long down = SystemClock.uptimeMillis();
        // A long press lifts the book; the finger leaves the folder over its top edge and goes down
        // onto the shelf, where it is lifted.
        drag(folder, at, down, MotionEvent.ACTION_DOWN, x, y, 1500);
        for (float to : new float[]{y / 2, -40, 200, 400, 600}) {
            drag(folder, at, down, MotionEvent.ACTION_MOVE, x, to, 100);
        }
        drag(folder, at, down, MotionEvent.ACTION_UP, x, 600, 2000);

        assertEquals("书架", DBAdapter.getInstance().queryBook(PATH.getBookDir() + name + ".txt").mClass);
        assertTrue(shownBooks().contains(name));
    }

    /** A touch event at a point of the window, sent to the view that holds the finger. */
    private static void drag(View view, int[] at, long down, int action, float x, float y, long thenMs) throws Exception {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        event.offsetLocation(-at[0], -at[1]);
        view.dispatchTouchEvent(event);
        idle(thenMs);
    }

    @Test
    public void theEditBarSharesABook() throws Exception {
        AppServer server = AppServer.start();
        try {
            int id = server.put("store.txt", "Chapter 1\ngood");
            storeBook("store", id);
            touch(bookView("store"), 1500);

            // More, then share.
            tap(activity.findViewById(R.id.tv_more_layout));
            tap(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "分享"));
            Intent chooser = null;
            for (int i = 0; i < 300 && chooser == null; i++) {
                idle(100);
                chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }

            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("store", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Chapter 1 good " + URL.URL_BASE_PHP + "/api/book_online_detail?bid=" + id, send.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            server.stop();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theEditBarAddsABookToABookList() throws Exception {
        AppServer server = AppServer.start();
        try {
            server.signIn("13800000007");
            storeBook("store", 906);
            touch(bookView("store"), 1500);

            // With no list yet, the dialog's 新建书单 opens the create dialog, which refuses an empty name.
            View sheet = bookListSheet();
            assertFalse(sheet.findViewById(R.id.tv_add_book_list_tips).isShown());
            tap(withText(sheet, "新建书单"));
            tap(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
            assertEquals(activity.getString(R.string.book_list_general__input_null), lastToast());

            // With a local book chosen too, the tip shows; the list made holds the store book.
            touch(bookView("alpha"), 0);
            sheet = bookListSheet();
            assertTrue(sheet.findViewById(R.id.tv_add_book_list_tips).isShown());
            tap(withText(sheet, "新建书单"));
            View create = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((EditText) first(create, EditText.class)).setText("夜读");
            tap(withText(create, "确定"));
            assertTrue(AppServer.waitFor(() -> server.get(URL.appendURLParam("/api/booklist_my_list?book_id=906"))
                    .matches(".*\"name\":\"夜读\",.*\"count\":1,.*\"is_contain\":true.*")));

            // The user's list in the dialog, tapped.
            tap(withText(bookListSheet(), "夜读"));
            assertEquals(activity.getString(R.string.book_list__general__add_book_success_toast), lastToast());
        } finally {
            server.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theDetailOfASelectedBookChangesItsCover() throws Exception {
        String path = PATH.getBookDir() + "alpha.txt";
        touch(bookView("alpha"), 1500);

        pickCover(path, 1);
        String cover = DBAdapter.getInstance().queryBook(path).mCoverPath;
        assertTrue(cover.startsWith(PATH.getCoverDir()));
        // Back on the shelf, the book shows the chosen cover.
        BitmapDrawable shown = ReflectionHelpers.getField(bookView("alpha").singleCover, "coverDrawable");
        assertTrue(shown.getBitmap().sameAs(BitmapFactory.decodeFile(cover)));

        // Its detail opens again, and the default tile brings the default cover back.
        pickCover(path, 0);
        assertNull(ReflectionHelpers.getField(bookView("alpha").singleCover, "coverDrawable"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theDetailOfASelectedBookShowsItAndItsPlace() throws Exception {
        touch(bookView("alpha"), 1500);
        tap(activity.findViewById(R.id.tv_detail_layout));
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View format = withText(detail, "格式：TXT");
        int[] at = new int[2];
        format.getLocationInWindow(at);
        assertTrue(format.getHeight() > 0 && at[1] >= 0 && at[1] + format.getHeight() <= detail.getHeight());

        tap(withText(detail, "查看位置"));

        BaseFragment top = activity.getCoverFragmentManager().getTopFragment();
        assertTrue(top instanceof LocalBookFragment);
        assertEquals(new File(PATH.getBookDir() + "alpha.txt").getParent(), top.getArguments().getString("Path"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theEditBarPinsADesktopShortcut() throws Exception {
        storeBook("store", 903);
        touch(bookView("store"), 1500);

        // More, then the desktop shortcut.
        ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        fromMoreSheet("添加到桌面", () -> !shortcuts.getPinnedShortcuts().isEmpty());

        ShortcutInfo pinned = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("903", pinned.getId());
        assertTrue(pinned.getIntent().getDataString().contains("bookid=903"));
    }

    @Test
    public void theSignInStripOpensTheSignInPage() throws Exception {
        // A finger on the middle of the text of the shelf header's sign-in strip, which shows
        // below the title bar; no one is signed in yet.
        View text = activity.findViewById(R.id.sign_view);
        int[] at = new int[2];
        text.getLocationInWindow(at);
        float x = at[0] + text.getWidth() / 2f, y = at[1] + text.getHeight() / 2f;
        Thread.sleep(600);
        long down = SystemClock.uptimeMillis();
        drag(activity.getWindow().getDecorView(), new int[2], down, MotionEvent.ACTION_DOWN, x, y, 0);
        drag(activity.getWindow().getDecorView(), new int[2], down, MotionEvent.ACTION_UP, x, y, 1000);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aLongPressOpensTheEditBarsWhoseSelectAllAndDoneWork() throws Exception {
        touch(bookView("alpha"), 1500);
        View decor = activity.getWindow().getDecorView();
        for (String word : new String[]{"已选择1本", "删除", "移动", "加入书单", "详情", "更多"}) {
            assertTrue(word, withText(decor, word).isShown());
        }

        tap(withText(decor, "全选"));
        int all = BookshelfItemManager.getInstance().getBookCount();
        boolean selectedShown = withText(decor, "已选择" + all + "本") != null;
        tap(withText(decor, "完成"));

        assertEquals(shownBooks().size(), all);
        assertTrue(selectedShown);
        assertEquals(BookShelfFragment.ShelfMode.Normal, BookshelfItemManager.getInstance().getShelfMode());
        assertNull(withText(activity.getWindow().getDecorView(), "删除"));
        assertNull(withText(activity.getWindow().getDecorView(), "完成"));
    }

    /** A theme that ends loading while the shelf is in edit mode: 完成 still takes the edit bar away. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theEditBarLeavesWithDoneAfterAThemeChange() throws Exception {
        touch(bookView("alpha"), 1500);
        ThemeManager.getInstance().notifySkinUpdate(true);
        idle(1000);
        tap(withText(activity.getWindow().getDecorView(), "完成"));

        assertEquals(BookShelfFragment.ShelfMode.Normal, BookshelfItemManager.getInstance().getShelfMode());
        assertNull(withText(activity.getWindow().getDecorView(), "完成"));
        assertNull(withText(activity.getWindow().getDecorView(), "全选"));
    }

    private static boolean hasPriceDrop() {
        List<PriceRemindBook> drops = PriceRemindManager.getInstance().getPriceDropBooks();
        return drops != null && !drops.isEmpty();
    }

    /** The two books selected and moved into a new folder 小说 through the edit bar. */
    private void moveIntoNewFolder() throws Exception {
        touch(bookView("alpha"), 1500);
        touch(bookView("beta"), 0);
        // With no folder yet, the move panel asks for a new folder's name.
        tap(activity.findViewById(R.id.tv_move_layout));
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) first(name.getWindow().getDecorView(), EditText.class)).setText("小说");
        click(name.findViewById(android.R.id.button1));
        for (int i = 0; i < 300 && !"小说".equals(DBAdapter.getInstance().queryBook(PATH.getBookDir() + "beta.txt").mClass); i++) {
            idle(100);
        }
        idle(1000);
    }

    /** Detail of the selected book, its cover button, the cover page's tile, then back on the shelf. */
    private void pickCover(String path, int tile) throws Exception {
        tap(activity.findViewById(R.id.tv_detail_layout));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "更换封面"));
        Intent coverPage = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(path, coverPage.getStringExtra("BookPath"));
        ActivityUpdateCover covers = Robolectric.buildActivity(ActivityUpdateCover.class, coverPage).setup().get();
        idle(500);
        GridView presets = (GridView) covers.findViewById(R.id.skin_grid_id);
        presets.performItemClick(presets.getChildAt(tile), tile, tile);
        covers.finish();
        controller.pause().resume();
        idle(1000);
    }

    /** The edit bar's book-list button, then the window of the dialog it shows. */
    private View bookListSheet() throws Exception {
        tap(activity.findViewById(R.id.tv_add_to_booklist_layout));
        Dialog sheet = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 300 && !(sheet.isShowing() && sheet.findViewById(R.id.book_list__add_to_book_list_dialog__list) != null); i++) {
            idle(100);
            sheet = ShadowDialog.getLatestDialog();
        }
        return sheet.getWindow().getDecorView();
    }

    /** A book of the store (with its book id) on the shelf, as the store's download adds it. */
    private void storeBook(String name, int bookId) throws Exception {
        String path = PATH.getBookDir() + name + ".txt";
        FileOutputStream out = new FileOutputStream(path);
        out.write(("第一章\n" + name).getBytes("UTF-8"));
        out.close();
        BookItem book = new BookItem(path);
        book.mName = name;
        book.mType = 1;
        book.mBookID = bookId;
        DBAdapter.getInstance().insertBook(book);
        BookshelfSyncManager.getInstance().markDataStale();
        activity.getHandler().sendEmptyMessage(3002);
        idle(1000);
    }

    /** The app's toasts show their text in a view of their own. */
    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        View view = toast == null ? null : toast.getView();
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView) {
            return ((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString();
        }
        return String.valueOf(ShadowToast.getTextOfLatestToast());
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

    private BookImageView folderView() {
        for (int i = 0; i < grid.getChildCount(); i++) {
            BookImageView view = (BookImageView) grid.getChildAt(i);
            if (view.isFolder) {
                return view;
            }
        }
        throw new AssertionError("no folder on the shelf");
    }

    /**
     * More, then the sheet's entry by a finger on its word, until its action has run. The entry
     * passes two quick-tap guards in a row (the sheet's, then the edit bar's), which let a tap
     * through together only within one millisecond: the host's slower calls can drop a tap, which
     * is then tapped again.
     */
    private void fromMoreSheet(String item, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 5 && (i == 0 || !done.call()); i++) {
            tap(activity.findViewById(R.id.tv_more_layout));
            tap(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item));
        }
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

    /** A finger on the middle of the view, lifted at once, on the window that shows it. */
    private static void tap(View view) throws Exception {
        Thread.sleep(600);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    private static void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
