/*
 * Runs DrmTokenTask through ReadOrderTaskManager against a LocalHost that answers the token
 * endpoint with canned JSON. fetch queues one task and records its observer's reports in updates,
 * which the whole test shares. A finished task is recorded as TRUE and any other report as its
 * data. The test first gets a token and reads it back through getDrmToken. It then restarts the
 * host with a refusal and checks that a DrmResultInfo carrying the server's code and message is
 * reported.
 */
package app.syvetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import task.TaskObservable;
import task.TaskObserver;
import testserver.LocalHost;

/**
 * An online chapter that the engine cannot open without its DRM token: the reader asks the server
 * for the chapter's token, keeps it for the engine's token loader, and reports the server's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmTokenTaskTest {
    private LocalHost host;
    /**
     * Filled by the observer and read by the test after fetch returns; it is cleared between
     * fetches so that index 0 is always the latest task's report.
     */
    private final List<Object> updates = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = LocalHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void fetch(int bookId, int chapterId) throws InterruptedException {
        ReadOrderTaskManager.getInstance().addTask(new DrmTokenTask(bookId, chapterId, false), new TaskObserver() {
            @Override
            public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
                updates.add(taskFinish ? Boolean.TRUE : data);
            }
        });
        // Waits up to 200 rounds of 25 ms for the first report, idling the main looper each round
        // so observer calls posted there run.
        for (int i = 0; i < 200 && updates.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void chapterTokenIsKeptAndRefusalReported() throws Exception {
        host.answer("/api/drm_chap_token_download", "{\"code\":0,\"body\":{\"5\":{\"token\":\"AQIDBA==\",\"type\":2}}}");
        fetch(9001, 5);
        assertEquals(Boolean.TRUE, updates.get(0));
        // The request the host received must name the chapter that was asked for.
        assertTrue(host.hits.get(0).text().contains("chapterId=5"));
        // The kept token is read back as raw bytes for the same book and chapter.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, DrmTokenTask.getDrmToken(9001, 5, null));

        host.stop();
        // The old host is stopped first and a fresh one answers the same path with a refusal that
        // carries a code, a status and a message.
        host = LocalHost.start().answer("/api/drm_chap_token_download", "{\"code\":403,\"status\":2,\"msg\":\"unpaid\"}");
        updates.clear();
        fetch(9001, 6);
        DrmResultInfo refused = (DrmResultInfo) updates.get(0);
        assertEquals(403, refused.code);
        assertEquals("unpaid", refused.msg);
    }
}
