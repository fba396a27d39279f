package com.torbedor.iReader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.torbedor.iReader.account.Login.model.LoginController;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
                shown.set(msg);
            }
        });
        login.loginByAccount(LoginType.TorbedorId, Account.getInstance().getUserName(), "secret99", null);
        AppServer.waitFor(() -> shown.get() != null);
        assertEquals("Password sign-in is not served here: sign in with a phone code", shown.get());
    }

    /** The profile page's avatar button sets where the picture goes; the picked picture is uploaded and becomes the avatar. */
    @Test
    public void avatarIsUploadedFromTheProfilePage() throws Exception {
        server.signUp();
        String page = server.get("/uc/api/user_info?" + Account.getInstance().getAccountParams());
        String command = page.replaceAll("(?s).*data-cmd=\"([^\"]*)\">Change avatar.*", "$1").replace("&quot;", "\"");
        new JavascriptAction().do_command(command);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        java.nio.file.Files.write(picture.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9});
        ActivityUploadIconEdit edit = Robolectric.buildActivity(ActivityUploadIconEdit.class).setup().get();
        edit.uploadFile(picture.getPath(), false);
        AppServer.waitFor(edit::isFinishing);
        String avatar = server.get("/uc/api/user_info?" + Account.getInstance().getAccountParams())
                .replaceAll("(?s).*<img src=\"([^\"]*)\".*", "$1").replace("&amp;", "&");
        assertTrue(avatar, avatar.contains("/uc/api/avatar?"));
        assertEquals(7, server.get(avatar.substring(URL.URL_BASE_PHP.length())).getBytes(StandardCharsets.ISO_8859_1).length);
    }
}
