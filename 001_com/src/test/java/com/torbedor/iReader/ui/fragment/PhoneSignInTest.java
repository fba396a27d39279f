/*
 * Signs a new phone in through the code-login page against a local AppServer and checks that the
 * set-password page then covers the form. After launching the app and a LoginActivity, it taps the
 * QQ icon with real touch events and checks, by reflection on the top fragment's presenter, that a
 * third-party login object exists. It then fills in the phone, reads the SMS code back from the
 * server's admin page, ticks the check box and taps 登录. The wait ends when a LoginSetpwdFragment
 * tops the cover-fragment stack, and a screenshot comparison shows the form below adds no pixels.
 */
package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.Views;
import com.vellelor.iReader.start.AppStart;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import testserver.AppServer;

/**
 * The sign-in page by phone code (its QQ icon shows and takes a finger): a phone's first sign-in goes on to setting a password, on a page
 * that hides the form below it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneSignInTest {

    @Test
    public void firstPhoneSignInAsksForAPassword() throws Exception {
        // Stopped in the finally block whatever the test's outcome.
        AppServer server = AppServer.start();
        try {
            NewProcess.start();
            AppStart.launch();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // A second of main-looper time lets work the new activity posted run before the page
            // is searched.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            LoginViewPcode page = (LoginViewPcode) Views.first(login.getWindow().getDecorView(), LoginViewPcode.class);
            // The QQ icon shows, and a finger on it asks QQ to sign in (whose stand-in answers that
            // QQ is not available, which the app lets pass).
            ImageView qq = (ImageView) login.findViewById(R.id.account_block_threeplatform_tencent_qq);
            assertNotNull(qq.getDrawable());
            Thread.sleep(600);
            // The icon's centre in window coordinates is its window position plus half its width
            // and height.
            int[] at = new int[2];
            qq.getLocationInWindow(at);
            long t = SystemClock.uptimeMillis();
            // A down and, 50 ms later, an up at the same point make a tap that goes through the
            // window's touch dispatch instead of a direct performClick.
            login.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + qq.getWidth() / 2f, at[1] + qq.getHeight() / 2f, 0));
            login.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + qq.getWidth() / 2f, at[1] + qq.getHeight() / 2f, 0));
            shadowOf(Looper.getMainLooper()).idle();
            // The fields are read by reflection; a non-null thirdPartyLogin shows the tap reached
            // the login model.
            Object presenter = ReflectionHelpers.getField(login.getCoverFragmentManager().getTopFragment(), "mPresenter");
            assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(presenter, "loginModel"), "thirdPartyLogin"));
            ((EditText) page.getChildAt(0)).setText("13800000777");
            tap(Views.withText(page, "获取验证码"));
            // The server's admin record for the phone is polled until it holds a "code" value.
            AppServer.waitFor(() -> server.get("/admin/sms?phone=13800000777").contains("\"code\":\""));
            ((EditText) page.getChildAt(1)).setText(server.get("/admin/sms?phone=13800000777").replaceAll(".*\"code\":\"([0-9]+)\".*", "$1"));
            ((CheckBox) Views.first(page, CheckBox.class)).setChecked(true);
            tap(Views.withText(page, "登录"));

            AppServer.waitFor(() -> login.getCoverFragmentManager().getTopFragment() instanceof LoginSetpwdFragment);
            // Another second of looper time lets the page finish entering before it is checked as
            // shown and drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(login.getCoverFragmentManager().getTopFragment() instanceof LoginSetpwdFragment);
            assertTrue(login.getCoverFragmentManager().getTopFragment().getView().isShown());
            // It hides the login form below it: the screen is the same with the form taken away.
            Bitmap shown = screen(login);
            // The fragment at last index 1 is made invisible; an identical bitmap afterwards means
            // nothing of it showed through.
            login.getCoverFragmentManager().getFragmentByLastIndex(1).getView().setVisibility(View.INVISIBLE);
            assertTrue(shown.sameAs(screen(login)));
        } finally {
            server.stop();
        }
    }

    /**
     * Draws the whole decor view into an ARGB_8888 bitmap of its laid-out size; sameAs then
     * compares two such bitmaps pixel by pixel.
     */
    private static Bitmap screen(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A tap, later than the quick-click guard of the previous one. */
    private static void tap(View view) throws InterruptedException {
        Thread.sleep(600);
        view.performClick();
    }
}
