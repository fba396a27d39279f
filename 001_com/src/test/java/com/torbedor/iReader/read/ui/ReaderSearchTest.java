package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Full-text search in the open book: the search window lists the places of a word, and a place
 * chosen from the list is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSearchTest {

    @Test
    public void searchListsPlacesAndGoesToOne() throws Exception {
        ReaderScreen.startApp();
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "search.txt"),
                (ReadBookTest.chapters(3, 100) + "宝藏在此处。\n").getBytes("UTF-8"));
        ReaderScreen reader = ReaderScreen.open(txt.getPath());
        reader.key(KeyEvent.KEYCODE_SEARCH);
        ((EditText) ReaderScreen.shown(R.id.search_edit_id)).setText("宝藏");
        ReaderScreen.shown(R.id.search_tv).performClick();
        ReaderScreen.idle(1000);
        ListView places = (ListView) ReaderScreen.shown(R.id.reading__search_text_view__result);
        assertEquals(1, places.getAdapter().getCount());
        places.performItemClick(places.getChildAt(0), 0, places.getItemIdAtPosition(0));
        ReaderScreen.idle(500);
        assertEquals(2, reader.fragment.layoutCore.getChapIndexCur());
        assertTrue(reader.fragment.layoutCore.getPageContent().contains("宝藏在此处。"));
        reader.close();
    }
}
