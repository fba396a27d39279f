/*
 * Tests the toolbar that a long press on the page brings up over the selected text. open starts
 * the app and opens a two-chapter book. The copy button must put exactly the selected text on the
 * clipboard. The green highlight must store one row with that text and its color, and the panel's
 * 想法 tab must list that row and lead back to its page. The share test goes through the share-card
 * dialog: it chooses the last style tab and shares to a messaging app the emulated phone lacks,
 * with fingerAt sending taps through the dialog's own window.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;

import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * Text selected by a long press on the page: its toolbar copies it and highlights it; the
 * highlight is kept with the book, listed in the catalog panel's notes and leads back to its page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReaderSelectTest {

    private static ReaderScreen open() throws Exception {
        ReaderScreen.startApp();
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "select.txt"),
                ReadBookTest.chapters(2, 100).getBytes("UTF-8"));
        return ReaderScreen.open(txt.getPath());
    }

    @Test
    public void selectionIsCopiedAndHighlighted() throws Exception {
        ReaderScreen reader = open();
        reader.longPress(0.3f, 0.3f);
        // The selected text is read from the layout core once, and every later check compares
        // against it.
        String selected = reader.fragment.layoutCore.getHighlightContent(-1, 0);
        assertTrue(selected.length() > 0);
        ReaderScreen.press(reader.activity.findViewById(R.id.tex_read_highlight_copy));
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(selected, clip.getText().toString());

        // The same long press again selects the same text, now for the highlight step.
        reader.longPress(0.3f, 0.3f);
        ReaderScreen.press(reader.activity.findViewById(R.id.tex_read_highlight_green));
        ArrayList<BookHighLight> lines = DBAdapter.getInstance().queryHighLightsList(reader.fragment.book.getBookItem().mID);
        assertEquals(1, lines.size());
        assertEquals(selected, lines.get(0).summary);
        // The color is compared as the signed int the highlight row stores.
        assertEquals(-11093194, lines.get(0).color);
        // A page is turned before the panel opens, so the final check passes only if pressing the
        // highlight's row actually moves back to its page.
        reader.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        reader.tap(0.5f, 0.5f);
        reader.click("目录");
        reader.click("想法");
        // The highlight's row in the panel is found by its summary text, which is the selected
        // text.
        reader.click(selected);
        assertTrue(reader.fragment.layoutCore.getPageContent().contains(selected));
        reader.close();
    }

    /**
     * The selection's share button shows the selected text on the share card dated today; a finger
     * chooses the last card and shares it on to WeChat, missing here, which is refused.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void selectionIsShared() throws Exception {
        ReaderScreen reader = open();
        reader.longPress(0.3f, 0.3f);
        reader.activity.findViewById(R.id.tex_read_highlight_share).performClick();
        ReaderScreen.idle(500);
        // ShadowDialog's latest dialog is the one this click opened; it must be the share card and
        // it must be showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof UIShareCard);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        android.widget.TextView date = ShadowDialog.getLatestDialog().findViewById(R.id.id_share_time);
        // The card's date is compared with Util.getDateStr for the current time.
        assertEquals(com.torbedor.iReader.tools.Util.getDateStr(new java.util.Date()), date.getText().toString());
        // The style tabs are squares as high as the strip, the last one at its right end.
        View tabs = ShadowDialog.getLatestDialog().findViewById(R.id.share_book_tabhost);
        // side is the strip's height inside its padding. For a 150 px strip with 15 px padding top
        // and bottom, side is 120, and the tap lands 60 px left of the right padding edge at
        // mid-height, inside the last tab.
        int side = tabs.getHeight() - tabs.getPaddingTop() - tabs.getPaddingBottom();
        fingerAt(tabs, tabs.getWidth() - tabs.getPaddingRight() - side / 2f, tabs.getHeight() / 2f);
        // The pager's index 3 is the page of that last tab.
        assertEquals(3, ((ViewPager) ShadowDialog.getLatestDialog().findViewById(R.id.share_book_viewpager)).getCurrentItem());
        // Shared on from the card to WeChat, which this phone lacks: a toast says it can't share.
        View share = ShadowDialog.getLatestDialog().findViewById(R.id.tv_share);
        fingerAt(share, share.getWidth() / 2f, share.getHeight() / 2f);
        // The share targets open in another window; shownText searches every window for the label.
        View weixin = ReaderScreen.shownText("微信");
        fingerAt(weixin, weixin.getWidth() / 2f, weixin.getHeight() / 2f);
        // The toast's first child holds its message.
        android.view.ViewGroup toast = (android.view.ViewGroup) ShadowToast.getLatestToast().getView();
        assertEquals(reader.activity.getString(R.string.WXAppInstalled_noSpace), ((android.widget.TextView) toast.getChildAt(0)).getText().toString());
        reader.close();
    }

    /** A finger at the given point of the view, through its window. */
    private static void fingerAt(View v, float x, float y) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // x and y are local to the view; adding its window location converts them to the root's
        // coordinates, which is what the root's dispatch expects.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        ReaderScreen.idle(500);
    }
}
