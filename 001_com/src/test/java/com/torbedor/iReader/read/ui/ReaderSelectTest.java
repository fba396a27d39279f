package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;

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
        String selected = reader.fragment.layoutCore.getHighlightContent(-1, 0);
        assertTrue(selected.length() > 0);
        ReaderScreen.press(reader.activity.findViewById(R.id.tex_read_highlight_copy));
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(selected, clip.getText().toString());

        reader.longPress(0.3f, 0.3f);
        ReaderScreen.press(reader.activity.findViewById(R.id.tex_read_highlight_green));
        ArrayList<BookHighLight> lines = DBAdapter.getInstance().queryHighLightsList(reader.fragment.book.getBookItem().mID);
        assertEquals(1, lines.size());
        assertEquals(selected, lines.get(0).summary);
        assertEquals(-11093194, lines.get(0).color);
        reader.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        reader.tap(0.5f, 0.5f);
        reader.click("目录");
        reader.click("想法");
        reader.click(selected);
        assertTrue(reader.fragment.layoutCore.getPageContent().contains(selected));
        reader.close();
    }

    /** The selection's share button shows the selected text on the share card dated today; shared on to WeChat, missing here, it is refused. */
    @Test
    public void selectionIsShared() throws Exception {
        ReaderScreen reader = open();
        reader.longPress(0.3f, 0.3f);
        reader.activity.findViewById(R.id.tex_read_highlight_share).performClick();
        ReaderScreen.idle(500);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UIShareCard);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        android.widget.TextView date = ShadowDialog.getLatestDialog().findViewById(R.id.id_share_time);
        assertEquals(com.torbedor.iReader.tools.Util.getDateStr(new java.util.Date()), date.getText().toString());
        // Shared on from the card to WeChat, which this phone lacks: a toast says it can't share.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_share).performClick();
        ReaderScreen.idle(500);
        reader.click("微信");
        android.view.ViewGroup toast = (android.view.ViewGroup) ShadowToast.getLatestToast().getView();
        assertEquals(reader.activity.getString(R.string.WXAppInstalled_noSpace), ((android.widget.TextView) toast.getChildAt(0)).getText().toString());
        reader.close();
    }
}
