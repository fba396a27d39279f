/*
 * Sends audio-chapter requests through the DrasaLiaHelper singleton against a LocalHost whose
 * canned answers stand in for the fee endpoint and the order page. request() sets up both answers
 * and enqueues one request for chapter 5 of album 901, recording which callback fires. The tests
 * then poll the main looper, either for the pending purchase bundle the helper sets or for the
 * callback's result. Because the helper is shared across tests, tearDown cancels any pending
 * purchase and clears the bundle before stopping the host.
 */
package app.drasalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.callback.ActionCallback;
import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class DrasaLiaHelperTest {
    /**
     * Started fresh for each test, so its answers and its hits list start empty.
     */
    private LocalHost host;

    @Before
    public void setUp() throws Exception {
        host = LocalHost.start();
    }

    @After
    public void tearDown() {
        // The reader backs out of a purchase left waiting, so the next request is not held behind it.
        Bundle pending = DrasaLiaHelper.getInstance().pendingBundle;
        if (pending != null) {
            // The cancel is posted work, so the main looper is idled for it to run before the
            // bundle is cleared.
            DrasaLiaHelper.getInstance().onFeeCancelled(pending.getString("key"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        DrasaLiaHelper.getInstance().clearPendingBundle();
        host.stop();
    }

    /** Asks for chapter 5 of album 901 with the action; the callback's answer goes into result. */
    private AtomicReference<String> request(int action) {
        // The fee reply points its order url back at this host, so fetching the order page is
        // served by the second answer. Each answer() call returns the host, which lets the two be
        // chained.
        host.answer("/api/voice_batch_fee", "{\"code\":0,\"msg\":\"\",\"body\":{\"status\":3,\"orderInfo\":{\"url\":\""
                + host.base() + "/order/audio?id=901\"}}}")
                .answer("/order/audio", 200, "text/html", "<html>buy 901</html>".getBytes(StandardCharsets.UTF_8));
        final AtomicReference<String> result = new AtomicReference<>();
        ArrayList<Integer> chapters = new ArrayList<>();
        chapters.add(5);
        // The callback stays silent until the helper reaches a decision, so a null result means
        // none was made.
        DrasaLiaHelper.getInstance().enqueueRequest(26, 901, chapters, "test", action, false, 0,
                new ActionCallback<AssetInfo>() {
                    @Override
                    public void onActionSuccess(AssetInfo data) {
                        result.set("success");
                    }

                    @Override
                    public void onActionFailed(AssetInfo data) {
                        result.set("failed");
                    }

                    @Override
                    public void onActionCancel(AssetInfo data) {
                        result.set("cancel");
                    }
                });
        return result;
    }

    /** An unbought audio chapter is not handed out: its order page is fetched and the purchase step waits. */
    @Test
    public void unboughtChapterGoesToThePurchaseStep() throws Exception {
        AtomicReference<String> result = request(DrasaLiaRequest.ACTION_DOWNLOAD);

        Bundle pending = null;
        // Polls up to 200 times at 25 ms, about five seconds, idling the main looper each time so
        // the helper's posted work runs.
        for (int i = 0; i < 200 && pending == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            pending = DrasaLiaHelper.getInstance().pendingBundle;
        }
        assertNotNull(pending);
        assertEquals("jumpOrder", pending.getString("function"));
        // The pending bundle carries the order page's html as feeInfo and asks for jumpOrder.
        assertEquals("<html>buy 901</html>", pending.getString("feeInfo"));
        assertNull(result.get());
    }

    /** A trial play of an unbought chapter fails at once: no order page, nothing handed out. */
    @Test
    public void trialOfAnUnboughtChapterFails() throws Exception {
        AtomicReference<String> result = request(DrasaLiaRequest.ACTION_PLAY_TRIAL);

        // Same polling as above, but it ends as soon as a callback has set the result.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("failed", result.get());
        assertNull(DrasaLiaHelper.getInstance().pendingBundle);
        // Only the fee request reached the host; the order page was never fetched.
        assertEquals(1, host.hits.size());
    }
}
