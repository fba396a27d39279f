package app.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torbedor.iReader.online.ui.booklist.Comment.BookComment;
import com.torbedor.iReader.online.ui.booklist.detail.BeanDetail;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailParser;
import com.torbedor.iReader.online.ui.booklist.detail.BookListRequester;
import com.torbedor.net.HttpCallback;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    /** The new list gets an id, a comment on it is listed, and the list's detail counts it. */
    @Test
    public void bookListIsCreatedAndCommentedOn() throws Exception {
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
        String id = String.valueOf(created.get());

        AtomicReference<String> submitted = new AtomicReference<>();
        new BookListRequester().submitReply(id, "A lovely list", "", "", into(submitted));
        assertNotNull(body(submitted).optString("id", null));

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
}
