package app.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.online.ui.booklist.Comment.BookComment;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailParser;
import com.torbedor.iReader.online.ui.booklist.detail.BookListRequester;
import com.torbedor.net.HttpCallback;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class BookListJobsTest {
    private LocalHost host;

    @Before
    public void setUp() throws Exception {
        host = LocalHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static <T> T waitFor(AtomicReference<T> result) throws InterruptedException {
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    /** A book list's comments are asked page by page and come back as comments. */
    @Test
    public void commentsAreListed() throws Exception {
        host.answer("/api/comment_list", "{\"code\":0,\"msg\":\"\",\"body\":{\"count\":1,\"list\":[{\"id\":\"c1\","
                + "\"content\":\"lovely list\",\"user_nick\":\"Ann\",\"agree\":4,\"reply\":2}]}}");
        final AtomicReference<String> response = new AtomicReference<>();
        new BookListRequester().getCommentList("77", 2, new HttpCallback() {
            @Override
            public void onHttpEvent(int event, Object data) {
                if (event == 5 || event == 0) {
                    response.set(event + ":" + data);
                }
            }
        });

        String got = waitFor(response);
        assertTrue(got.startsWith("5:"));
        ArrayList<BookComment> comments = BookListDetailParser.parseCommentList(
                new JSONObject(got.substring(2)).getJSONObject("body").getJSONArray("list"));
        assertEquals("lovely list", comments.get(0).content);
        assertEquals(4, comments.get(0).likeCount);
        String body = URLDecoder.decode(host.hits.get(0).text(), "UTF-8");
        assertTrue(body.contains("booklist_id=77"));
        assertTrue(body.contains("p=2"));
    }
}
