/*
 * Drives the reader's catalog panel by simulated touches on a book of three chapters of 200 lines
 * each. A bookmark is added from the More menu one page into the book. The chapter list and the
 * bookmark list are then checked for layout and for moving the reading position. row, top and
 * bottom measure views in window coordinates for the layout checks. frames advances the main
 * looper in 16 ms steps while drawing, so the tabs' pager finishes sliding before its rows are
 * measured or pressed.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.Views;
import com.torbedor.iReader.read.Book.BookMark;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The reader's catalog panel: a bookmark made from the menu, the chapter list and the bookmark
 * list each lead to their place in the book, by a finger on their rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReaderPanelTest {

    @Test
    public void catalogAndBookmarksLeadToTheirPlace() throws Exception {
        ReaderScreen.startApp();
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "panel.txt"),
                ReadBookTest.chapters(3, 200).getBytes("UTF-8"));
        ReaderScreen reader = ReaderScreen.open(txt.getPath());
        BookBrowserFragment page = reader.fragment;
        // Volume down turns one page, so the bookmark records a position other than the book's
        // start, and pressing it later has a place to return to.
        reader.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        String marked = page.layoutCore.getPosition();

        // More > add bookmark.
        reader.tap(0.5f, 0.5f);
        ReaderScreen.press(reader.activity.findViewById(R.id.read_more));
        // The menu item is found by its string resource, so the lookup follows whatever text the
        // resources give.
        reader.click(reader.activity.getString(R.string.menu_more_read_mark));
        ArrayList<BookMark> marks = DBAdapter.getInstance().queryBookMarksA(page.book.getBookItem().mID);
        assertEquals(1, marks.size());
        // The stored position must equal the one read before the menu opened, which shows that the
        // mark records where the page stood.
        assertEquals(marked, marks.get(0).mPositon);

        // The menu stays open: catalog, the book's name over the tabs, the list filling the panel
        // below them in rows of a finger's height > chapter 2.
        reader.click("目录");
        TextView title = (TextView) ReaderScreen.shown(R.id.chap_list_title);
        View tabs = ReaderScreen.shown(R.id.aliquot_ex);
        assertEquals(page.book.getBookItem().mName, title.getText().toString());
        // The title must have been laid out with a height, and its bottom must be no lower than
        // the top of the tabs.
        assertTrue(title.getHeight() > 0 && bottom(title) <= top(tabs));
        for (String tab : new String[]{"书签", "想法", "目录"}) {
            assertTrue(tab, Views.withText(tabs, tab).isShown());
        }
        View chapter = row(ReaderScreen.shownText("第2章 标题2"));
        View list = (View) chapter.getParent();
        // The list starts below the tabs and fills more than two thirds of the window. On a
        // 640dp-high screen at xxhdpi (×3) the window is 1920 px, so the list must be more than
        // 1280 px high.
        assertTrue(top(list) >= bottom(tabs) && list.getHeight() > list.getRootView().getHeight() * 2 / 3);
        // At xxhdpi's factor of 3, 100 to 200 px is about 33 to 67 dp, roughly a finger's height.
        assertTrue(chapter.getHeight() > 100 && chapter.getHeight() < 200);
        frames(list.getRootView());
        ReaderScreen.press(chapter);
        // Chapter indexes count from zero, so 第2章 is index 1.
        assertEquals(1, page.layoutCore.getChapIndexCur());

        // Catalog > bookmarks > the bookmark: its text, date and percent.
        reader.tap(0.5f, 0.5f);
        reader.click("目录");
        // Switching to the bookmarks tab slides the pager; frames lets it settle before the
        // bookmark row is looked up.
        ReaderScreen.press(Views.withText(ReaderScreen.shown(R.id.aliquot_ex), "书签"));
        frames(ReaderScreen.shown(R.id.aliquot_ex).getRootView());
        View mark = row(ReaderScreen.shownText(marks.get(0).mSummary));
        assertTrue(((TextView) mark.findViewById(R.id.item_content_date_id)).getText().toString().startsWith(
                new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date(marks.get(0).mDate))));
        // mPercent is a fraction: 0.0123 is shown as "1.23%".
        assertEquals(String.format("%.2f%%", marks.get(0).mPercent * 100),
                ((TextView) mark.findViewById(R.id.item_content_p_id)).getText().toString());
        assertTrue(mark.getHeight() < 300);
        ReaderScreen.press(mark);
        // Pressing the bookmark from chapter 2 must bring back exactly the position recorded
        // before it was made.
        assertEquals(marked, page.layoutCore.getPosition());
        reader.close();
    }

    /** The list's row holding the view. */
    private static View row(View v) {
        // The row is the ancestor whose parent is the ListView itself.
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static int top(View v) {
        int[] at = new int[2];
        // getLocationInWindow fills in {x, y}; only y is used here.
        v.getLocationInWindow(at);
        return at[1];
    }

    private static int bottom(View v) {
        return top(v) + v.getHeight();
    }

    /** Frames drawn as a phone draws them, so the tabs' pager settles on its page; the last one to png if given. */
    /** Frames drawn while the pager slides to the tab tapped. */
    private static void frames(View root) {
        // Drawing into an offscreen bitmap runs the views' draw pass on every frame, as the pager
        // needs to move. Forty frames of 16 ms cover 640 ms of looper time.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(bitmap));
        }
    }
}
