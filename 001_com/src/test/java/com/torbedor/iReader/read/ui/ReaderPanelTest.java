package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookMark;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader's catalog panel: a bookmark made from the menu, the chapter list and the bookmark
 * list each lead to their place in the book.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderPanelTest {

    @Test
    public void catalogAndBookmarksLeadToTheirPlace() throws Exception {
        ReaderScreen.startApp();
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "panel.txt"),
                ReadBookTest.chapters(3, 200).getBytes("UTF-8"));
        ReaderScreen reader = ReaderScreen.open(txt.getPath());
        BookBrowserFragment page = reader.fragment;
        reader.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        String marked = page.layoutCore.getPosition();

        // More > add bookmark.
        reader.tap(0.5f, 0.5f);
        ReaderScreen.press(reader.activity.findViewById(R.id.read_more));
        reader.click(reader.activity.getString(R.string.menu_more_read_mark));
        ArrayList<BookMark> marks = DBAdapter.getInstance().queryBookMarksA(page.book.getBookItem().mID);
        assertEquals(1, marks.size());
        assertEquals(marked, marks.get(0).mPositon);

        // The menu stays open: catalog > chapter 3.
        reader.click("目录");
        reader.click("第2章 标题2");
        assertEquals(1, page.layoutCore.getChapIndexCur());

        // Catalog > bookmarks > the bookmark.
        reader.tap(0.5f, 0.5f);
        reader.click("目录");
        reader.click("书签");
        reader.click(marks.get(0).mSummary);
        assertEquals(marked, page.layoutCore.getPosition());
        reader.close();
    }
}
