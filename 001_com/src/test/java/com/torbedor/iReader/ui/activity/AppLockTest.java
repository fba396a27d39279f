/*
 * Drives the gesture-lock screens with synthetic touch events on the pattern pad. The first test
 * sets a pattern and checks the stored hash. It then opens the lock screen with the app marked as
 * locked and tries a wrong pattern and the right one. The second test starts from a locked app
 * with a known password and walks through the forgot-password screens back to setting a new
 * pattern. draw turns pad point numbers into a drag across cell centres and drains the main looper
 * so the views react before the next check.
 */
package com.torbedor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.MD5;
import com.vellelor.xincao.kuaidiankanshu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The app's gesture lock: a pattern is set by drawing it twice; the lock screen opens only for
 * that pattern; a forgotten pattern is reset by picking the shelf's book.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * Pad points are numbered 0 to 8 row by row, so 0, 1, 2 is the top row and 5 is the middle
     * row's right cell; the stored password is the MD5 of the joined digits, 0125.
     */
    private static final int[] PATTERN = {0, 1, 2, 5};
    private static final int[] OTHER = {0, 3, 6, 7};

    @Test
    public void patternSetTwiceUnlocksTheApp() {
        Activity set = Robolectric.buildActivity(AppLockSetPasswordActivity.class).setup().get();
        View pad = set.findViewById(R.id.mLocusPassWordView);
        // Two points are too few, and the pad's hint says so.
        draw(pad, new int[]{0, 1});
        assertEquals(set.getString(R.string.app_lock_password_short), remind(set));
        draw(pad, PATTERN);
        draw(pad, PATTERN);
        assertTrue(set.isFinishing());
        assertEquals(MD5.getMD5("0125"), ConfigMgr.getInstance().getGeneralConfig().mAppLockPassword);

        // The lock screen opens with the app flag already set, and only the right pattern clears
        // it.
        APP.appIsLock = true;
        Activity lock = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        pad = lock.findViewById(R.id.mLocusPassWordView);
        draw(pad, OTHER);
        assertEquals(lock.getString(R.string.app_lock_password_error), remind(lock));
        assertTrue(APP.appIsLock);
        assertFalse(lock.isFinishing());
        draw(pad, PATTERN);
        assertFalse(APP.appIsLock);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void forgottenPatternIsResetByPickingTheShelf() {
        NewProcess.start(); // an empty shelf: its cell is the answer
        ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(true);
        ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(MD5.getMD5("0125"));
        APP.appIsLock = true;
        ActivityController<AppLockActivity> lock = Robolectric.buildActivity(AppLockActivity.class).setup();
        lock.get().findViewById(R.id.forgetPassword).performClick();
        Intent forget = shadowOf(lock.get()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(AppLockForgetPasswordActivity.class, forget).setup().get();
        // Advances the main looper clock by 300 ms so delayed work on the forgot screen runs
        // before the grid is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        GridView grid = (GridView) activity.findViewById(R.id.forget_password_gridview);
        View emptyShelf = grid.getAdapter().getView(8, null, grid);
        // Cell 8 is built by the adapter and clicked with position and id 8, so the click carries
        // a real view.
        grid.performItemClick(emptyShelf, 8, 8);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("is_exit", false));
        // The result intent with is_exit set is delivered to the lock screen, which then opens
        // pattern setting and finishes.
        lock.newIntent(back);
        assertEquals(AppLockSetPasswordActivity.class.getName(),
                shadowOf(lock.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(lock.get().isFinishing());
    }

    private static String remind(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_locus_remind)).getText().toString();
    }

    /** Drags a finger over the given points of the 3x3 pad. */
    private static void draw(View pad, int[] points) {
        // Example: a 300 by 450 pad gives a cell of 100, left 0 and top 75; point 5 is column 2,
        // row 1, so the finger goes to x 250, y 225.
        float cell = Math.min(pad.getWidth(), pad.getHeight()) / 3f;
        float left = (pad.getWidth() - cell * 3) / 2;
        float top = (pad.getHeight() - cell * 3) / 2;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            float x = left + cell * (points[i] % 3 + 0.5f);
            float y = top + cell * (points[i] / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            // The finger lifts at the last point, one millisecond after the last move.
            if (i == points.length - 1) {
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
