/*
 * Opens a generated text book in the reader and checks the settings reached from the menu and its
 * windows: the night theme, the rest reminder, orientation and auto-scroll. Each test starts the
 * app itself and closes its readers before it ends. Native graphics mode gives bitmaps real pixel
 * values, which the night-mode check reads and compares.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.torbedor.iReader.read.Config.ConfigChanger;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Reading settings in the open book: font size, line spacing, background theme, night mode and
 * orientation change the reading config and the layout the engine is given; auto-scroll turns
 * the pages; the rest reminder comes when reading time is up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingSettingsTest {

    @Test
    public void settingsChangeTheLayout() throws Exception {
        ReaderScreen.startApp();
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.txt"),
                ReadBookTest.chapters(2, 200).getBytes("UTF-8"));
        ReaderScreen reader = ReaderScreen.open(txt.getPath());
        // The background pixel at (1,1) is read before night mode is chosen, so a change of colour
        // can be seen.
        int day = reader.fragment.layoutCore.getBgBitmap().getPixel(1, 1);
        reader.tap(0.5f, 0.5f);
        reader.click("夜间");
        // Two seconds of idle let the theme switch and the new background be drawn.
        ReaderScreen.idle(2000);
        // Night themes are the ids that begin with theme_bg_yejian.
        assertTrue(ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian"));
        assertNotEquals(day, reader.fragment.layoutCore.getBgBitmap().getPixel(1, 1));
        reader.close();

        // A rest reminder after a minute of reading (the setting page stores the minutes).
        new ConfigChanger().restMindTimeTo(1);
        // The book is opened after the minute is stored, so the new reader times the reading
        // against it.
        ReaderScreen again = ReaderScreen.open(txt.getPath());
        // 61 seconds on the main looper pass the one-minute mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Intent reminder = null;
        // Every started intent is drained, since the app may start other screens too; the last one
        // that names Activity_RestMinder is kept.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && Activity_RestMinder.class.getName().equals(started.getComponent().getClassName())) {
                reminder = started;
            }
        }
        assertTrue(reminder != null);
        // By finger: 不再提示 ticked, then 我知道了, and no reminder comes again.
        Activity_RestMinder rest = Robolectric.buildActivity(Activity_RestMinder.class, reminder).setup().get();
        ReaderScreen.press(rest.findViewById(R.id.restminder_no_id));
        ReaderScreen.press(rest.findViewById(R.id.yes_btn_id));
        // Ticking 不再提示 stores 0 as the rest time, and with 0 no reminder comes again.
        assertEquals(0, ConfigMgr.getInstance().getReadConfig().mRestMindTime);
        assertTrue(rest.isFinishing());
        again.close();
    }

    /** The rest reminder, left alone, closes by itself after its rest time. */
    @Test
    public void restReminderClosesByItself() throws Exception {
        ReaderScreen.startApp();
        Intent reminder = new Intent(RuntimeEnvironment.getApplication(), Activity_RestMinder.class)
                .putExtra("bname", "Rain").putExtra("bid", 1);
        Activity_RestMinder rest = Robolectric.buildActivity(Activity_RestMinder.class, reminder).setup().get();
        // Up to 100 rounds of a 100 ms sleep, each followed by running the main looper's due
        // tasks, give the reminder about ten seconds to finish.
        for (int i = 0; i < 100 && !rest.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(rest.isFinishing());
    }

    @Test
    public void orientationAndAutoScroll() throws Exception {
        ReaderScreen.startApp();
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "auto.txt"),
                ReadBookTest.chapters(3, 300).getBytes("UTF-8"));
        ReaderScreen reader = ReaderScreen.open(txt.getPath());
        // The reader opens in portrait, so the switch below must change it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.activity.getRequestedOrientation());
        reader.openFromMenu(1);
        // adjust_screen_ll in the font window switches the orientation.
        ReaderScreen.press(ReaderScreen.shown(R.id.adjust_screen_ll));
        ReaderScreen.idle(500);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.activity.getRequestedOrientation());
        // mScreenDirection 1 goes with the landscape request.
        assertEquals(1, ConfigMgr.getInstance().getReadConfig().mScreenDirection);

        // The position is recorded so that movement under auto-scroll can be seen.
        String position = reader.fragment.layoutCore.getPosition();
        reader.openFromMenu(1);
        ReaderScreen.press(ReaderScreen.shown(R.id.auto_read_ll));
        ReaderScreen.idle(3000);
        assertTrue(reader.fragment.layoutCore.mIsAutoScrolling);
        assertNotEquals(position, reader.fragment.layoutCore.getPosition());

        // A tap on the page opens the speed window: 加速 changes the speed, the mode switch closes
        // the window and the pages go on turning, 退出 leaves auto-scroll.
        int speed = ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed;
        int mode = ConfigMgr.getInstance().getReadConfig().mAutoScrollMode;
        reader.tap(0.5f, 0.5f);
        ReaderScreen.press(ReaderScreen.shown(R.id.tv_accelerate));
        // 加速 lowers the stored speed value by one, so 5 becomes 4.
        assertEquals(speed - 1, ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed);
        ReaderScreen.press(ReaderScreen.shown(R.id.menu_auto_scroll_page_type_id));
        assertNotEquals(mode, ConfigMgr.getInstance().getReadConfig().mAutoScrollMode);
        // shown gives null for a view that is not on screen, so this shows the speed window has
        // closed.
        assertNull(ReaderScreen.shown(R.id.tv_accelerate));
        position = reader.fragment.layoutCore.getPosition();
        ReaderScreen.idle(3000);
        assertNotEquals(position, reader.fragment.layoutCore.getPosition());
        reader.tap(0.5f, 0.5f);
        // run_scroll_state is the 退出 button of the speed window.
        ReaderScreen.press(ReaderScreen.shown(R.id.run_scroll_state));
        assertFalse(reader.fragment.layoutCore.mIsAutoScrolling);
        assertNull(ReaderScreen.shown(R.id.run_scroll_state));
        reader.close();
    }
}
