package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * An idea written on selected text in the reader is kept with the book and read back in the
 * catalog panel's ideas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReaderIdeaTest {

    @Test
    public void ideaIsWrittenAndReadBack() throws Exception {
        ReaderScreen reader = openEditor();
        EditText note = (EditText) ReaderScreen.shown(R.id.share_edit_note);
        note.setText("我的想法");
        ReaderScreen.press(ReaderScreen.shown(R.id.zyeditor_tv_submit_fullscreen));
        ArrayList<BookHighLight> ideas = DBAdapter.getInstance().queryHighLightsList(reader.fragment.book.getBookItem().mID);
        assertEquals(1, ideas.size());
        assertEquals("我的想法", ideas.get(0).remark);
        reader.close();

        ReaderScreen again = ReaderScreen.open(new File(RuntimeEnvironment.getApplication().getFilesDir(), "idea.txt").getPath());
        again.tap(0.5f, 0.5f);
        again.click("目录");
        again.click("想法");
        assertNotNull(again.shownText("我的想法"));
        again.close();
    }

    /** Ideas on the same paragraph number of two chapters are both marked when the book is read. */
    @Test
    public void ideasOfTwoChaptersOnTheSameParagraphAreBothKept() throws Exception {
        ReaderScreen.startApp();
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "two.txt"),
                ReadBookTest.chapters(2, 100).getBytes("UTF-8"));
        ReaderScreen reader = ReaderScreen.open(txt.getPath());
        long bookId = reader.fragment.book.getBookItem().mID;
        reader.close();
        for (int chapter = 1; chapter <= 2; chapter++) {
            storeIdea(bookId, chapter, "想法" + chapter);
        }

        ReaderScreen again = ReaderScreen.open(txt.getPath());
        IdeaManager ideas = org.robolectric.util.ReflectionHelpers.getField(again.fragment, "ideaManager");
        assertTrue(ideas.hasIdeaInParagraph(1, 3));
        assertTrue(ideas.hasIdeaInParagraph(2, 3));
        again.close();
    }

    /** An idea deleted from the book no longer marks its paragraph. */
    @Test
    public void deletedIdeaNoLongerMarksItsParagraph() throws Exception {
        ReaderScreen.startApp();
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.txt"),
                ReadBookTest.chapters(2, 100).getBytes("UTF-8"));
        ReaderScreen reader = ReaderScreen.open(txt.getPath());
        long bookId = reader.fragment.book.getBookItem().mID;
        reader.close();
        storeIdea(bookId, 1, "想法");

        ReaderScreen again = ReaderScreen.open(txt.getPath());
        IdeaManager ideas = org.robolectric.util.ReflectionHelpers.getField(again.fragment, "ideaManager");
        assertTrue(ideas.hasIdeaInParagraph(1, 3));
        again.fragment.book.deleteIdea(DBAdapter.getInstance().queryHighLightsList(bookId).get(0));
        assertFalse(ideas.hasIdeaInParagraph(1, 3));
        again.close();
    }

    /** A remark as the ideas lists format it: a bold span holding an empty colored one stays bold and uncolored. */
    @Test
    public void remarkKeepsItsStyleAroundAnEmptySpan() throws Exception {
        Spanned remark = ZyEditorHelper.fromHtml("<span style=\"font-weight:bold\">我的<span style=\"color:#ff0000\"></span>想法</span>");
        assertEquals("我的想法", remark.toString());
        StyleSpan[] bold = remark.getSpans(0, remark.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(0, remark.getSpanStart(bold[0]));
        assertEquals(4, remark.getSpanEnd(bold[0]));
        assertEquals(0, remark.getSpans(0, remark.length(), ForegroundColorSpan.class).length);
    }

    /** A remark colored with a three-digit hex color, which the color parser does not read, keeps its text's own color. */
    @Test
    public void remarkWithAShortHexColorStaysVisible() throws Exception {
        Spanned remark = ZyEditorHelper.fromHtml("<span style=\"color:#f00\">我的想法</span>");
        assertEquals("我的想法", remark.toString());
        assertEquals(0, remark.getSpans(0, remark.length(), ForegroundColorSpan.class).length);
    }

    /** A remark sized in fractional pixels, which the size parser does not read, keeps its text's own size. */
    @Test
    public void remarkWithAFractionalSizeStaysVisible() throws Exception {
        Spanned remark = ZyEditorHelper.fromHtml("<span style=\"font-size:14.5px\">我的想法</span>");
        assertEquals("我的想法", remark.toString());
        assertEquals(0, remark.getSpans(0, remark.length(), AbsoluteSizeSpan.class).length);
    }

    /** An idea on the third paragraph of a chapter, stored as the book's notes are. */
    private static void storeIdea(long bookId, int chapter, String remark) {
        BookHighLight h = new BookHighLight();
        h.bookId = bookId;
        h.positionS = "chap" + chapter + ":3";
        h.positionE = "chap" + chapter + ":9";
        h.summary = "这是第" + chapter + "章的第3行文字。";
        h.remark = remark;
        h.mIdea = new ParagraphIdeaBean();
        h.mIdea.chapterId = chapter;
        h.mIdea.paragraphId = 3;
        DBAdapter.getInstance().insertHighLight(h);
    }

    /** The editor's × closes it. */
    @Test
    public void ideaEditorClosesWithItsCross() throws Exception {
        ReaderScreen reader = openEditor();
        ReaderScreen.press(ReaderScreen.shown(R.id.iv_idea_close));
        assertNull(ReaderScreen.shown(R.id.share_edit_note));
        reader.close();
    }

    /** A book opened from the start, some text selected and the toolbar's 想法 pressed: the idea editor. */
    private static ReaderScreen openEditor() throws Exception {
        ReaderScreen.startApp();
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "idea.txt"),
                ReadBookTest.chapters(2, 100).getBytes("UTF-8"));
        ReaderScreen reader = ReaderScreen.open(txt.getPath());
        reader.longPress(0.3f, 0.3f);
        ReaderScreen.press(reader.activity.findViewById(R.id.tex_read_highlight_note));
        return reader;
    }
}
