package com.vellelor.iReader.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.Views;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.ViewGridBookShelf;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.ui.adapter.ChannelPagerAdapter;
import com.torbedor.iReader.ui.view.booklibrary.DraggableGridView;
import com.vellelor.iReader.ui.activity.SelectBook.SelectBookActivity;
import com.vellelor.iReader.ui.activity.SelectBook.preference.PrefRootView;
import com.vellelor.iReader.ui.activity.SelectBook.preference.SinglePrefContainer;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testserver.AppServer;
import testserver.LocalHost;

/**
 * The launcher, started as the start command does, reaches the shelf, which shows the starter
 * books of the first run (res/raw/internal_books), on a phone's storage; a starter book opens;
 * the first launch's choice of categories asks for the books of those chosen. Against the
 * replacement server, the start keeps its books' names as the store's search keywords, and the
 * store's channels as chosen come back when they are loaded again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStartTest {

    @Before
    public void newProcess() {
        LocalHost.freePort(); // LocalHost's first use points the server setting at a free port
        NewProcess.start();
    }

    @Test
    public void launcherReachesShelfWithStarterBooks() {
        Activity screen = AppStart.launch();

        assertTrue(screen.getClass().getName(), screen instanceof ActivityBookShelf);
        Set<String> books = new HashSet<>();
        collectBooks(screen.getWindow().getDecorView(), books);
        assertEquals(new HashSet<>(Arrays.asList("阅读指南", "短篇小集")), books);
        // Each with its cover, copied from the assets.
        for (String name : new String[]{"阅读指南.txt", "短篇小集.epub"}) {
            assertTrue(name, new File(DBAdapter.getInstance().queryBook(PATH.getBookDirInternal() + name).mCoverPath).exists());
        }
        // The phone's storage: downloads and books are let in.
        assertTrue(StorageUtil.isSdcardAvailable(false));
        assertTrue(StorageUtil.hasEnoughFreeSpace());
    }

    @Test
    public void readingGuideOpensAtItsFirstChapter() throws Exception {
        Activity screen = AppStart.launch();
        ViewGridBookShelf grid = (ViewGridBookShelf) Views.first(screen.getWindow().getDecorView(), ViewGridBookShelf.class);
        View guide = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            BookImageView book = (BookImageView) grid.getChildAt(i);
            if (book.getSingleCover() != null && "阅读指南".equals(book.getSingleCover().bookName)) {
                guide = book;
            }
        }
        // A tap on the cover, later than the start's last press (the shelf's quick-click guard).
        Thread.sleep(600);
        float x = guide.getLeft() + guide.getWidth() / 2f, y = guide.getTop() + guide.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent reader = shadowOf(screen).getNextStartedActivity();
        ActivityBase page = (ActivityBase) Robolectric.buildActivity(Class.forName(reader.getComponent().getClassName())
                .asSubclass(Activity.class), reader).setup().get();
        BookBrowserFragment fragment = (BookBrowserFragment) page.getCoverFragmentManager().getTopFragment();
        for (int i = 0; i < 100 && !(fragment.book != null && fragment.book.isBookOpened()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The book's opening words as text (a file the engine can't decode reads as other characters).
        String text = fragment.layoutCore.getPageContent();
        assertTrue(text, text.startsWith("阅读指南"));
    }

    @Test
    public void chosenCategoriesAreAskedForByTheirFlag() throws Exception {
        LocalHost host = LocalHost.start().answer("/api/get_book_classfy_v5400", "{\"code\":0,\"body\":[]}");
        try {
            AppStart.launch();
            host.hits.clear();
            // The choice as the shelf opens it on a version's first launch: 出版 (id 4, the flag's
            // third bit) and 音频 (id 16, its fifth bit) are ticked and confirmed.
            Activity choice = Robolectric.buildActivity(SelectBookActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            PrefRootView categories = (PrefRootView) choice.findViewById(R.id.container_fl);
            for (int i = 0; i < categories.getChildCount(); i++) {
                SinglePrefContainer category = (SinglePrefContainer) categories.getChildAt(i);
                if ((int) category.getTag() == 4 || (int) category.getTag() == 16) {
                    category.getTickImage().performClick();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                }
            }
            Thread.sleep(600); // later than the quick-click guard of the start's last press
            choice.findViewById(R.id.btn_select).performClick();
            AppServer.waitFor(() -> !host.hits.isEmpty());
            assertTrue(host.hits.get(0).uri, host.hits.get(0).uri.contains("categories=3,5&"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void startKeepsTheServersBookNamesAsSearchKeywords() throws Exception {
        AppServer server = AppServer.start();
        try {
            server.put("雨夜.txt", "Chapter 1\nRain.\n");
            APP.mSearchKeys = null;
            AppStart.launch();
            AppServer.waitFor(() -> APP.mSearchKeys != null);
            assertEquals(Arrays.asList("雨夜"), APP.mSearchKeys);
        } finally {
            server.stop();
        }
    }

    @Test
    public void chosenChannelsSurviveAReload() throws Exception {
        AppServer server = AppServer.start();
        try {
            server.put("A/a.txt", "Chapter 1\nA.\n");
            server.put("B/b.txt", "Chapter 1\nB.\n");
            ActivityBase screen = (ActivityBase) AppStart.launch();
            server.signIn("13800000321");
            reloadChannels();
            // On the store's channel page the reader enters edit mode by 编辑, leaves it, enters it
            // again by a long press on the fixed channel, takes B and A out of the channels and
            // puts B back; closing saves the choice.
            touch(screen, Views.withText(screen.getWindow().getDecorView(), "书城"), 0);
            touch(screen, screen.findViewById(R.id.iv_more_channel), 0);
            View page = screen.getCoverFragmentManager().getTopFragment().getView();
            DraggableGridView mine = (DraggableGridView) page.findViewById(R.id.grid_my_channel);
            touch(screen, Views.withText(page, "编辑"), 0);
            assertTrue(mine.isEditMode());
            touch(screen, Views.withText(page, "完成"), 0);
            touch(screen, Views.withText(mine, "All"), 1000);
            assertTrue(mine.isEditMode());
            touch(screen, Views.withText(mine, "B"), 0);
            touch(screen, Views.withText(mine, "A"), 0);
            touch(screen, Views.withText(page.findViewById(R.id.grid_add_channel), "B"), 0);
            touch(screen, Views.first(page, ImageButton.class), 0); // the page's close icon
            List<Channel> chosen = ((ChannelPagerAdapter) ((ViewPager) screen.findViewById(R.id.channel_viewpager)).getAdapter()).getChannels();
            List<String> ids = new ArrayList<>();
            for (Channel c : chosen) {
                ids.add(c.id);
            }
            assertEquals(Arrays.asList("all", "cat_B"), ids); // the store's tabs: All, B
            AppServer.waitFor(() -> !server.get(URL.appendURLParam("/api/channel_nav")).contains("\"moreChannel\":\"[]\""));

            reloadChannels();
            assertEquals(chosen, ChannelManager.getInstance().getChannelMap().get(ChannelManager.CHANNEL_MY_KEY));
            assertEquals(ids, app.channel.net.ChannelManager.parseChannelIds(ChannelManager.getInstance().getChannelIds()));
        } finally {
            server.stop();
        }
    }

    /** A finger on the middle of the view, held for holdMs, through the activity's window. */
    private static void touch(Activity a, View v, long holdMs) throws Exception {
        Thread.sleep(600); // later than the quick-click guard of the previous tap
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        a.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** What a change of account does: the channels are dropped and loaded from the server again. */
    private static void reloadChannels() throws Exception {
        ChannelManager.getInstance().clearChannels();
        AtomicBoolean loaded = new AtomicBoolean();
        ChannelManager.getInstance().loadChannelsAsync(null, () -> loaded.set(true));
        AppServer.waitFor(loaded::get);
    }

    private static void collectBooks(View v, Set<String> out) {
        if (v instanceof BookImageView && v.isShown() && ((BookImageView) v).getSingleCover() != null) {
            out.add(((BookImageView) v).getSingleCover().bookName);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectBooks(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
