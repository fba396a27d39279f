/*
 * Starts a local test server with a signed-up user and runs MineDataFetcher.fetch. It checks the
 * loaded profile against the account: the nick, a zero balance, and an account page URL that the
 * server really serves with that nick.
 */
package app.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.userinfo.UserProfile;
import com.torbedor.iReader.account.Account;

import testserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MineDataFetcherTest {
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

    /** The mine tab's figures come from the user tab endpoint: the account's nick, balance and the account page. */
    @Test
    public void mineTabDataIsLoaded() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        new MineDataFetcher(new MineDataFetcher.FetchCallback() {
            @Override
            public void onDataLoaded(UserProfile data) {
                // Calls whose data is not yet marked loaded are ignored, so the slot only ever
                // holds the loaded profile.
                if (data.loaded) {
                    result.set(data);
                }
            }

            @Override
            public void onError(Exception e) {
                // An error goes into the same slot, so the cast to UserProfile below fails the
                // test instead of passing unnoticed.
                result.set(e);
            }
        }).fetch();

        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If nothing arrived within the 200 rounds, the slot is still null and the field reads
        // below fail.
        UserProfile profile = (UserProfile) result.get();
        assertEquals(Account.getInstance().getNickName(), profile.profile.nick);
        assertEquals(0, profile.account.balance);
        assertTrue(profile.account.getUrl().contains("ca=User.Assets"));
        // Fetching the assets page with the account's own parameters shows that the returned URL
        // leads to a page showing this user's nick.
        assertTrue(server.get("/zybook3/app/app.php?ca=User.Assets&" + Account.getInstance().getAccountParams())
                .contains(profile.profile.nick));
    }
}
