package app.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.Views;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListCreater;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.window.WindowBookListEdit;
import com.vellelor.iReader.start.AppStart;
import com.vellelor.xincao.kuaidiankanshu.R;

import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannel;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannelSearch;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.online.ui.booklist.BookListItemBean;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityComment;
import com.torbedor.iReader.online.ui.booklist.Comment.BookComment;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.online.ui.booklist.detail.BeanDetail;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailParser;
import com.torbedor.iReader.online.ui.booklist.detail.BookListRequester;
import com.torbedor.net.HttpCallback;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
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

import testserver.AppServer;

/**
 * A book list made and commented on against the replacement server, through the app's requests
 * and parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class BookListCommentTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        server.signUp();
        // An edit in an earlier case leaves the process-wide mark that makes the next my-lists
        // screen load its lists a second time.
        ActivityDetailEdit.dataChanged = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static HttpCallback into(final AtomicReference<String> reply) {
        return new HttpCallback() {
            @Override
            public void onHttpEvent(int event, Object data) {
                if (event == 5 || event == 0) {
                    reply.set(event == 5 ? (String) data : "");
                }
            }
        };
    }

    private static JSONObject body(AtomicReference<String> reply) throws Exception {
        AppServer.waitFor(() -> reply.get() != null);
        return new JSONObject(reply.get()).getJSONObject("body");
    }

    /** Makes a list of books 101 and 102 and gives its id. */
    private static String create() throws Exception {
        final AtomicReference<Integer> created = new AtomicReference<>();
        SearchHistoryManager.getInstance().createBookList(BookListApi.TYPE_BOOK, "Rainy days", "slow books",
                new String[]{"101", "102"}, new SearchHistoryManager.BookListCreateListener() {
                    @Override
                    public void onCreateError(int code, String message) {
                        created.set(-code);
                    }

                    @Override
                    public void onCreateSuccess(SimpleResult<Integer> result) {
                        created.set(result.data);
                    }
                });
        AppServer.waitFor(() -> created.get() != null);
        return String.valueOf(created.get());
    }

    /** The new list gets an id, a comment on it is listed, and the list's detail counts it. */
    @Test
    public void bookListIsCreatedAndCommentedOn() throws Exception {
        String id = create();

        AtomicReference<String> submitted = new AtomicReference<>();
        new BookListRequester().submitReply(id, "A lovely list", "", "", into(submitted));
        String commentId = body(submitted).optString("id", null);
        assertNotNull(commentId);
        AtomicReference<String> replied = new AtomicReference<>();
        new BookListRequester().submitReply(id, "Agreed", "", commentId, into(replied));
        body(replied);
        AtomicReference<String> thread = new AtomicReference<>();
        new BookListRequester().getCommentDetail(commentId, 1, into(thread));
        assertEquals("Agreed", body(thread).getJSONArray("reply_list").getJSONObject(0).getString("content"));

        AtomicReference<String> listed = new AtomicReference<>();
        new BookListRequester().getCommentList(id, 1, into(listed));
        ArrayList<BookComment> comments = BookListDetailParser.parseCommentList(body(listed).getJSONArray("list"));
        assertEquals(1, comments.size());
        assertEquals("A lovely list", comments.get(0).content);

        AtomicReference<String> detail = new AtomicReference<>();
        new BookListRequester().getBookListDetail(id, "false", into(detail));
        JSONObject json = body(detail);
        BeanDetail list = BookListDetailParser.parseBookListDetail(json);
        assertEquals("Rainy days", list.mBeanUpdate.mName);
        assertEquals(1, list.mCommentNum);
        assertEquals(2, BookListDetailParser.parseBookList(json.getJSONArray("books")).size());
    }

    /**
     * From the start: a new list, made by finger on the create page opened from 我的书单 (its ×
     * clears the name, only the create form shows), gets two books of the reader's cloud shelf on
     * its add-book screen, its page then shows them with its comment, and its owner opens its edit
     * page from there. By finger there 添加书籍 opens the add-book page, the owner removes a book,
     * is refused an empty name, and renames and describes the list, which keeps its other book on
     * its page, among the owner's lists and in the channel.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void booksAddedOnTheAddBookScreenShowOnTheListsPage() throws Exception {
        NewProcess.start();
        AppStart.launch();
        server.signUp();
        for (String name : new String[]{"Rain", "Snow"}) {
            Files.write(new File(server.books, name + ".txt").toPath(), "Chapter 1\nWeather.\n".getBytes(StandardCharsets.UTF_8));
            String found = server.get("/zybook3/u/p/api.php?Act=searchMultiple&type=book&keyWord=" + name + "&pageSize=10&currentPage=1");
            int id = new JSONObject(found).getJSONObject("body").getJSONObject("book").getJSONArray("datas")
                    .getJSONObject(0).getJSONObject("data_info").getInt("bookId");
            server.get(URL.appendURLParam("/api/book_file?bid=" + id));
        }
        ActivityMyBookList lists = Robolectric.buildActivity(ActivityMyBookList.class).setup().get();
        tap(Views.withText(lists.getWindow().getDecorView(), "创建"));
        ActivityBookListCreater creater = Robolectric.buildActivity(ActivityBookListCreater.class,
                started(lists, ActivityBookListCreater.class)).setup().get();
        EditText name = (EditText) creater.findViewById(R.id.book_list__create_manipulative__input_view);
        name.setText("Dull");
        tap(creater.findViewById(R.id.book_list__create_manipulative__clear_view));
        assertEquals("", name.getText().toString());
        assertFalse(creater.findViewById(R.id.book_list__request_book_list_view__submit).isShown());
        name.setText("Rainy days");
        tap(creater.findViewById(R.id.book_list__create_manipulative__submit_view));
        ActivityBookListAddBook adding = Robolectric.buildActivity(ActivityBookListAddBook.class,
                started(creater, ActivityBookListAddBook.class)).setup().get();
        final ListView list = (ListView) adding.findViewById(R.id.book_list__add_book_view__cloud_book_list);
        AppServer.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 2);
        for (int i = 0; i < 2; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        String id = adding.getIntent().getIntExtra(ActivityBookListAddBook.EXTRA_BOOK_LIST_ID, 0) + "";
        new BookListRequester().submitReply(id, "A lovely list", "", "", into(new AtomicReference<>()));
        adding.onToolMenuItemClick(((ZYToolbar) Views.first(adding.getWindow().getDecorView(), ZYToolbar.class)).getMenu().getItem(0));

        ActivityController<ActivityOnline> opened = Robolectric.buildActivity(ActivityOnline.class, started(adding, ActivityOnline.class)).setup();
        ActivityOnline page = opened.get();
        ListView rows = (ListView) Views.first(page.getWindow().getDecorView(), ListView.class);
        AppServer.waitFor(() -> lists(rows, "Snow") && lists(rows, "A lovely list"));
        assertTrue(lists(rows, "Rain"));
        assertTrue(lists(rows, "Snow"));
        assertTrue(lists(rows, "A lovely list"));

        row(rows, APP.getString(R.string.booklist_detail_edit)).performClick();
        ActivityDetailEdit edit = Robolectric.buildActivity(ActivityDetailEdit.class, started(page, ActivityDetailEdit.class)).setup().get();
        TextView shown = (TextView) edit.findViewById(R.id.booklist_name_tv);
        assertTrue(AppServer.waitFor(() -> "Rainy days".equals(shown.getText().toString())));
        tap(edit.findViewById(R.id.add_book));
        assertEquals(ActivityBookListAddBook.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        opened.pause();
        idle();
        ListView books = (ListView) Views.first(edit.getWindow().getDecorView(), ListView.class);
        tap(((View) Views.withText(books, "Snow").getParent()).findViewById(R.id.book_like_number));
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        assertTrue(AppServer.waitFor(() -> toasted(APP.getString(R.string.delete_bookNote_SUCC))));
        tap(shown);
        WindowBookListEdit window = (WindowBookListEdit) Views.first(edit.getWindow().getDecorView(), WindowBookListEdit.class);
        assertEquals(1, ((ZYToolbar) Views.first(edit.getWindow().getDecorView(), ZYToolbar.class)).getMenu().size());
        EditText newName = (EditText) window.findViewById(R.id.booklist_name_etv);
        newName.setText("");
        tap(window.findViewById(R.id.booklist_name_complete));
        assertTrue(toasted(APP.getString(R.string.booklist_detail_name_is_empty)));
        newName.setText("Sunny days");
        ((EditText) window.findViewById(R.id.booklist_intruduce_etv)).setText("Warm books");
        tap(window.findViewById(R.id.booklist_name_complete));
        assertTrue(AppServer.waitFor(() -> toasted(APP.getString(R.string.booklist_detail_update_sucess))));
        edit.finish();
        opened.resume();
        assertTrue(AppServer.waitFor(() -> lists(rows, "Sunny days") && lists(rows, "Warm books") && !lists(rows, "Snow")));
        assertTrue(lists(rows, "Rain"));
        View mine = Robolectric.buildActivity(ActivityMyBookList.class).setup().get().getWindow().getDecorView();
        assertTrue(AppServer.waitFor(() -> shows(mine, "Sunny days") && shows(mine, "1本")));
        ActivityBookListChannel channel = Robolectric.buildActivity(ActivityBookListChannel.class).setup().get();
        Field items = ActivityBookListChannel.class.getDeclaredField("items");
        items.setAccessible(true);
        AppServer.waitFor(() -> !((ArrayList<?>) items.get(channel)).isEmpty());
        BookListItemBean listed = (BookListItemBean) ((ArrayList<?>) items.get(channel)).get(0);
        assertEquals("Sunny days", listed.name);
        assertEquals(1, listed.count);
    }

    /**
     * By finger on the edit page of one's private list: the choices of its switches' menus are
     * taken, 所有人可见 makes it public and 公开 lets others add books to it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void switchMenuChoicesAreTaken() throws Exception {
        ActivityDetailEdit edit = editPrivateList("13800000542");
        choose(edit.findViewById(R.id.booklist_switch_iv), APP.getString(R.string.booklist_detail_for_all));
        assertTrue(AppServer.waitFor(() -> toasted(APP.getString(R.string.booklist_detail_name_all_see))));
        choose(addingSwitch(edit), APP.getString(R.string.booklist_detail_open));
        assertTrue(AppServer.waitFor(() -> toasted(APP.getString(R.string.booklist_detail_name_can_add))));
        BeanDetail list = serverList(shownList(edit).mBeanUpdate.mId);
        assertEquals("public", list.mBeanUpdate.mIsPublic);
        assertEquals("yes", list.mBeanUpdate.mCanAdd);
    }

    /**
     * By finger on the edit page of one's private list: 所有人可见 is refused by the server (the app
     * is signed in to another account by then) and the page keeps the list private, so once its
     * owner is signed in again the same choice is sent again and makes the list public.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void refusedVisibilityIsSentAgain() throws Exception {
        ActivityDetailEdit edit = editPrivateList("13800000541");
        server.signUp();
        choose(edit.findViewById(R.id.booklist_switch_iv), APP.getString(R.string.booklist_detail_for_all));
        assertTrue(AppServer.waitFor(() -> "private".equals(shownList(edit).mBeanUpdate.mIsPublic)));
        server.signIn("13800000541");
        choose(edit.findViewById(R.id.booklist_switch_iv), APP.getString(R.string.booklist_detail_for_all));
        assertTrue(AppServer.waitFor(() -> toasted(APP.getString(R.string.booklist_detail_name_all_see))));
        assertEquals("public", serverList(shownList(edit).mBeanUpdate.mId).mBeanUpdate.mIsPublic);
    }

    /**
     * By finger on the edit page of one's list taking no additions: 公开 in the adding switch's menu
     * is refused by the server (the app is signed in to another account by then) and the page
     * keeps the list closed, so once its owner is signed in again the same choice is sent again
     * and lets others add books to it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void refusedAddingIsSentAgain() throws Exception {
        ActivityDetailEdit edit = editPrivateList("13800000543");
        server.signUp();
        choose(addingSwitch(edit), APP.getString(R.string.booklist_detail_open));
        assertTrue(AppServer.waitFor(() -> "".equals(shownList(edit).mBeanUpdate.mCanAdd)));
        server.signIn("13800000543");
        choose(addingSwitch(edit), APP.getString(R.string.booklist_detail_open));
        assertTrue(AppServer.waitFor(() -> toasted(APP.getString(R.string.booklist_detail_name_can_add))));
        assertEquals("yes", serverList(shownList(edit).mBeanUpdate.mId).mBeanUpdate.mCanAdd);
    }

    /** Signs the owner in by phone, makes a private list taking no additions, and opens its edit page once it shows. */
    private ActivityDetailEdit editPrivateList(String phone) throws Exception {
        server.signIn(phone);
        BeanDetail list = serverList(create());
        list.mBeanUpdate.mIsPublic = "private";
        list.mBeanUpdate.mCanAdd = "";
        AtomicReference<String> closed = new AtomicReference<>();
        new BookListRequester().updateBookListInfo(list, into(closed));
        body(closed);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDetailEdit.class);
        intent.putExtra("bookListId", list.mBeanUpdate.mId);
        intent.putExtra("bookListName", list.mBeanUpdate.mName);
        ActivityDetailEdit edit = Robolectric.buildActivity(ActivityDetailEdit.class, intent).setup().get();
        TextView name = (TextView) edit.findViewById(R.id.booklist_name_tv);
        assertTrue(AppServer.waitFor(() -> "Rainy days".equals(name.getText().toString())));
        return edit;
    }

    /** The list as the server has it. */
    private static BeanDetail serverList(String id) throws Exception {
        AtomicReference<String> detail = new AtomicReference<>();
        new BookListRequester().getBookListDetail(id, "true", into(detail));
        return BookListDetailParser.parseBookListDetail(body(detail));
    }

    /** The list as the edit page holds it. */
    private static BeanDetail shownList(ActivityDetailEdit edit) throws Exception {
        Field bean = edit.getClass().getSuperclass().getDeclaredField("bean");
        bean.setAccessible(true);
        return (BeanDetail) bean.get(edit);
    }

    /** Taps the switch and, in the menu it drops down, the choice. */
    private static void choose(View control, String choice) throws Exception {
        tap(control);
        tap(Views.withText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), choice));
    }

    /** The adding switch at the foot of the edit page, once a finger has scrolled the page to it. */
    private static View addingSwitch(ActivityDetailEdit edit) throws Exception {
        View list = Views.first(edit.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < 10 && !shown(edit.findViewById(R.id.common_right_content_tv)); i++) {
            swipeUp(list);
        }
        return edit.findViewById(R.id.common_right_content_tv);
    }

    private static boolean shown(View v) {
        return v != null && v.isShown();
    }

    /** A finger drawn up the view, through its window. */
    private static void swipeUp(View v) throws Exception {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() * 0.8f, step = v.getHeight() * 0.1f;
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 6; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - step * i, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, x, y - step * 6, 0));
        idle();
    }

    /** A finger on the middle of the view, through its window. */
    private static void tap(View v) throws Exception {
        Views.tap(v);
        idle();
    }

    /** A finger held on the middle of the view for a second, through its window. */
    private static void press(View v) throws Exception {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Runs the screen's next second: its layout, animations and posted work. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Whether a toast showed the text (the app's toasts show it in a view of their own). */
    private static boolean toasted(String text) {
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (shows(toast.getView(), text)) {
                return true;
            }
        }
        return false;
    }

    /** From the start: a reader opens a list from the channel, sends a comment on its comment page, and the list's page lists it. */
    @Test
    public void readerCommentsOnAListFromItsPage() throws Exception {
        NewProcess.start();
        AppStart.launch();
        server.signUp();
        create();
        server.signUp();
        ActivityBookListChannel channel = Robolectric.buildActivity(ActivityBookListChannel.class).setup().get();
        ListView lists = (ListView) channel.findViewById(R.id.booklist_channel_listview);
        AppServer.waitFor(() -> lists.getAdapter() != null && lists.getAdapter().getCount() > lists.getHeaderViewsCount() + lists.getFooterViewsCount());
        lists.getAdapter().getView(lists.getHeaderViewsCount(), null, lists).findViewById(R.id.booklist_bottom_ll).performClick();
        ActivityController<ActivityOnline> page = Robolectric.buildActivity(ActivityOnline.class, started(channel, ActivityOnline.class)).setup();
        ListView rows = (ListView) Views.first(page.get().getWindow().getDecorView(), ListView.class);
        AppServer.waitFor(() -> row(rows, APP.getString(R.string.booklist_detail_comment)) != null);
        row(rows, APP.getString(R.string.booklist_detail_comment)).performClick();
        page.pause();

        ActivityComment comments = Robolectric.buildActivity(ActivityComment.class, started(page.get(), ActivityComment.class)).setup().get();
        EditText text = (EditText) comments.findViewById(R.id.booklist_comment_et);
        text.setText("Cosy list");
        comments.findViewById(R.id.submit_bt).performClick();
        AppServer.waitFor(() -> text.getText().length() == 0);
        comments.finish();
        page.resume();
        assertTrue(AppServer.waitFor(() -> lists(rows, "Cosy list")));
    }

    /** From the start: on a list's comment page, after a comment is sent an empty one is refused, and the list keeps one comment. */
    @Test
    public void emptyCommentAfterASentOneIsRefused() throws Exception {
        NewProcess.start();
        AppStart.launch();
        server.signUp();
        String id = create();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityComment.class);
        intent.putExtra("bookListId", id);
        intent.putExtra("bookListName", "Rainy days");
        ActivityComment comments = Robolectric.buildActivity(ActivityComment.class, intent).setup().get();
        EditText text = (EditText) comments.findViewById(R.id.booklist_comment_et);
        text.setText("Cosy list");
        comments.findViewById(R.id.submit_bt).performClick();
        assertTrue(AppServer.waitFor(() -> text.getText().length() == 0));
        comments.findViewById(R.id.submit_bt).performClick();
        idle();
        assertTrue(toasted(APP.getString(R.string.booklist_detail_comment_can_not_empty)));
        AtomicReference<String> listed = new AtomicReference<>();
        new BookListRequester().getCommentList(id, 1, into(listed));
        assertEquals(1, body(listed).getJSONArray("list").length());
    }

    /** The view of a row of the list (its header and footer too) that shows exactly the text, or null. */
    private static View row(ListView list, String text) {
        View found = null;
        for (int i = 0; found == null && i < list.getAdapter().getCount(); i++) {
            found = Views.withText(list.getAdapter().getView(i, null, list), text);
        }
        return found;
    }

    /** Whether a row of the list (its header and footer too) shows a text containing the part. */
    private static boolean lists(ListView list, String part) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), part)) {
                return true;
            }
        }
        return false;
    }

    /** The next activity of the class that the screen started, once it is started. */
    private static Intent started(Activity screen, Class<?> cls) throws Exception {
        AtomicReference<Intent> next = new AtomicReference<>();
        AppServer.waitFor(() -> {
            for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    next.set(i);
                }
            }
            return next.get() != null;
        });
        return next.get();
    }

    /** Whether a text shown under v contains the part. */
    private static boolean shows(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), part)) {
                return true;
            }
        }
        return false;
    }

    /** Books are added to a list, it is renamed, liked and collected, and shows so among the collected lists. */
    @Test
    public void bookListIsFilledRenamedLikedAndCollected() throws Exception {
        String id = create();
        final AtomicReference<String> added = new AtomicReference<>();
        SearchHistoryManager.getInstance().addBooksToBookList(Integer.parseInt(id), new String[]{"103"},
                new SearchHistoryManager.BookAddListener() {
                    @Override
                    public void onAddBookError(int code, String message) {
                        added.set("error " + code);
                    }

                    @Override
                    public void onAddBookSuccess() {
                        added.set("added");
                    }
                });
        AppServer.waitFor(() -> added.get() != null);
        assertEquals("added", added.get());

        AtomicReference<String> detail = new AtomicReference<>();
        new BookListRequester().getBookListDetail(id, "false", into(detail));
        BeanDetail list = BookListDetailParser.parseBookListDetail(body(detail));
        list.mBeanUpdate.mName = "Sunny days";
        AtomicReference<String> renamed = new AtomicReference<>();
        new BookListRequester().updateBookListInfo(list, into(renamed));
        body(renamed);
        AtomicReference<String> liked = new AtomicReference<>();
        new BookListRequester().likeBookList(id, into(liked));
        body(liked);
        AtomicReference<String> collected = new AtomicReference<>();
        new BookListRequester().addBookListToCollect(id, into(collected));
        body(collected);

        final AtomicReference<PagedResult<BookListItemBean[]>> mine = new AtomicReference<>();
        SearchHistoryManager.getInstance().fetchMyBookLists(1, 1, 10, "", new SearchHistoryManager.OnMyBookListListener() {
            @Override
            public void onFetchMyBookListError(int code, String message) {
                mine.set(new PagedResult<BookListItemBean[]>());
            }

            @Override
            public void onFetchMyBookListSuccess(PagedResult<BookListItemBean[]> result) {
                mine.set(result);
            }
        });
        AppServer.waitFor(() -> mine.get() != null);
        BookListItemBean shown = mine.get().data[0];
        assertEquals(id, shown.id);
        assertEquals("Sunny days", shown.name);
        assertEquals(3, shown.count);
        assertEquals(1, shown.like);
        assertEquals(1, shown.favNum);
    }

    /**
     * A public list shows in the channel, its tag groups load, and a search by its name finds it; the
     * channel's search entry shows its hint and opens the search by finger, and its no-network bar
     * shows only without a network.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void bookListIsBrowsedAndSearched() throws Exception {
        String id = create();
        ActivityBookListChannel channel = Robolectric.buildActivity(ActivityBookListChannel.class).setup().get();
        View noNet = channel.findViewById(R.id.booklist_search_no_net);
        TextView search = (TextView) channel.findViewById(R.id.booklist_channel_search_ll);
        assertEquals(APP.getString(R.string.book_list_channel_search_title), search.getHint().toString());
        tap(search);
        started(channel, ActivityBookListChannelSearch.class);
        assertFalse(noNet.isShown());
        channel.loadSearchTags();
        Field items = ActivityBookListChannel.class.getDeclaredField("items");
        Field tags = ActivityBookListChannel.class.getDeclaredField("tagGroups");
        items.setAccessible(true);
        tags.setAccessible(true);
        AppServer.waitFor(() -> !((ArrayList<?>) items.get(channel)).isEmpty() && !((Map<?, ?>) tags.get(channel)).isEmpty());
        assertEquals(id, ((BookListItemBean) ((ArrayList<?>) items.get(channel)).get(0)).id);
        assertTrue(((Map<?, ?>) tags.get(channel)).containsKey("Tags"));
        assertFalse(noNet.isShown());

        final AtomicReference<PagedResult<BookListItemBean[]>> found = new AtomicReference<>();
        SearchHistoryManager.getInstance().searchBookLists("rainy", 0, 1, 10, new SearchHistoryManager.BookListSearchListener() {
            @Override
            public void onError(String key, int curPageIndex) {
                found.set(new PagedResult<BookListItemBean[]>());
            }

            @Override
            public void onSuccess(String key, int curPageIndex, PagedResult<BookListItemBean[]> result) {
                found.set(result);
            }
        });
        AppServer.waitFor(() -> found.get() != null);
        assertEquals(id, found.get().data[0].id);
        shadowOf((ConnectivityManager) channel.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        channel.loadSearchTags();
        assertTrue(noNet.isShown());
    }

    /**
     * By finger on the my-lists screen: one's list shows, a tap opens it, and a long press offers
     * its delete, which is reported done; the list is gone and the screen shows its empty-state
     * text only once no list is left.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void bookListIsDeleted() throws Exception {
        String id = create();
        ActivityMyBookList screen = Robolectric.buildActivity(ActivityMyBookList.class).setup().get();
        assertTrue(AppServer.waitFor(() -> shows(screen.getWindow().getDecorView(), "Rainy days")));
        assertFalse(Views.withText(screen.getWindow().getDecorView(), "还没有创建书单").isShown());
        View row = Views.withText(screen.getWindow().getDecorView(), "Rainy days");
        tap(row);
        Intent opened = started(screen, ActivityOnline.class);
        assertEquals(id, opened.getStringExtra("bookListId"));
        ActivityOnline page = Robolectric.buildActivity(ActivityOnline.class, opened).setup().get();
        ListView rows = (ListView) Views.first(page.getWindow().getDecorView(), ListView.class);
        AppServer.waitFor(() -> row(rows, APP.getString(R.string.booklist_detail_edit)) != null);
        press(row);
        tap(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        assertTrue(AppServer.waitFor(() -> toasted(APP.getString(R.string.booklist_delete_success))));

        AtomicReference<String> detail = new AtomicReference<>();
        new BookListRequester().getBookListDetail(id, "false", into(detail));
        AppServer.waitFor(() -> detail.get() != null);
        assertNotEquals(0, new JSONObject(detail.get()).getInt("code"));
        View none = Views.withText(screen.getWindow().getDecorView(), "还没有创建书单");
        assertTrue(AppServer.waitFor(none::isShown));

        // The list's page, opened before, edits the list the server no longer has: its error reply
        // leaves the edit page's error view shown, for the whole wait, rather than an empty list.
        row(rows, APP.getString(R.string.booklist_detail_edit)).performClick();
        ActivityDetailEdit edit = Robolectric.buildActivity(ActivityDetailEdit.class, started(page, ActivityDetailEdit.class)).setup().get();
        View error = edit.findViewById(R.id.booklist_channel_no_net);
        assertTrue(AppServer.waitFor(error::isShown));
        assertFalse(AppServer.waitFor(() -> !error.isShown()));
    }
}
