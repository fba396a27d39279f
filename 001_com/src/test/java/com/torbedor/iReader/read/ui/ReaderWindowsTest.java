/*
 * Drives the reader's menu and the windows it opens through a book opened fresh for each test,
 * then checks the reading config and render config that the presses leave behind. openBook starts
 * the app, writes a two-chapter text file into the app's files folder and opens it, so every test
 * begins on a page with no window showing. Each test opens a window by its menu index: 1 for the
 * font window, 3 for brightness and 5 for the catalog. It then presses views found by id or text
 * and closes the reader at the end.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Config.OrderedItem;
import com.torbedor.iReader.fileDownload.UI.ActivityAllFont;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.vellelor.iReader.start.AppStart;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reader's pop-up windows as its menu opens them (the app started from its launcher): the font
 * window's size buttons and the brightness window's buttons change the reading config.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderWindowsTest {

    /**
     * The reader that openBook opens on the test book; each test closes it and may open the same
     * file again.
     */
    private ReaderScreen reader;

    @Before
    public void openBook() throws Exception {
        NewProcess.start();
        AppStart.launch();
        // Two chapters are needed because the catalog check later looks for the second chapter's
        // entry.
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "windows.txt"),
                ReadBookTest.chapters(2, 100).getBytes("UTF-8"));
        reader = ReaderScreen.open(txt.getPath());
    }

    /** The menu over the page: the page keeps its full size behind it, its head shows at the top and its items at the bottom, and a tap on the page between them closes it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void menuLiesOverTheWholePageAndATapBetweenItsBarsClosesIt() {
        // A tap at the page's centre opens the menu; this test's qualifiers fix a 360x640 dp
        // screen, so the quarter-height checks below have a known size.
        reader.tap(0.5f, 0.5f);
        // isShowing is asked with the same id here and after the closing tap, so the two checks
        // cover one window.
        assertTrue(reader.fragment.getWindowControl().isShowing(900000000));
        android.view.View window = reader.activity.getWindow().getDecorView();
        // Equal heights show that the menu lies over the page rather than shrinking it.
        assertEquals(window.getHeight(), reader.fragment.bookView.getHeight());
        for (int id : new int[] {R.id.read_back, R.id.read_more, R.id.menu_head_item_tts}) {
            android.view.View head = ReaderScreen.shown(id);
            // Each head item must be laid out (non-zero width) and must end within the top
            // quarter: with a 1920 px window (640 dp at xxhdpi's 3x) it must end above 480 px.
            assertTrue(head.getWidth() > 0 && head.getBottom() < window.getHeight() / 4);
        }
        int[] at = new int[2];
        // The 目录 item's top, in window coordinates, must fall below three quarters of the height,
        // which puts it in the bottom bar.
        ReaderScreen.shownText("目录").getLocationInWindow(at);
        assertTrue(at[1] > window.getHeight() * 3 / 4);

        // At 40% of the height the tap lands between the head and the bottom items, on the page
        // itself.
        reader.tap(0.5f, 0.4f);
        assertFalse(reader.fragment.getWindowControl().isShowing(900000000));
        reader.close();
    }

    @Test
    public void fontWindowSizeButtons() {
        reader.openFromMenu(1);
        TextView size = (TextView) ReaderScreen.shown(R.id.font_size_current);
        // The starting size is read from the label, so the check holds whatever size the config
        // starts at.
        int before = Integer.parseInt(size.getText().toString());
        ReaderScreen.press(ReaderScreen.shown(R.id.font_size_add));

        // One press of the add button raises both the label and the render config's font size by
        // exactly one, so 18 becomes 19.
        assertEquals(String.valueOf(before + 1), size.getText().toString());
        assertEquals(before + 1, reader.fragment.configChanger.getRenderConfig().getFontSize());
        reader.close();
    }

    /** The font window's traditional-characters switch: the page, and the catalog of the book opened again, show traditional forms. */
    @Test
    public void fontWindowTraditionalCharacters() {
        reader.openFromMenu(1);
        ReaderScreen.press(ReaderScreen.shown(R.id.read_style_language));
        // The switch takes effect at once: the current page text is checked before any reopening.
        assertTrue(reader.fragment.layoutCore.getPageContent().contains("這是第1章的第0行文字。"));
        // The file path is taken before close, because only the reopened reader is used
        // afterwards.
        String path = reader.fragment.book.getBookItem().mFile;
        reader.close();

        // Reopening shows that the choice is kept in the config, not only on the page that was
        // open.
        ReaderScreen again = ReaderScreen.open(path);
        assertTrue(again.fragment.layoutCore.getPageContent().contains("這是第1章的第0行文字。"));
        // Index 5 opens the catalog, whose chapter titles must also show traditional forms.
        again.openFromMenu(5);
        assertTrue(ReaderScreen.shownText("第2章 標題2") != null);
        again.close();
        // The language is switched back because the choice stays in the shared reading config.
        ConfigMgr.getInstance().getReadConfig().changeLanguage(false);
    }

    /** The font window's 字体 opens the fonts page, and its 更多设置 the reading settings. */
    @Test
    public void fontWindowOpensTheFontsAndTheReadingSettings() {
        reader.openFromMenu(1);
        ReaderScreen.press(ReaderScreen.shown(R.id.goto_font_textview));
        // The shadow records the intent instead of starting the fonts page, and only its target
        // class is compared.
        assertEquals(ActivityAllFont.class.getName(), shadowOf(reader.activity).getNextStartedActivity().getComponent().getClassName());

        reader.openFromMenu(1);
        ReaderScreen.press(ReaderScreen.shown(R.id.menu_setting_tv));
        assertEquals(ActivityReaderSetting.class.getName(), shadowOf(reader.activity).getNextStartedActivity().getComponent().getClassName());
        reader.close();
    }

    /**
     * A theme and a page-turn choice pressed in the font window become the reading config; its
     * 自定义 of the themes opens the custom colours, where a background pressed becomes the page's,
     * and its 自定义 of the styles the custom distances, where a touch on the 行距 bar sets the line space.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void fontWindowThemeAndPageTurnTakeEffect() {
        // The page's surface size, which a phone's GL thread reports (the host runs none): the colours window sizes its items by it.
        ReflectionHelpers.setField(reader.fragment, "lastTouchX", reader.fragment.bookView.getWidth());
        ReflectionHelpers.setField(reader.fragment, "lastTouchRawY", reader.fragment.bookView.getHeight());
        reader.openFromMenu(1);
        android.view.ViewGroup themes = (android.view.ViewGroup) ReaderScreen.shown(R.id.read_Theme);
        // Child 1 is the second theme; its tag holds the OrderedItem whose thumb name the config
        // must take on.
        android.view.View theme = themes.getChildAt(1);
        ReaderScreen.press(theme);
        assertEquals(((OrderedItem) theme.getTag()).thumb, ConfigMgr.getInstance().getReadConfig().mUseTheme);

        ReaderScreen.press(ReaderScreen.shown(R.id.pageturn_effect_full_id));
        // The full-page turn choice stores mode 2 in the reading config.
        assertEquals(2, ConfigMgr.getInstance().getReadConfig().mBookEffectMode);

        ReaderScreen.press(ReaderScreen.shown(R.id.read_Theme_more_cb));
        android.view.ViewGroup colours = (android.view.ViewGroup) ReaderScreen.shown(R.id.window_theme_back_color_layout);
        // The third colour in the second row of the custom colours grid.
        android.view.View colour = ((android.view.ViewGroup) colours.getChildAt(1)).getChildAt(2);
        // A frame drawn, as a phone draws them: the rows end the scroll to the chosen colour as they draw.
        colours.getRootView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888)));
        ReaderScreen.press(colour);
        // Picking a custom colour moves the theme to theme_user, and the colour view's tag is the
        // value the render config's background takes.
        assertEquals("theme_user", ConfigMgr.getInstance().getReadConfig().mUseTheme);
        assertEquals(colour.getTag(), reader.fragment.configChanger.getRenderConfig().getBgColor());
        ReaderScreen.press(ReaderScreen.shown(R.id.window_theme_setting_back));

        // read_style_more_cb is the styles' 自定义, which opens the custom distances window.
        ReaderScreen.press(ReaderScreen.shown(R.id.read_style_more_cb));
        Line_SeekBar line = (Line_SeekBar) ReaderScreen.shown(R.id.read_line);
        int before = line.getProgress();
        ReaderScreen.press(line);
        assertTrue(line.getProgress() != before);
        // The line space is the bar's progress divided by 10, so progress 15 gives 1.5.
        assertEquals(line.getProgress() / 10f, reader.fragment.configChanger.getRenderConfig().getLineSpace(), 0.001f);
        // Changing a distance moves the style to theme_user, as a custom colour did for the theme.
        assertEquals("theme_user", ConfigMgr.getInstance().getReadConfig().mUseStyle);
        reader.close();
    }

    @Test
    public void brightnessWindowButtonTurnsOffSystemBrightness() {
        // Brightness starts at one half with auto brightness on, so the right button's effect on
        // both can be seen.
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        config.changeBrightnessTo(0.5f);
        config.mEnableAutoBrightness = true;
        reader.openFromMenu(3);
        Line_SeekBar bar = (Line_SeekBar) ReaderScreen.shown(R.id.read_bright_adjust_group_id);
        // The click goes to the bar's own right button, not to a touch on the bar.
        bar.getRightButton().performClick();
        // The main looper gets 300 ms, so work the click posts can run before the config is read.
        ReaderScreen.idle(300);

        // The right button raises brightness above the starting 0.5 and turns system brightness
        // off.
        assertTrue(config.mBrightness > 0.5f);
        assertFalse(config.mEnableAutoBrightness);
        reader.close();
    }
}
