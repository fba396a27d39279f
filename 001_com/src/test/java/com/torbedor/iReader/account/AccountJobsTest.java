/*
 * Exercises the account jobs against a local HTTP stub that answers /uc/api paths: SMS codes,
 * auto-registration, password reset and change, profile fetch, QR login, the login gate, the
 * account-and-safety settings page, the account binder service and auth-code requests. Before each
 * test, setUp starts a fresh stub and signs in one test account. Results come back through
 * callbacks that may be posted to the main looper, so waitFor polls while idling that looper. Most
 * tests then check the URL-decoded body of the requests the stub recorded.
 */
package com.torbedor.iReader.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.app.Activity;

import com.torbedor.iReader.account.Login.ui.AuthorActivity;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.Views;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.setting.ui.ActivitySettingAccountSafety;
import com.torbedor.iReader.ui.activity.AppLockSetPasswordActivity;
import com.vellelor.iReader.start.AppStart;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private LocalHost host;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own stub, so host.hits holds only that test's requests.
        host = LocalHost.start();
        // The account is signed in with user name reader9 and token tk9; a test that needs no
        // account calls logout itself.
        Account.getInstance().updateUserInfo("", "reader9", "1", "Nine", "tk9", "");
        Account.getInstance().setLoginInfo("reader9", LoginType.TorbedorId);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static String waitFor(AtomicReference<String> result) throws InterruptedException {
        // Allows up to 200 rounds of 25 ms, 5 s in all. Each round idles the paused main looper so
        // that callbacks posted to it run. The result is null on timeout, which makes the caller's
        // assertEquals fail.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    private String body(int i) throws Exception {
        // Throws IndexOutOfBoundsException if the stub has recorded fewer than i + 1 requests.
        return URLDecoder.decode(host.hits.get(i).text(), "UTF-8");
    }

    /** Asking for an SMS code posts the phone and the channel and reports what the server allows. */
    @Test
    public void smsCodeIsRequested() throws Exception {
        host.answer("/uc/api/account_pcode_get", "{\"code\":0,\"msg\":\"\",\"body\":{\"interval\":60,\"remains\":4}}");
        final AtomicReference<String> result = new AtomicReference<>();
        SmsCodeSender sender = new SmsCodeSender();
        sender.setCallback(new DetailCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean ok, int code, String msg, int type, int remains) {
                result.set(ok + ":" + code + ":" + type + ":" + remains);
            }
        });
        // With a voice send type, the callback reports type 1 and the request carries
        // trans_mode=1.
        sender.sendCode("13800000001", SmsCodeSender.SEND_TYPE_VOICE, false);

        // The fields are ok, code, type and remains; remains is 4, taken from the server's answer.
        assertEquals("true:0:1:4", waitFor(result));
        assertTrue(body(0).contains("phone=13800000001"));
        assertTrue(body(0).contains("trans_mode=1"));
    }

    /** Without an account for the device the lookup fails and auto-registration makes one. */
    @Test
    public void autoRegisterFallsBackToRegistration() throws Exception {
        // Without a signed-in account, register takes the path that asks the server for one.
        Account.getInstance().logout();
        // lastRequestTime is a static field (setLong gets null as its target). It is reset to 0 so
        // that a request time left from an earlier test in this JVM does not carry over.
        Field last = AutoRegister.class.getDeclaredField("lastRequestTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        // Code 40001 from the lookup sends the job on to auto_register, whose answer names the new
        // user auto5.
        host.answer("/uc/api/account_regist", "{\"code\":40001,\"msg\":\"none\"}");
        host.answer("/uc/api/auto_register", "{\"Status\":\"OK\",\"Data\":{\"UserName\":\"auto5\",\"Rgt\":\"0\","
                + "\"UserToken\":\"t5\",\"zyeid\":\"z5\"}}");
        final AtomicReference<String> result = new AtomicReference<>();
        AutoRegister register = new AutoRegister();
        register.setCallback(new StateCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean ok, int code) {
                result.set(String.valueOf(ok));
            }
        });
        register.register();

        assertEquals("true", waitFor(result));
        assertEquals("auto5", Account.getInstance().getUserName());
        // Exactly two requests are made: the failed lookup and the registration.
        assertEquals(2, host.hits.size());
    }

    /** A password reset sends the new password only encrypted and reports the server's approval. */
    @Test
    public void passwordResetIsEncrypted() throws Exception {
        host.answer("/uc/api/account_password_rest", "{\"code\":0,\"msg\":\"\",\"body\":{\"name\":\"reader9\",\"reg_type\":\"1\"}}");
        final AtomicReference<String> result = new AtomicReference<>();
        AccountPWDChanger changer = new AccountPWDChanger();
        changer.setCallback(new StatusCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean ok, int code, String msg) {
                result.set(ok + ":" + code);
            }
        });
        changer.resetPasswordBySid("sid1", "n3w-pass");

        assertEquals("true:0", waitFor(result));
        assertTrue(body(0).contains("pcode_sid=sid1"));
        // The body is decoded first, so a password sent in plain form would be found here.
        assertFalse(body(0).contains("n3w-pass"));
    }

    /** A password change sends both passwords only encrypted; a new one of the wrong length is refused unsent. */
    @Test
    public void passwordChangeIsEncryptedAndChecked() throws Exception {
        host.answer("/uc/api/account_pwd_change_pwd", "{\"code\":0,\"msg\":\"\",\"body\":{\"name\":\"reader9\",\"reg_type\":\"1\"}}");
        final AtomicReference<String> result = new AtomicReference<>();
        AccountPWDChanger changer = new AccountPWDChanger();
        changer.setCallback(new StatusCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean ok, int code, String msg) {
                result.set(ok + ":" + code);
            }
        });
        // "short" has 5 characters and is refused. The 200 ms sleep gives a request, if one were
        // sent, time to reach the stub.
        changer.changePasswordByOldPwd("old-pass1", "short");
        Thread.sleep(200);
        assertTrue(host.hits.isEmpty());

        // A 10-character new password is accepted and sent.
        changer.changePasswordByOldPwd("old-pass1", "n3w-pass99");
        assertEquals("true:0", waitFor(result));
        assertTrue(body(0).contains("user_name=reader9"));
        // The request has a data field, while neither plain password appears anywhere in it.
        assertTrue(body(0).contains("data="));
        assertFalse(body(0).contains("old-pass1"));
        assertFalse(body(0).contains("n3w-pass99"));
    }

    /** The profile fetch signs the request with the account and saves what the server answers. */
    @Test
    public void profileIsFetchedAndSaved() throws Exception {
        host.answer("/uc/api/account_user_info", "{\"code\":0,\"msg\":\"\",\"body\":{\"nick\":\"NewNick\",\"avatar\":\"a.png\"}}");
        final AtomicReference<String> result = new AtomicReference<>();
        UserInfoFetcher fetcher = new UserInfoFetcher();
        fetcher.setCallback(new UserInfoCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean ok, Bundle info) {
                result.set(String.valueOf(ok));
            }
        });
        fetcher.fetchUserInfo();

        assertEquals("true", waitFor(result));
        // The nick from the server's answer has to be saved on the shared account, not only
        // reported.
        assertEquals("NewNick", Account.getInstance().getNickName());
        assertTrue(body(0).contains("user_name=reader9"));
        assertTrue(body(0).contains("sign="));
    }

    /** Confirming a QR login posts the code's parameters, signed, and reports success. */
    @Test
    public void qrLoginIsConfirmed() throws Exception {
        host.answer("/uc/api/account_qr_login", "{\"code\":0,\"msg\":\"\"}");
        final AtomicReference<String> result = new AtomicReference<>();
        HashMap<String, String> params = new HashMap<>();
        params.put("qr_id", "q42");
        new QrLoginManager(params).startQrLogin(new AuthorizeCallback() {
            @Override
            public void onStatus(int status) {
                result.set(String.valueOf(status));
            }
        });

        // The status is compared as a string against the STATUS_SUCCESS constant.
        assertEquals(String.valueOf(AuthorizeCallback.STATUS_SUCCESS), waitFor(result));
        assertTrue(body(0).contains("qr_id=q42"));
        assertTrue(body(0).contains("sign="));
    }

    /** The login gate runs the action only after the server approves it. */
    @Test
    public void gateRunsTheActionWhenApproved() throws Exception {
        host.answer("/uc/api/account_auth", "{\"code\":0,\"msg\":\"\"}");
        final AtomicReference<String> result = new AtomicReference<>();
        // The Runnable is the action under test; it only records that it ran.
        LoginLauncher.checkAuthAndRun("", new Runnable() {
            @Override
            public void run() {
                result.set("ran");
            }
        }, null, "login", "bind", "", null);

        assertEquals("ran", waitFor(result));
    }

    /** An account that must bind a phone first does not get the action run. */
    @Test
    public void gateHoldsTheActionWithoutABoundPhone() throws Exception {
        // Code 50001 is the answer for an account that still has to bind a phone.
        host.answer("/uc/api/account_auth", "{\"code\":50001,\"msg\":\"bind\"}");
        final AtomicReference<String> result = new AtomicReference<>();
        LoginLauncher.checkAuthAndRun("", new Runnable() {
            @Override
            public void run() {
                result.set("ran");
            }
        }, null, "login", "bind", "", null);

        // Waits for the request, then 200 ms more with an idle looper, so that a wrongly run
        // action would have time to be recorded before the null check.
        for (int i = 0; i < 40 && host.hits.isEmpty(); i++) {
            Thread.sleep(25);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one request is made, the auth check itself.
        assertEquals(1, host.hits.size());
        assertNull(result.get());
    }

    /**
     * 设置 → 账号与安全, signed in: its rows show at once, before the server's phone answer, and a
     * finger on each opens its page (the phone binding, the password change, the lock's pattern,
     * the safety centre).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void accountSafetyRowsShowAndOpenByFinger() throws Exception {
        NewProcess.start();
        AppStart.launch();
        // The account is signed in again after the app start, so the page opens signed in.
        Account.getInstance().updateUserInfo("", "reader9", "1", "Nine", "tk9", "");
        Account.getInstance().setLoginInfo("reader9", LoginType.TorbedorId);
        host.answer("/uc/api/account_user_info", "{\"code\":0,\"msg\":\"\",\"body\":{\"phone\":\"\"}}");
        // setup() creates, starts and resumes the page; the idle that follows runs what it posted.
        Activity page = Robolectric.buildActivity(ActivitySettingAccountSafety.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The two arrays run in parallel: the label of each row and the activity a tap on it must
        // start.
        Class<?>[] opens = {LoginActivity.class, LoginActivity.class, AppLockSetPasswordActivity.class, ActivityWeb.class};
        String[] rows = {"绑定手机", "修改密码", "应用锁", "安全中心"};
        for (int i = 0; i < rows.length; i++) {
            View row = Views.withText(page.getWindow().getDecorView(), rows[i]);
            // Each row is found by its text and must be shown with a nonzero height, which means
            // it was laid out.
            assertTrue(rows[i], row != null && row.isShown() && row.getHeight() > 0);
        }
        for (int i = 0; i < rows.length; i++) {
            // The lock's row is switched by its switch.
            View row = i == 2 ? page.findViewById(R.id.switch_button) : Views.withText(page.getWindow().getDecorView(), rows[i]);
            int[] at = new int[2];
            row.getLocationInWindow(at);
            long t = SystemClock.uptimeMillis();
            // The tap is a down and an up 50 ms apart, 10 px in from the row's left edge and at
            // its vertical centre, in window coordinates.
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + row.getHeight() / 2f, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 10, at[1] + row.getHeight() / 2f, 0));
            String next = null;
            // Allows up to 200 rounds; each sleeps 25 ms, advances the looper by 100 ms and takes
            // one started activity. The last class name seen is kept until it matches the expected
            // one.
            for (int j = 0; j < 200 && !opens[i].getName().equals(next); j++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent started = shadowOf(page).getNextStartedActivity();
                next = started == null || started.getComponent() == null ? next : started.getComponent().getClassName();
            }
            assertEquals(rows[i], opens[i].getName(), next);
        }
    }

    /** Another app without the expected signature gets no user name from the account service. */
    @Test
    public void accountServiceRefusesAnUnknownCaller() throws Exception {
        AccountService service = Robolectric.buildService(AccountService.class).create().get();
        PackageInfo own = shadowOf(service.getPackageManager()).getInternalMutablePackageInfo(service.getPackageName());
        // The package's own signature is replaced with a fixed one, and the callers are then
        // checked against it.
        own.signatures = new Signature[]{new Signature("0a0b0c0d")};
        AccountProvider.AccountProviderStub stub =
                (AccountProvider.AccountProviderStub) service.onBind(new Intent());
        // An unknown caller gets a null user name, not an exception.
        assertNull(stub.getUserName("app1"));
    }

    /** A signed app asking for a token gets the one the server issues once the account authorises it. */
    @Test
    public void accountServiceHandsATokenToASignedCaller() throws Exception {
        host.answer("/uc/api/account_authopen_token",
                "{\"code\":0,\"msg\":\"\",\"body\":{\"open_uid\":\"u7\",\"access_token\":\"at7\",\"expires_in\":3600}}");
        AccountService service = Robolectric.buildService(AccountService.class).create().get();
        PackageInfo own = shadowOf(service.getPackageManager()).getInternalMutablePackageInfo(service.getPackageName());
        own.signatures = new Signature[]{new Signature("0a0b0c0d")};
        final AccountProvider.AccountProviderStub stub =
                (AccountProvider.AccountProviderStub) service.onBind(new Intent());
        final AuthToken token = new AuthToken();
        final AtomicReference<String> result = new AtomicReference<>();
        // refreshAuthToken does not return until the account authorises, so it runs on another
        // thread; any exception is recorded as its text.
        new Thread(() -> {
            try {
                result.set(String.valueOf(stub.refreshAuthToken("app7", false, token)));
            } catch (Exception e) {
                result.set(e.toString());
            }
        }).start();
        // Waits up to 200 × 25 ms for the service to start the authorising activity. The test then
        // creates that activity from the same intent, and the blocked refresh is expected to
        // return true.
        Intent asked = null;
        for (int i = 0; i < 200 && asked == null; i++) {
            Thread.sleep(25);
            asked = shadowOf(service).getNextStartedActivity();
        }
        Robolectric.buildActivity(AuthorActivity.class, asked).create();

        assertEquals("true", waitFor(result));
        assertEquals("at7", token.getToken());
        // The request names the asking app's id, app7.
        assertTrue(body(0).contains("app_id=app7"));
    }

    /** The code asked for a signed app is bound to it: its package name and hash go with the signed request. */
    @Test
    public void authCodeRequestCarriesTheCallersPackage() throws Exception {
        host.answer("/uc/api/account_authopen_code",
                "{\"code\":0,\"msg\":\"\",\"body\":{\"authorization_code\":\"c7\"}}");
        final AtomicReference<String> result = new AtomicReference<>();
        // requestAuthCode returns the code directly, so it runs off the test thread and its result
        // is polled by waitFor.
        new Thread(() -> result.set(new OpenAuthCodeRequest().requestAuthCode("app7", "com.example.notes", "0a0b0c0d"))).start();

        assertEquals("c7", waitFor(result));
        assertTrue(body(0).contains("package_name=com.example.notes"));
        assertTrue(body(0).contains("package_hash=0a0b0c0d"));
    }
}
