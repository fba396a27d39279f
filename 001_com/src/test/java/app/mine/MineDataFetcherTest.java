package app.mine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.userinfo.UserProfile;
import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class MineDataFetcherTest {
    private LocalHost host;

    @Before
    public void setUp() throws Exception {
        host = LocalHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The mine tab's figures come from the user tab endpoint: reading, balance, VIP and voucher links. */
    @Test
    public void mineTabDataIsLoaded() throws Exception {
        host.answer("/zyapi/bookstore/user/mytab", "{\"code\":0,\"msg\":\"\",\"body\":{"
                + "\"userInfo\":{\"nick\":\"Ann\",\"readBook\":12,\"readTime\":7200},"
                + "\"account\":{\"balance\":30,\"voucher\":2},"
                + "\"vip\":{\"expireTime\":\"2027-01-01\",\"url\":\"\"},"
                + "\"voucher\":{\"desc\":\"2 left\",\"url\":\"http://v.example/v\"}}}");
        final AtomicReference<Object> result = new AtomicReference<>();
        new MineDataFetcher(new MineDataFetcher.FetchCallback() {
            @Override
            public void onDataLoaded(UserProfile data) {
                if (data.loaded) {
                    result.set(data);
                }
            }

            @Override
            public void onError(Exception e) {
                result.set(e);
            }
        }).fetch();

        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        UserProfile profile = (UserProfile) result.get();
        assertEquals("Ann", profile.profile.nick);
        assertEquals(12, profile.profile.readBookCount);
        assertEquals(30, profile.account.balance);
        assertEquals(2, profile.account.voucher);
        assertEquals("2027-01-01", profile.vip.expireTime);
        assertEquals(MineUrls.URL_VIP, profile.vip.getUrl());
        assertEquals("http://v.example/v", profile.voucher.getUrl());
    }
}
