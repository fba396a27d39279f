package com.torbedor.iReader.cartoon.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.Views;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.window.WindowCartoonRead;
import com.vellelor.iReader.start.AppStart;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import testserver.AppServer;

/**
 * Reading a downloaded comic chapter: the comic reader the app opens for it lists the chapter's
 * pages and shows their images; scrolled past its end it goes on to the next chapter, and a
 * chapter that can't be had is told, not left loading.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReadCartoonTest {

    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE};

    @Test
    public void chapterPagesShowAndTheNextChapterFollows() throws Exception {
        AppStart.launch();
        writeChapter(1);
        writeChapter(2);

        CartoonUtil.openCartoonPage(9001, 1, 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityCartoon.class.getName(), started.getComponent().getClassName());
        ActivityCartoon reader = Robolectric.buildActivity(ActivityCartoon.class, started).setup().get();
        idle(30);
        CartoonListView list = (CartoonListView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        CartoonPageAdapter pages = (CartoonPageAdapter) list.getAdapter();
        assertEquals(1, pages.getFirstChapterId());
        int first = pages.findPagePosition(1, 1);
        assertTrue(first >= 0);
        assertEquals(first + 2, pages.findPagePosition(1, 3));
        assertEquals(first, list.getFirstVisiblePosition());
        // the page's own image is drawn, not the loading state
        CartoonPageView page = (CartoonPageView) list.getChildAt(0);
        Bitmap shown = ((BitmapDrawable) ((ImageView) page.getImageView()).getDrawable()).getBitmap();
        assertEquals(COLOURS[0], shown.getPixel(50, 70));
        View decor = reader.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        screen.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(System.getProperty("cartoon.png", "target/cartoon-page.png")));

        // read on to the end of chapter 1: chapter 2 follows its last page
        for (int i = 0; i < 20 && pages.getLastChapterId() < 2; i++) {
            swipeUp(list);
        }
        assertEquals(first + 3, pages.findPagePosition(2, 1));

        // past chapter 2 there is no chapter 3 on this device nor on a server
        String failed = reader.getString(R.string.reminder_update_fail);
        for (int i = 0; i < 20 && !failed.equals(lastToast()); i++) {
            swipeUp(list);
        }
        assertEquals(failed, lastToast());
        CartoonPageView tail = (CartoonPageView) list.getChildAt(list.getChildCount() - 1);
        assertEquals(3, tail.getChapterId());
        assertEquals(View.GONE, tail.findViewById(R.id.cartoon_progress).getVisibility());
    }

    @Test
    public void aMissingChapterOffersARetryThatLoadsIt() throws Exception {
        AppStart.launch();
        CartoonUtil.openCartoonPage(9001, 1, 1);
        ActivityCartoon reader = Robolectric.buildActivity(ActivityCartoon.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        String failed = reader.getString(R.string.reminder_update_fail);
        for (int i = 0; i < 100 && !failed.equals(lastToast()); i++) {
            idle(1);
        }
        assertEquals(failed, lastToast());
        CartoonListView list = (CartoonListView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        CartoonPageView chapter = (CartoonPageView) list.getChildAt(0);
        assertEquals(View.GONE, chapter.findViewById(R.id.cartoon_progress).getVisibility());

        // the chapter arrives; its retry loads it
        writeChapter(1);
        chapter.triggerRetry();
        idle(30);
        assertEquals(1, ((CartoonPageAdapter) list.getAdapter()).getFirstChapterId());
    }

    /**
     * A comic of the server's books folder, opened by its store page's download command: its free chapters
     * download from the server and show, one after the other; its priced chapter opens the order page, and
     * closing that leaves the chapter's retry state.
     */
    @Test
    public void aServerComicOpensFromItsStorePage() throws Exception {
        AppServer server = AppServer.start();
        try {
            ActivityController<ActivityCartoon> opened = openServerComic(server);
            ActivityCartoon reader = opened.get();
            CartoonListView list = (CartoonListView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
            CartoonPageAdapter pages = (CartoonPageAdapter) list.getAdapter();
            assertEquals(1, pages.getFirstChapterId());
            assertEquals(COLOURS[0], ((CartoonPageView) list.getChildAt(0)).getBitmap().getPixel(50, 70));

            for (int i = 0; i < 20 && pages.getLastChapterId() < 2; i++) {
                swipeUp(list);
            }
            assertTrue(pages.findPagePosition(2, 3) > 0);

            // chapter 3 is priced: its order page (unpaid), closed, leaves the chapter's retry
            Intent order = null;
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            for (int i = 0; i < 20 && order == null; i++) {
                swipeUp(list);
                order = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            assertEquals(ActivityFee.class.getName(), order.getComponent().getClassName());
            assertTrue(FeeManager.getInstance().getCurrentTask().getResponseData().contains("not paid"));
            opened.pause();
            ActivityController<ActivityFee> fee = Robolectric.buildActivity(ActivityFee.class, order).setup();
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.online_fee_x).performClick()); // 关闭
            idle(1);
            assertTrue(fee.get().isFinishing());
            fee.pause();
            shadowOf(reader).receiveResult(order, shadowOf(fee.get()).getResultCode(), null);
            opened.resume();
            fee.stop().destroy();
            idle(10);
            assertEquals(reader.getString(R.string.reminder_update_fail), lastToast());
            CartoonPageView tail = (CartoonPageView) list.getChildAt(list.getChildCount() - 1);
            assertEquals(3, tail.getChapterId());
            assertEquals(View.GONE, tail.findViewById(R.id.cartoon_progress).getVisibility());
        } finally {
            server.stop();
        }
    }

    /**
     * A tap on the page's centre opens the reader's menu and a tap on the page closes it; a tap after or before the
     * centre scrolls a screen on or back, and at the book's start says it is the first chapter.
     */
    @Test
    public void theMenuOpensAtTheCentreAndSideTapsTurnAScreen() throws Exception {
        ActivityCartoon reader = openComic().get();
        View decor = reader.getWindow().getDecorView();
        CartoonListView list = (CartoonListView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        int first = list.getFirstVisiblePosition(), w = decor.getWidth(), h = decor.getHeight();
        tap(decor, w / 2f, h / 2f);
        assertTrue(Views.first(decor, WindowCartoonRead.class).isShown());
        frames(decor);
        draw(reader, "target/cartoon-menu.png");
        tap(decor, w / 2f, h / 2f);
        assertEquals(null, Views.first(decor, WindowCartoonRead.class));

        tap(decor, w * 0.9f, h / 2f);
        frames(decor);
        assertEquals(first + 1, list.getFirstVisiblePosition());
        tap(decor, w * 0.1f, h / 2f);
        frames(decor);
        assertEquals(first, list.getFirstVisiblePosition());
        // at the book's start a tap before tells so
        for (int i = 0; i < 3 && !reader.getString(R.string.read_pre_Chap_frist).equals(lastToast()); i++) {
            tap(decor, w * 0.1f, h / 2f);
            frames(decor);
        }
        assertEquals(reader.getString(R.string.read_pre_Chap_frist), lastToast());
        assertEquals(1, ((CartoonPageAdapter) list.getAdapter()).getPage(list.getFirstVisiblePosition()).index); // no placeholder above
    }

    /** The menu's 下一章 opens the next chapter, and its slider, drawn to its start, the first. */
    @Test
    public void theMenuMovesToAnotherChapter() throws Exception {
        ActivityController<ActivityCartoon> opened = openComic();
        ActivityCartoon reader = opened.get();
        tap(Views.withText(openMenu(reader), "下一章"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        opened.newIntent(next);
        idle(30);
        CartoonListView list = (CartoonListView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, ((CartoonPageAdapter) list.getAdapter()).getFirstChapterId());

        View bar = Views.first(openMenu(reader), android.widget.SeekBar.class);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        float y = at[1] + bar.getHeight() / 2f, from = at[0] + bar.getWidth() - bar.getPaddingRight(), to = at[0] + bar.getPaddingLeft();
        View root = bar.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, y, 0));
        idle(5);
        opened.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        idle(30);
        assertEquals(1, ((CartoonPageAdapter) list.getAdapter()).getFirstChapterId());
    }

    /** The menu's 目录 lists the server comic's chapters; its download entry opens the chapter choice, and a chapter tapped opens. */
    @Test
    public void theChapterListOpensAChapter() throws Exception {
        AppServer server = AppServer.start();
        try {
            ActivityCartoon reader = openServerComic(server).get();
            tap(Views.withText(openMenu(reader), "目录"));
            Intent listed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ActivityCartoonChapters chapters = Robolectric.buildActivity(ActivityCartoonChapters.class, listed).setup().get();
            idle(30);
            View decor = chapters.getWindow().getDecorView();
            frames(decor);
            draw(chapters, "target/cartoon-chapters.png");
            tap((View) chapters.findViewById(R.id.point_down_num).getParent()); // the download entry
            assertEquals("page://main/SelectionsFragment", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("url"));
            tap(Views.withText(decor, "第2话"));
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(ActivityCartoon.class.getName(), open.getComponent().getClassName());
            assertEquals(2, open.getIntExtra("paintId", 0));
        } finally {
            server.stop();
        }
    }

    /** 添加书签 under the menu's more button marks the page read; the chapter list's bookmarks tab lists it and opens that page. */
    @Test
    public void aBookmarkMadeInTheReaderOpensFromTheBookmarksTab() throws Exception {
        AppServer server = AppServer.start();
        try {
            ActivityCartoon reader = openServerComic(server).get();
            CartoonListView list = (CartoonListView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
            swipeUp(list);
            swipeUp(list);
            for (int i = 0; i < 6; i++) {
                frames(list.getRootView()); // till the fling ends
            }
            CartoonPaintHead.Page read = ((CartoonPageAdapter) list.getAdapter()).getPage(list.getFirstVisiblePosition());
            assertTrue(read.head.mChapID + read.index > 2); // past the first page
            tap(openMenu(reader).findViewById(R.id.read_more));
            tap(Views.withText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "添加书签"));
            tap(Views.withText(openMenu(reader), "目录"));
            ActivityCartoonChapters chapters = Robolectric.buildActivity(ActivityCartoonChapters.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            idle(30);
            View pager = chapters.findViewById(R.id.cart_down_view_pager);
            swipeLeft(pager);
            frames(pager.getRootView());
            tap(Views.withText(pager, "第" + read.index + "页"));
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(read.head.mChapID, open.getIntExtra("paintId", 0));
            assertEquals(read.index, open.getIntExtra("pageId", 0));
        } finally {
            server.stop();
        }
    }

    /** 夜间 lays the night shadow over the pages and offers 日间. */
    @Test
    public void nightDarkensThePages() throws Exception {
        ActivityCartoon reader = openComic().get();
        tap(Views.withText(openMenu(reader), "夜间"));
        View decor = reader.getWindow().getDecorView();
        assertTrue(Views.withText(decor, "日间").isShown());
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        assertTrue(Color.red(screen.getPixel(decor.getWidth() / 2, decor.getHeight() / 2)) < 128);
    }

    /** 弹幕 turns the pages' comments off (the item then offers 开启弹幕) and on again. */
    @Test
    public void theCommentsTurnOffAndOn() throws Exception {
        ActivityCartoon reader = openComic().get();
        WindowCartoonRead menu = openMenu(reader);
        tap(Views.withText(menu, "关闭弹幕"));
        assertEquals(false, com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
        tap(Views.withText(menu, "开启弹幕"));
        assertEquals(true, com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
        assertTrue(Views.withText(menu, "关闭弹幕").isShown());
    }

    /**
     * 设置's 左右翻页 turns the reader page by page (a swipe turns a page, which shows its image), 上下翻页 brings the
     * scrolling list back at that page, and 更多设置 opens the comic settings, whose 双击缩放 is kept.
     */
    @Test
    public void theSettingsTurnPageByPageAndBack() throws Exception {
        ActivityController<ActivityCartoon> opened = openComic();
        ActivityCartoon reader = opened.get();
        View decor = reader.getWindow().getDecorView();
        tap(Views.withText(openMenu(reader), "设置"));
        frames(decor);
        tap(Views.withText(decor, "左右翻页"));
        tap(decor, decor.getWidth() / 2f, decor.getHeight() / 2f); // closes the settings window
        CartoonViewPager pager = (CartoonViewPager) Views.first(decor, CartoonViewPager.class);
        assertTrue(pager.isShown());
        int first = pager.getCurrentItem();
        swipeLeft(pager);
        frames(decor);
        draw(reader, "target/cartoon-by-page.png");
        assertEquals(first + 1, pager.getCurrentItem());
        CartoonPageView page = ((CartoonPagerAdaper) pager.getAdapter()).getCurrentView();
        assertEquals(COLOURS[1], page.getBitmap().getPixel(50, 70));

        tap(Views.withText(openMenu(reader), "设置"));
        frames(decor);
        tap(Views.withText(decor, "上下翻页"));
        CartoonListView list = (CartoonListView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(list.isShown());
        assertEquals(first + 1, list.getFirstVisiblePosition());

        boolean zoom = CartoonHelper.isDoubleClickZoom();
        tap(Views.withText(decor, "更多设置"));
        Intent more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("cartoon", more.getStringExtra("setting_type"));
        android.app.Activity settings = Robolectric.buildActivity(ActivityReaderSetting.class, more).setup().get();
        idle(5);
        View row = (View) Views.withText(settings.getWindow().getDecorView(), "双击缩放").getParent();
        tap(Views.first(row, android.widget.CompoundButton.class));
        assertEquals(!zoom, CartoonHelper.isDoubleClickZoom());
    }

    /**
     * Page by page, a page of comic 9002 720 px wide on the 1080 px screen fits at 1.5, the double tap's own zoom: a
     * double tap on it zooms in (its black left edge leaves the screen), and a second one brings it back.
     */
    @Test
    public void aDoubleTapZoomsAPageThatFitsAtOneAndAHalf() throws Exception {
        AppStart.launch();
        writeChapter(new File(PATH.getPaintPath("9002", "1")), "9002", 1, 720, 1000);
        CartoonHelper.setDoubleClickZoom(true);
        CartoonUtil.openCartoonPage(9002, 1, 1);
        ActivityCartoon reader = Robolectric.buildActivity(ActivityCartoon.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        idle(30);
        View decor = reader.getWindow().getDecorView();
        tap(Views.withText(openMenu(reader), "设置"));
        frames(decor);
        tap(Views.withText(decor, "左右翻页"));
        tap(decor, decor.getWidth() / 2f, decor.getHeight() / 2f); // closes the settings window
        frames(decor);
        assertEquals(1080, decor.getWidth());
        float x = decor.getWidth() / 2f, y = decor.getHeight() / 2f;
        assertEquals(Color.BLACK, screen(decor).getPixel(10, (int) y));

        doubleTap(decor, x, y);
        frames(decor);
        assertEquals(COLOURS[0], screen(decor).getPixel(10, (int) y));
        idle(5);
        doubleTap(decor, x, y);
        frames(decor);
        assertEquals(Color.BLACK, screen(decor).getPixel(10, (int) y));

        tap(Views.withText(openMenu(reader), "设置")); // the scrolling list back for the other cases
        frames(decor);
        tap(Views.withText(decor, "上下翻页"));
    }

    /** The menu head's download opens the chapter choice, and its back leaves the reader. */
    @Test
    public void theMenuHeadOpensTheChapterChoiceAndLeaves() throws Exception {
        ActivityCartoon reader = openComic().get();
        tap(openMenu(reader).findViewById(R.id.menu_head_item_download));
        Intent choice = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("page://main/SelectionsFragment", choice.getStringExtra("url"));
        assertEquals("9001", choice.getStringExtra("id"));
        tap(openMenu(reader).findViewById(R.id.read_back));
        assertTrue(reader.isFinishing());
    }

    /**
     * The server's comic 猫 (3 chapters, the first 2 free) opened by its store page's download command (on the phone's
     * mobile network the reader asks before it loads pages online: yes), its first page shown.
     */
    private static ActivityController<ActivityCartoon> openServerComic(AppServer server) throws Exception {
        AppStart.launch();
        for (int c = 1; c <= 3; c++) {
            writeChapter(new File(server.books, "猫.comic/" + c + ".zip"), "9001", c);
        }
        String id = server.get("/zybook3/u/p/api.php?keyWord=" + java.net.URLEncoder.encode("猫", "UTF-8"))
                .replaceAll(".*\"bookId\":([0-9]+).*", "$1");
        server.get("/admin/price?bid=" + id + "&price=10&free=2");
        new JavascriptAction().do_command(new JSONObject(server.get("/api/bookshelf_download_book?bid=" + id))
                .getJSONObject("body").getJSONObject("command").toString());
        ActivityController<ActivityCartoon> opened = Robolectric.buildActivity(ActivityCartoon.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        CartoonListView list = (CartoonListView) ((ViewGroup) opened.get().findViewById(android.R.id.content)).getChildAt(0);
        View yes = null;
        for (int i = 0; i < 100 && yes == null; i++) {
            idle(1);
            yes = ShadowDialog.getLatestDialog() == null ? null : Views.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        }
        tap(yes);
        for (int i = 0; i < 100 && ((CartoonPageView) list.getChildAt(0)).getBitmap() == null; i++) {
            idle(1);
        }
        return opened;
    }

    /** The centre of the page tapped: the reader's menu, as it shows once opened. */
    private static WindowCartoonRead openMenu(ActivityCartoon reader) throws InterruptedException {
        View decor = reader.getWindow().getDecorView();
        tap(decor, decor.getWidth() / 2f, decor.getHeight() / 2f);
        frames(decor);
        return (WindowCartoonRead) Views.first(decor, WindowCartoonRead.class);
    }

    /** The reader opened on the device's chapters 1 and 2 of comic 9001. */
    private static ActivityController<ActivityCartoon> openComic() throws Exception {
        AppStart.launch();
        writeChapter(1);
        writeChapter(2);
        CartoonUtil.openCartoonPage(9001, 1, 1);
        ActivityController<ActivityCartoon> opened = Robolectric.buildActivity(ActivityCartoon.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        idle(30);
        return opened;
    }

    /** A finger at (x, y) of the window. */
    private static void tap(View root, float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(8);
    }

    /** A finger tapped twice at (x, y) of the window, quick as a double tap. */
    private static void doubleTap(View root, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private static Bitmap screen(View decor) {
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        return screen;
    }

    /** A finger on the middle of the view, through its window. */
    private static void tap(View v) throws InterruptedException {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        tap(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    /** Half a second of the screen's frames: the host draws none by itself, and the list scrolls as it draws. */
    private static void frames(View decor) {
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(new Canvas(screen));
        }
    }

    private static void draw(android.app.Activity activity, String png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        screen.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
    }

    /**
     * The chapter choice of a server comic: a chapter ticked by finger, then the rest with 全选, download from
     * the server, and the comic shows them with the server stopped.
     */
    @Test
    public void chosenChaptersDownloadAndShowOffline() throws Exception {
        AppServer server = AppServer.start();
        String id;
        try {
            AppStart.launch();
            for (int c = 1; c <= 3; c++) {
                writeChapter(new File(server.books, "狗.comic/" + c + ".zip"), "9001", c);
            }
            id = server.get("/zybook3/u/p/api.php?keyWord=" + java.net.URLEncoder.encode("狗", "UTF-8"))
                    .replaceAll(".*\"bookId\":([0-9]+).*", "$1");
            for (int c = 1; c <= 3; c++) { // their heads name the comic as the server knows it
                writeChapter(new File(server.books, "狗.comic/" + c + ".zip"), id, c);
            }
            // the download item of the comic's menu
            Thread.sleep(1600);
            CartoonUtil.showSelectionsFragment(id, "狗", -1);
            idle(5);
            Activity choice = Robolectric.buildActivity(ActivityContainer.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            View window = choice.getWindow().getDecorView();
            for (int i = 0; i < 100 && Views.withText(window, "已选 0 集") == null; i++) {
                idle(1);
            }
            tap(Views.withText(window, "第1话"));
            assertTrue(Views.withText(window, "已选 1 集") != null);
            tap(Views.withText(window, "下载"));
            for (int i = 0; i < 100 && !new File(PATH.getPaintPath(id, "1")).exists(); i++) {
                idle(1);
            }
            assertTrue(new File(PATH.getPaintPath(id, "1")).exists());
            tap(Views.withText(window, "全选"));
            assertTrue(Views.withText(window, "已选 2 集") != null);
            tap(Views.withText(window, "下载"));
            for (int i = 0; i < 300 && !(new File(PATH.getPaintPath(id, "2")).exists() && new File(PATH.getPaintPath(id, "3")).exists()); i++) {
                idle(1);
            }
            assertTrue(new File(PATH.getPaintPath(id, "2")).exists());
            assertTrue(new File(PATH.getPaintPath(id, "3")).exists());
            // chapter 2, still fetching its head as chapter 3 joined the queue, was asked of the server once
            int asked = 0;
            for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("http")) {
                if (line.msg.contains("--> START HTTP") && line.msg.contains("/api/chap_fee?bid=" + id + "&cp=2&")) {
                    asked++;
                }
            }
            assertEquals(1, asked);
        } finally {
            server.stop();
        }
        CartoonUtil.openCartoonPage(Integer.parseInt(id), 1, 1);
        ActivityCartoon reader = Robolectric.buildActivity(ActivityCartoon.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        CartoonListView list = (CartoonListView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
        CartoonPageAdapter pages = (CartoonPageAdapter) list.getAdapter();
        for (int i = 0; i < 100 && ((CartoonPageView) list.getChildAt(0)).getBitmap() == null; i++) {
            idle(1);
        }
        assertEquals(COLOURS[0], ((CartoonPageView) list.getChildAt(0)).getBitmap().getPixel(50, 70));
        for (int i = 0; i < 30 && pages.getLastChapterId() < 3; i++) {
            swipeUp(list);
        }
        assertTrue(pages.findPagePosition(3, 3) > 0);
    }

    /**
     * A comic the server doesn't hold, whose first chapter fails before the reader has laid out its pages:
     * the reader still ends in the retry state, and a tap on retry once the chapter is had shows its pages.
     */
    @Test
    public void aFirstChapterFailingBeforeLayoutOffersItsRetry() throws Exception {
        AppServer server = AppServer.start();
        try {
            AppStart.launch();
            CartoonUtil.openCartoonPage(9001, 1, 1);
            ActivityController<ActivityCartoon> opened = Robolectric.buildActivity(ActivityCartoon.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create();
            String failed = opened.get().getString(R.string.reminder_update_fail);
            for (int i = 0; i < 100 && !failed.equals(lastToast()); i++) {
                idle(1);
            }
            assertEquals(failed, lastToast());
            ActivityCartoon reader = opened.start().resume().visible().get();
            idle(5);
            CartoonListView list = (CartoonListView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0);
            CartoonPageView chapter = (CartoonPageView) list.getChildAt(0);
            assertEquals(View.GONE, chapter.findViewById(R.id.cartoon_progress).getVisibility());

            writeChapter(1);
            tap(chapter.findViewById(R.id.cartoon_loading_view));
            for (int i = 0; i < 100 && ((CartoonPageView) list.getChildAt(0)).getBitmap() == null; i++) {
                idle(1);
            }
            assertEquals(COLOURS[0], ((CartoonPageView) list.getChildAt(0)).getBitmap().getPixel(50, 70));
        } finally {
            server.stop();
        }
    }

    /** A chapter file as the download leaves it: its header and 3 page images. */
    private static void writeChapter(int chapter) throws Exception {
        writeChapter(new File(PATH.getPaintPath("9001", String.valueOf(chapter))), "9001", chapter);
    }

    private static void writeChapter(File paint, String bookId, int chapter) throws Exception {
        writeChapter(paint, bookId, chapter, 100, 140);
    }

    /** Its pages width by height, each of one colour with a black strip down its left 60 px when wider than 100. */
    private static void writeChapter(File paint, String bookId, int chapter, int width, int height) throws Exception {
        StringBuilder header = new StringBuilder("{\"bookID\":\"" + bookId + "\",\"bookName\":\"漫画\",\"chapID\":" + chapter
                + ",\"chapName\":\"第" + chapter + "话\",\"pageList\":[");
        paint.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(paint));
        for (int i = 1; i <= 3; i++) {
            header.append(i > 1 ? "," : "").append("{\"index\":" + i + ",\"type\":\"p" + i + "\",\"url\":\"" + i
                    + ".png\",\"width\":" + width + ",\"height\":" + height + "}");
            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            image.eraseColor(COLOURS[i - 1]);
            if (width > 100) {
                android.graphics.Paint black = new android.graphics.Paint();
                black.setColor(Color.BLACK);
                new Canvas(image).drawRect(0, 0, 60, height, black);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, png);
            zip.putNextEntry(new ZipEntry(i + ".png"));
            zip.write(png.toByteArray());
        }
        zip.putNextEntry(new ZipEntry("header.json"));
        zip.write(header.append("]}").toString().getBytes("UTF-8"));
        zip.close();
    }

    /** The app's toasts show their text in a view of their own. */
    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        View text = toast == null ? null : ((ViewGroup) toast.getView()).getChildAt(0);
        return text instanceof TextView ? ((TextView) text).getText().toString() : null;
    }

    /** A finger drawn up the list over half its height. */
    private static void swipeUp(View list) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, h = list.getHeight();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h * 0.8f, 0));
        for (int i = 1; i <= 6; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, h * (0.8f - 0.1f * i), 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, x, h * 0.2f, 0));
        idle(5);
    }

    /** A finger drawn to the left across the view, through its window. */
    private static void swipeLeft(View v) throws InterruptedException {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        float y = at[1] + v.getHeight() / 2f, x = at[0] + v.getWidth() * 0.9f;
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 6; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - v.getWidth() * 0.12f * i, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, x - v.getWidth() * 0.72f, y, 0));
        idle(5);
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }
}
