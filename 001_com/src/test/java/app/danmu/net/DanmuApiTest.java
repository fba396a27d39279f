/*
 * Posts a bullet comment on a comic page through DanmuApi against a local AppServer, then lists
 * that page and checks the comment is there. Each reply arrives through one listener and is parsed
 * by the same api object that sent the request.
 */
package app.danmu.net;

import static org.junit.Assert.assertEquals;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class DanmuApiTest {
    /**
     * Started and signed up before the test and stopped after it, so the nickname checked below is
     * that account's.
     */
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

    /** A bullet comment on a comic page is posted with its place, and the page's list then holds it. */
    @Test
    public void bulletCommentIsPublished() throws Exception {
        // Only event 5 replies are queued, in order, so the first poll gets the post's reply and
        // the second the page's list. A poll that times out after ten seconds returns null.
        final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        HttpEventListener replied = new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase client, int event, Object data) {
                if (event == 5) {
                    replies.add((String) data);
                }
            }
        };
        DanmuApi api = new DanmuApi();
        api.publishDanmu("so good", "55", 3, 7, replied);
        Danmu danmu = api.parseDanmu(replies.poll(10, TimeUnit.SECONDS));
        assertEquals("so good", danmu.content);
        assertEquals(Account.getInstance().getNickName(), danmu.userNick);

        // The same page arguments as the post, "55", 3 and 7, read back the page it was posted to.
        api.requestDanmus("55", 3, 7, HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType(), replied, null);
        List<Danmu> page = api.parseDanmus(replies.poll(10, TimeUnit.SECONDS));
        assertEquals(1, page.size());
        // The listed comment has the id the post returned, so it is the same comment, not a copy.
        assertEquals(danmu.bulletId, page.get(0).bulletId);
    }
}
