package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Looking up selected text: without the dictionary plugin, the selection toolbar's encyclopedia
 * entry opens the look-up page for the selected words.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderDictTest {

    @Test
    public void selectionIsLookedUp() throws Exception {
        ReaderScreen.startApp();
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "dict.txt"),
                ReadBookTest.chapters(2, 100).getBytes("UTF-8"));
        ReaderScreen reader = ReaderScreen.open(txt.getPath());
        reader.longPress(0.3f, 0.3f);
        String selected = reader.fragment.layoutCore.getHighlightContent(-1, 0);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        reader.activity.findViewById(R.id.tex_read_highlight_baike).performClick();
        ReaderScreen.idle(500);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(page);
        assertTrue(page.getStringExtra("url").contains("word=" + URLEncoder.encode(selected, "UTF-8")));
        reader.close();
    }
}
