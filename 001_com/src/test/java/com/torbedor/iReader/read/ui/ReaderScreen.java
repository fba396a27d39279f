/*
 * Test helper that opens the reader activity with a book path and plays user input into it. open
 * builds the activity through Robolectric and idles the main looper until the book engine reports
 * the book open, then puts away a first-run guide. tap, longPress, key, press, slide and click
 * each send events and then idle so that the UI settles. shown, shownText and roots search every
 * window that WindowManagerGlobal holds, newest first, so popups and dialogs over the activity are
 * found before the page beneath them. Callers run startApp, then open, and close each screen
 * before opening another.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.vellelor.iReader.start.AppStart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: the reader as the shelf opens it (Activity_BookBrowser_TXT with the book's path as
 * "FilePath"), and the user's taps and keys on it, for the reading tests.
 */
final class ReaderScreen {

    /**
     * Kept so that close can drive the activity through pause, stop and destroy.
     */
    final ActivityController<Activity_BookBrowser_TXT> controller;
    final Activity_BookBrowser_TXT activity;
    final BookBrowserFragment fragment;

    private ReaderScreen(ActivityController<Activity_BookBrowser_TXT> controller) {
        this.controller = controller;
        this.activity = controller.get();
        // The fragment is taken once, from the top of the activity's cover fragment stack right
        // after setup. Fragments pushed over it later do not change this field.
        this.fragment = (BookBrowserFragment) activity.getCoverFragmentManager().getTopFragment();
    }

    /** The app from its launcher up to its main screen, the shelf, in a new process. */
    static Activity startApp() {
        NewProcess.start();
        Activity main = AppStart.launch();
        // The launcher's press on the shelf tab starts Util.inQuickClick's 500 ms guard, which runs
        // on the wall clock that idling the looper does not move: a user's next press comes later.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.torbedor.iReader.tools.Util.class, "lastClickTime", -1L);
        return main;
    }

    /** Opens the book as the shelf does and waits until the engine has laid it out. */
    static ReaderScreen open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_BookBrowser_TXT.class)
                .putExtra("FilePath", path);
        ReaderScreen screen = new ReaderScreen(Robolectric.buildActivity(Activity_BookBrowser_TXT.class, intent).setup());
        // Polls in 100 ms steps, up to 100 times, which is about ten seconds of looper time. book
        // may still be null early on, so it is checked before isBookOpened is called.
        for (int i = 0; i < 100 && !(screen.fragment.book != null && screen.fragment.book.isBookOpened()); i++) {
            idle(100);
        }
        // If the loop ran out, the test fails here with "book opened" and not later on some
        // unrelated check.
        assertTrue("book opened", screen.fragment.book.isBookOpened());
        // The extra idle lets the first page lay out and any guide appear before the check for it.
        idle(500);
        // A first-run guide over the page is put away as a user would, by BACK.
        if (screen.guideShowing()) {
            screen.key(KeyEvent.KEYCODE_BACK);
        }
        return screen;
    }

    boolean guideShowing() {
        try {
            // guideController is private in the fragment. A reflection failure becomes an
            // IllegalStateException, so a renamed field fails loudly instead of passing as no
            // guide.
            java.lang.reflect.Field f = BookBrowserFragment.class.getDeclaredField("guideController");
            f.setAccessible(true);
            GuideManager guide = (GuideManager) f.get(fragment);
            return guide != null && guide.isGuideShowing();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void key(int code) {
        // A full key press, down then up, as a hardware key delivers it; the idle lets the
        // resulting page turn or window run.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(300);
    }

    /** A tap on the page at the given share of its width and height. */
    void tap(float xShare, float yShare) {
        View page = fragment.bookView;
        int[] at = new int[2];
        page.getLocationInWindow(at);
        // These are window coordinates: a page 1080 px wide at window x 0 with xShare 0.5 gives x
        // = 540.
        float x = at[0] + page.getWidth() * xShare, y = at[1] + page.getHeight() * yShare;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, which keeps the gesture a tap and not a long press.
        // Both events go through the activity, so its usual touch dispatch applies.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The 600 ms idle lets animations and posted work started by the tap run before the caller
        // checks anything.
        idle(600);
    }

    /** A finger's tap at the middle of the view, on the window that shows it; the view must lie inside that window. */
    static void press(View v) {
        View root = v.getRootView();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        // Rejects a view that is hidden, has zero size, has its centre outside its window, or
        // shows nothing, so a test cannot press what a user could not see or reach.
        assertTrue("on the window with its word or icon: " + v, v.isShown() && v.getWidth() > 0 && v.getHeight() > 0
                && x >= 0 && y >= 0 && x < root.getWidth() && y < root.getHeight() && seen(v));
        long t = SystemClock.uptimeMillis();
        // Events go to the view's own root, which may be a popup or dialog window and not the
        // activity.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(600);
    }

    /** Whether the view shows something to press: a word, an image, or a view that draws itself. */
    private static boolean seen(View v) {
        if (v instanceof TextView) {
            // Index 0 of getCompoundDrawables is the left drawable, so a TextView with no text but
            // a left icon still counts as seen.
            return ((TextView) v).getText().length() > 0 || ((TextView) v).getCompoundDrawables()[0] != null;
        }
        if (v instanceof android.widget.ImageView) {
            return ((android.widget.ImageView) v).getDrawable() != null;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // A group counts as seen as soon as one child that is shown is itself seen.
                if (((ViewGroup) v).getChildAt(i).isShown() && seen(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
            return false;
        }
        // A plain View counts only if it has a background; any subclass is taken to draw something
        // itself.
        return v.getClass() != View.class || v.getBackground() != null;
    }

    /** A press held on the page at the given share of its width and height, then let go. */
    void longPress(float xShare, float yShare) {
        View page = fragment.bookView;
        int[] at = new int[2];
        page.getLocationInWindow(at);
        float x = at[0] + page.getWidth() * xShare, y = at[1] + page.getHeight() * yShare;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger is held down while the looper advances a full second, so the long-press
        // timeout fires. The up keeps the original down time, so it ends the same gesture.
        idle(1000);
        activity.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(600);
    }

    /** A drag along the seek bar inside the view with the given id, let go at the given share. */
    void slide(int id, float share) {
        View bar = activity.findViewById(id);
        android.widget.SeekBar seek = null;
        // If the view holds several SeekBars, the last one in depth-first order is used.
        for (View v : all(bar)) {
            if (v instanceof android.widget.SeekBar) {
                seek = (android.widget.SeekBar) v;
            }
        }
        // These coordinates are local to the seek bar, because the events go straight to it: share
        // 0.25 on a 400 px bar lands at x = 100.
        float x = seek.getWidth() * share;
        float y = seek.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move between down and up makes the bar treat the gesture as a drag to that point.
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        idle(600);
    }

    /**
     * Depth-first list of the tree, each parent before its children, with v itself first.
     */
    static java.util.List<View> all(View v) {
        java.util.List<View> out = new java.util.ArrayList<View>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /** Clicks the shown view with the given text (or the nearest clickable view holding it). */
    void click(String text) {
        View v = shownText(text);
        assertTrue("shown: " + text, v != null);
        // Climbs to the nearest ancestor that has a click listener. If the climb reaches an
        // AdapterView first, the row is clicked as a list item instead, because list rows fire
        // item clicks and not click listeners.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int at = list.getPositionForView(v);
                // Uses the row's own adapter position and item id, as a touch on that row would.
                list.performItemClick(v, at, list.getItemIdAtPosition(at));
                idle(500);
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        idle(500);
    }

    /** The shown view with the given id in the last shown window that has one, or null. */
    static View shown(int id) {
        // Windows are checked in roots() order, so when several windows hold the id, the newest
        // one wins.
        for (View root : roots()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    /** The shown view (in the activity's windows) whose text is the given one, or null. */
    static View shownText(String text) {
        for (View root : roots()) {
            View v = find(root, text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The roots of the shown windows (the activity, its popups and dialogs), last shown first. */
    static View[] roots() {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        View[] out = new View[names.length];
        for (int i = 0; i < names.length; i++) {
            // Names come in the order the windows were added. Filling the array from the end puts
            // the newest window first; with three windows, names[0] lands in out[2].
            out[names.length - 1 - i] = WindowManagerGlobal.getInstance().getRootView(names[i]);
        }
        return out;
    }

    private static View find(View v, String text) {
        // A view that is not shown hides its whole subtree, so the search stops there.
        if (!v.isShown()) {
            return null;
        }
        // contentEquals compares characters with any CharSequence, spanned text included. The
        // whole text must match, not just a part of it.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Opens the menu (a tap in the middle of the page) and taps its item with the given id. */
    void openFromMenu(int itemId) {
        tap(0.5f, 0.5f);
        for (View root : roots()) {
            for (View v : all(root)) {
                // Menu entries carry a MenuItem as their tag, so matching mId finds the entry
                // whatever its label says.
                if (v.isShown() && v.getTag() instanceof MenuItem && ((MenuItem) v.getTag()).mId == itemId) {
                    v.performClick();
                    idle(500);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    void close() {
        // Takes the activity down in the order a user leaving it would cause. The idle lets work
        // posted during teardown finish before the next screen opens.
        controller.pause().stop().destroy();
        idle(300);
    }

    static void idle(long ms) {
        // Idles in whole 100 ms steps, so ms is rounded up: 250 runs the steps at 0, 100 and 200,
        // which is 300 ms. The short real sleep gives other threads wall-clock time, which
        // advancing the looper alone does not.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static File write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // The stream is closed in finally, even when the write throws.
            out.write(data);
        } finally {
            out.close();
        }
        return file;
    }
}
