/*
 * A single test signs up on an AppServer, then drives LoginController.loginByAccount with the new
 * account's name and a password, and captures whichever UI callback fires. The loading view does
 * nothing because only the outcome is checked. Success records "signed in", and an error records
 * the server's message. AppServer.waitFor blocks until either is set, and the assertion expects
 * the server's refusal text to reach onLoginError unchanged.
 */
package com.torbedor.iReader.account;

import static org.junit.Assert.assertEquals;


import com.torbedor.iReader.account.Login.model.LoginController;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testserver.AppServer;

/**
 * Sign-in and profile requests against the replacement server, through the app's account requests.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSignInTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A password sign-in is refused with the server's own message, which the sign-in screen shows. */
    @Test
    public void passwordSignInShowsTheServersRefusal() throws Exception {
        // The name passed to the login below is read from Account after signUp.
        server.signUp();
        final AtomicReference<String> shown = new AtomicReference<>();
        LoginController login = new LoginController(RuntimeEnvironment.getApplication());
        login.setLoadingView(new LoginController.LoadingView() {
            @Override
            public void showLoading(String message) {
            }

            @Override
            public void hideLoading() {
            }
        });
        login.setLoginUiCallback(new LoginController.LoginUiCallback() {
            @Override
            public void onBindRequired(boolean success) {
            }

            @Override
            public void onLoginSuccess(boolean success) {
                shown.set("signed in");
            }

            @Override
            public void onLoginError(int errno, String msg, String ext) {
                // msg is kept exactly as given, so the assertion compares it with the server's
                // refusal word for word.
                shown.set(msg);
            }
        });
        login.loginByAccount(LoginType.TorbedorId, Account.getInstance().getUserName(), "secret99", null);
        // Blocks until a success or an error callback has set a value.
        AppServer.waitFor(() -> shown.get() != null);
        assertEquals("Password sign-in is not served here: sign in with a phone code", shown.get());
    }
}
