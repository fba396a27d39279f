package app.danmu.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class DanmuApiTest {
    private LocalHost host;

    @Before
    public void setUp() throws Exception {
        host = LocalHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A bullet comment on a comic page is posted with its place and comes back as the server kept it. */
    @Test
    public void bulletCommentIsPublished() throws Exception {
        host.answer("/api/cartoon_danmu_publish", "{\"code\":0,\"msg\":\"Success\",\"body\":{\"bulletData\":"
                + "{\"bulletId\":\"b9\",\"content\":\"so good\",\"bookId\":\"55\",\"chapterId\":\"3\",\"arc\":2}}}");
        final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        DanmuApi api = new DanmuApi();
        api.publishDanmu("so good", "55", 3, 7, new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase client, int event, Object data) {
                if (event == 5) {
                    replies.add((String) data);
                }
            }
        });

        Danmu danmu = api.parseDanmu(replies.poll(10, TimeUnit.SECONDS));
        assertEquals("b9", danmu.bulletId);
        assertEquals("so good", danmu.content);
        String uri = URLDecoder.decode(host.hits.get(0).uri, "UTF-8");
        assertTrue(uri.contains("bookId=55") && uri.contains("chapterId=3") && uri.contains("bookPage=7"));
        assertEquals("content=so good", URLDecoder.decode(host.hits.get(0).text(), "UTF-8"));
    }
}
