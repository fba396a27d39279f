/*
 * Tests full-text search in a three-chapter book through the search key's window. A word appended
 * after the last chapter must have a single place, in the last chapter. A word found on every line
 * must list all 300 places in book order, even when the search starts from the last chapter.
 * search types the word, presses the search button and returns the result list. Choosing an item
 * moves the layout core to that place, after which the search bar's next, prev and quick buttons
 * are pressed by finger.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.read.Search.SearchItem;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Full-text search in the open book: the search window lists the places of a word, all of them in
 * book order wherever the reader is, and a place chosen from the list is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSearchTest {

    @Test
    public void searchListsPlacesAndGoesToOne() throws Exception {
        ReaderScreen.startApp();
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "search.txt"),
                (ReadBookTest.chapters(3, 100) + "宝藏在此处。\n").getBytes("UTF-8"));
        ReaderScreen reader = ReaderScreen.open(txt.getPath());
        ListView places = search(reader, "宝藏");
        assertEquals(1, places.getAdapter().getCount());
        places.performItemClick(places.getChildAt(0), 0, places.getItemIdAtPosition(0));
        ReaderScreen.idle(500);
        assertEquals(2, reader.fragment.layoutCore.getChapIndexCur());
        assertTrue(reader.fragment.layoutCore.getPageContent().contains("宝藏在此处。"));

        // From the last chapter, a word of every line: all 300 places, in book order.
        reader.key(KeyEvent.KEYCODE_BACK);
        places = search(reader, "文字");
        // Three chapters of 100 lines, each line containing 文字, give 3 × 100 = 300 places.
        assertEquals(300, places.getAdapter().getCount());
        for (int i = 1; i < 300; i++) {
            // comparePosition is positive when its first position lies after its second, so each
            // item must come strictly after the one before it.
            assertTrue(core.comparePosition(((SearchItem) places.getAdapter().getItem(i)).mSearchPositionS,
                    ((SearchItem) places.getAdapter().getItem(i - 1)).mSearchPositionS) > 0);
        }
        places.performItemClick(places.getChildAt(0), 0, places.getItemIdAtPosition(0));
        ReaderScreen.idle(500);
        assertEquals(0, reader.fragment.layoutCore.getChapIndexCur());
        assertTrue(reader.fragment.layoutCore.getPageContent().contains("这是第1章的第0行文字。"));

        // The bar over the place shown, by finger: next and back a page of places, and the search icon opens the list again.
        String page = reader.fragment.layoutCore.getPageContent();
        ReaderScreen.press(ReaderScreen.shown(R.id.search_next));
        assertNotEquals(page, reader.fragment.layoutCore.getPageContent());
        ReaderScreen.press(ReaderScreen.shown(R.id.search_prev));
        // Going back a page must return to exactly the page that was shown before next.
        assertEquals(page, reader.fragment.layoutCore.getPageContent());
        ReaderScreen.press(ReaderScreen.shown(R.id.search_quick));
        assertTrue(ReaderScreen.shown(R.id.reading__search_text_view__result) != null);
        reader.close();
    }

    private static ListView search(ReaderScreen reader, String word) {
        // The search key opens the search window; setText replaces any word left there from an
        // earlier search.
        reader.key(KeyEvent.KEYCODE_SEARCH);
        ((EditText) ReaderScreen.shown(R.id.search_edit_id)).setText(word);
        ReaderScreen.press(ReaderScreen.shown(R.id.search_tv));
        // Gives the results time to fill the list before it is returned.
        ReaderScreen.idle(400);
        return (ListView) ReaderScreen.shown(R.id.reading__search_text_view__result);
    }
}
