/*
 * Checks gift loading against a local test server. Before each test the server is started and a
 * user signed up, and it is stopped after. The test places a PNG picture and a gift for the
 * current user on the server, then expects GiftLoader.loadGift to call back with that gift. It
 * polls because the callback arrives through the main looper rather than on the test thread.
 */
package app.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import testserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class GiftLoaderTest {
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

    /** A gift left on the server is fetched with its picture and offered again even if the user had closed one. */
    @Test
    public void pushedGiftIsLoaded() throws Exception {
        // The close flag for this user is set first so the last assertion can show that loading
        // the gift cleared it.
        SPHelper.getInstance().setBoolean(UserGift.closeKeyPrefix + Account.getInstance().getUserName(), true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 bitmap compressed to PNG gives a small, valid picture for the loader to download.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        new File(server.books, "files").mkdirs();
        Files.write(new File(server.books, "files/gift.png").toPath(), png.toByteArray());
        // Registers the gift through the server's admin path, naming the picture written just
        // above, the page the gift opens and the user it is for.
        server.get("/admin/gift?img=gift.png&url=page://gift&user=" + Account.getInstance().getUserName());
        final AtomicReference<UserGift> result = new AtomicReference<>();
        GiftLoader.loadGift(new GiftLoadListener() {
            @Override
            public void onGiftImageLoaded(UserGift gift, Bitmap bitmap) {
                result.set(gift);
            }
        });

        // Up to 200 rounds of 25 ms, about 5 seconds. Idling the main looper each round runs the
        // callbacks posted to it, and the loop ends early once the gift arrives.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result.get());
        assertEquals("page://gift", result.get().goUrl);
        // The default true means a missing key would also fail; only a stored false passes.
        assertFalse(SPHelper.getInstance().getBoolean(UserGift.closeKeyPrefix + Account.getInstance().getUserName(), true));
    }
}
