/*
 * Opens a generated text book, long-presses to select text, and checks the selection toolbar.
 * Without the plugin, tex_read_highlight_baike starts an activity whose url carries the encoded
 * selection. With plugin_dict installed through InstalledPlugin and its word list written, a
 * listed word shows its meaning and a 百科 button under it. The Signed shadow in Config lets the
 * written manifest pass the decryption check, and the After method removes the plugin so later
 * tests start without it.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torbedor.iReader.plugin.PluginUtil;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Looking up selected text: without the dictionary plugin, the selection toolbar's encyclopedia
 * entry opens the look-up page for the selected words; with it, the toolbar shows the meaning
 * of a word its word list has.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = InstalledPlugin.Signed.class, instrumentedPackages = "com.torbedor.iReader.tools")
public class ReaderDictTest {

    @After
    public void uninstall() {
        InstalledPlugin.uninstall("plugin_dict");
    }

    @Test
    public void selectionIsLookedUp() throws Exception {
        ReaderScreen.startApp();
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "dict.txt"),
                ReadBookTest.chapters(2, 100).getBytes("UTF-8"));
        ReaderScreen reader = ReaderScreen.open(txt.getPath());
        // The long press at 30% of width and height selects text, and getHighlightContent(-1, 0)
        // gives the selection that the url is later checked against.
        reader.longPress(0.3f, 0.3f);
        String selected = reader.fragment.layoutCore.getHighlightContent(-1, 0);
        // Drains the queue of started activities, so the next getNextStartedActivity returns only
        // the one the toolbar starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        // the toolbar's last entry is reached by a sideways scroll
        ReaderScreen.shown(R.id.highlight_icon_scroll_layout).scrollTo(10000, 0);
        ReaderScreen.press(ReaderScreen.shown(R.id.tex_read_highlight_baike));
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(page);
        // The selection is URL-encoded as UTF-8, so its Chinese characters appear percent-encoded
        // in the url.
        assertTrue(page.getStringExtra("url").contains("word=" + URLEncoder.encode(selected, "UTF-8")));
        reader.close();
    }

    @Test
    public void selectedWordShowsItsMeaning() throws Exception {
        ReaderScreen.startApp();
        // The manifest is the exact text the Signed shadow accepts. The word list has one
        // tab-separated entry, and its last two fields show as "n.\n苹果".
        InstalledPlugin.install("plugin_dict", "{\"name\":\"plugin_dict\",\"cfgName\":\"plugin_dict\",\"version\":\"1\"}");
        InstalledPlugin.write(new File(PluginUtil.getPlugDir("plugin_dict"), "dict/dict.txt"), "apple\tn.\t苹果\n");
        StringBuilder words = new StringBuilder("第1章 单词\n");
        // The first 8 lines after the heading read "Apple" and the rest "pear", so a press near
        // the top hits Apple and one near the bottom hits pear. The list holds "apple" in lower
        // case, so Apple's meaning showing proves the lookup ignores case.
        for (int i = 0; i < 100; i++) {
            words.append(i < 8 ? "Apple\n" : "pear\n");
        }
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "words.txt"),
                words.toString().getBytes("UTF-8"));
        ReaderScreen reader = ReaderScreen.open(txt.getPath());

        reader.longPress(0.3f, 0.15f);
        assertEquals("Apple", reader.fragment.layoutCore.getHighlightContent(-1, 0).trim());
        // the meaning shows whole in the toolbar
        android.view.View meaning = ReaderScreen.shownText("n.\n苹果");
        android.graphics.Rect seen = new android.graphics.Rect();
        // The visible rect equals the view's height only if nothing clips it, which is what
        // showing the meaning whole means here.
        assertTrue(meaning.getGlobalVisibleRect(seen) && seen.height() == meaning.getHeight() && meaning.getHeight() > 0);

        // under it, 百科 with a finger's size looks the word up
        android.view.View more = ReaderScreen.shown(R.id.dict_baidu);
        int meaningBottom = seen.bottom;
        assertEquals("百科", ((android.widget.TextView) more).getText().toString());
        // seen is reused for the button. meaningBottom was saved first, so the button must start
        // at or below the meaning's bottom.
        assertTrue(more.getGlobalVisibleRect(seen) && seen.height() == more.getHeight() && seen.top >= meaningBottom);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        ReaderScreen.press(more);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Here the url carries the selected word unencoded, followed by another parameter.
        assertTrue(page.getStringExtra("url").contains("word=Apple&"));

        // a tap puts the selection away; then a word further down
        reader.tap(0.5f, 0.95f);
        reader.longPress(0.3f, 0.8f);
        assertEquals("pear", reader.fragment.layoutCore.getHighlightContent(-1, 0).trim());
        // a word the list has not: the toolbar shows no meaning
        assertNotNull(ReaderScreen.shown(R.id.tex_read_highlight_baike));
        // For a word missing from the list, dict_scroll is absent while the encyclopedia entry
        // still shows.
        assertNull(ReaderScreen.shown(R.id.dict_scroll));
        reader.close();
    }
}
