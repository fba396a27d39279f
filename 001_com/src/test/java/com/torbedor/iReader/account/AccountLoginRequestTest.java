/*
 * Tests AccountLoginRequest sign-ins against a LocalHost stub, and how Account notifies its change
 * listeners. Each test answers one login path, calls login with a LoginType, and reads "ok:code"
 * from the callback built by into, which waitFor polls while draining the main looper. After
 * success the tests check Account's user name and the URL-decoded request body. The listener test
 * uses the helpers leaver and teller to check that removing a callback during notification still
 * lets the later callbacks run.
 */
package com.torbedor.iReader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginRequestTest {
    private LocalHost host;

    @Before
    public void setUp() throws Exception {
        host = LocalHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Up to about 5 s of 25 ms rounds, idling the main looper each time; returns null on timeout.
     */
    private static String waitFor(AtomicReference<String> result) throws InterruptedException {
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    /**
     * Reduces the callback to "ok:code", for example "true:0" or "false:30002"; the data, phone
     * and flags are ignored.
     */
    private static LoginCallback into(final AtomicReference<String> result) {
        return new LoginCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean ok, String data, int code, String msg, String phone, boolean isNew, boolean isTemp) {
                result.set(ok + ":" + code);
            }
        };
    }

    /** A password sign-in posts the password only inside the encrypted payload and signs the user in. */
    @Test
    public void passwordLoginSignsTheUserIn() throws Exception {
        host.answer("/uc/api/account_pwd_login", "{\"code\":0,\"msg\":\"\",\"body\":{\"name\":\"reader7\","
                + "\"reg_type\":\"1\",\"token\":\"tk7\",\"nick\":\"Seven\",\"zyeid\":\"z7\"}}");
        AtomicReference<String> result = new AtomicReference<>();
        AccountLoginRequest request = new AccountLoginRequest();
        request.setRequestCallback(into(result));
        // LoginType.TorbedorId sends the request to account_pwd_login; the decoded body must hold
        // an AesKey field and no plain password.
        request.login(LoginType.TorbedorId, "reader7", "s3cret-pw", null);

        assertEquals("true:0", waitFor(result));
        assertEquals("reader7", Account.getInstance().getUserName());
        String body = java.net.URLDecoder.decode(host.hits.get(0).text(), "UTF-8");
        assertTrue(body.contains("user_name=reader7"));
        assertTrue(body.contains("AesKey"));
        assertFalse(body.contains("s3cret-pw"));
    }

    /** Listeners that leave while told of a sign-in's account change don't keep the others from being told. */
    @Test
    public void listenersLeavingOnAnAccountChangeDontSilenceTheOthers() throws Exception {
        host.answer("/uc/api/account_pwd_login", "{\"code\":0,\"msg\":\"\",\"body\":{\"name\":\"reader6\","
                + "\"reg_type\":\"1\",\"token\":\"tk6\",\"nick\":\"Six\",\"zyeid\":\"z6\"}}");
        final StringBuilder told = new StringBuilder();
        // Order matters: leaver(true) leaves during the before phase just ahead of "first", and
        // leaver(false) leaves during the after phase just ahead of "second", so the listener
        // after each leaver is the one at risk of being skipped.
        IAccountChangeCallback[] listeners = {leaver(true), teller("first", told), leaver(false), teller("second", told)};
        for (IAccountChangeCallback c : listeners) {
            Account.getInstance().addAccountChangeCallback(c);
        }
        AtomicReference<String> result = new AtomicReference<>();
        AccountLoginRequest request = new AccountLoginRequest();
        request.setRequestCallback(into(result));
        request.login(LoginType.TorbedorId, "reader6", "pw-6", null);

        assertEquals("true:0", waitFor(result));
        // Drains anything posted after the login result before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        // All four are removed so none stays registered on the shared Account.
        for (IAccountChangeCallback c : listeners) {
            Account.getInstance().removeAccountChangeCallback(c);
        }
        String s = told.toString();
        assertTrue(s, s.contains("first:before") && s.contains("first:after"));
        assertTrue(s, s.contains("second:before") && s.contains("second:after"));
    }

    /**
     * With before true it removes itself in onBeforeAccountChange; it also removes itself in
     * onAfterAccountChange if that is reached, so leaver(false) leaves only during the after
     * phase.
     */
    private static IAccountChangeCallback leaver(final boolean before) {
        return new IAccountChangeCallback() {
            @Override
            public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
                if (before) {
                    Account.getInstance().removeAccountChangeCallback(this);
                }
                return true;
            }

            @Override
            public boolean onAfterAccountChange(String oldUserName, String newUserName) {
                Account.getInstance().removeAccountChangeCallback(this);
                return false;
            }
        };
    }

    /**
     * Records each phase it is told of, appending entries such as "first:before," and
     * "first:after," to the shared log.
     */
    private static IAccountChangeCallback teller(final String name, final StringBuilder told) {
        return new IAccountChangeCallback() {
            @Override
            public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
                told.append(name).append(":before,");
                return true;
            }

            @Override
            public boolean onAfterAccountChange(String oldUserName, String newUserName) {
                told.append(name).append(":after,");
                return false;
            }
        };
    }

    /** An auth-code sign-in posts the name and the code and signs the user in under the server's name. */
    @Test
    public void authCodeLoginSignsTheUserIn() throws Exception {
        host.answer("/uc/api/account_authcode_login", "{\"code\":0,\"msg\":\"\",\"body\":{\"name\":\"reader8\","
                + "\"reg_type\":\"1\",\"token\":\"tk8\",\"nick\":\"Eight\",\"zyeid\":\"z8\"}}");
        AtomicReference<String> result = new AtomicReference<>();
        AccountLoginRequest request = new AccountLoginRequest();
        request.setRequestCallback(into(result));
        // LoginType.AuthCode sends the code as a plain auth_code field, unlike the password path.
        request.login(LoginType.AuthCode, "reader8", "ac-5521", null);

        assertEquals("true:0", waitFor(result));
        assertEquals("reader8", Account.getInstance().getUserName());
        String body = java.net.URLDecoder.decode(host.hits.get(0).text(), "UTF-8");
        assertTrue(body.contains("user_name=reader8") && body.contains("auth_code=ac-5521"));
    }

    /** A refused phone-code sign-in reports the server's code and leaves the account as it was. */
    @Test
    public void refusedPhoneLoginKeepsTheAccount() throws Exception {
        // Captures whatever name Account holds now, so the check does not depend on which account
        // an earlier test left behind.
        String before = Account.getInstance().getUserName();
        host.answer("/uc/api/account_phonenum_login", "{\"code\":30002,\"msg\":\"bad code\"}");
        AtomicReference<String> result = new AtomicReference<>();
        AccountLoginRequest request = new AccountLoginRequest();
        request.setRequestCallback(into(result));
        request.login(LoginType.Phone, "13800000000", "1234", null);

        // The server's code 30002 comes back unchanged, with ok false.
        assertEquals("false:30002", waitFor(result));
        assertEquals(before, Account.getInstance().getUserName());
    }
}
