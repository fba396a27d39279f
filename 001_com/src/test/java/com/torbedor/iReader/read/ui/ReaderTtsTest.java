package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torbedor.iReader.fileDownload.UI.ActivityPluginMain;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Listening by TTS: the reader's TTS button asks for the voice engine plugin; while it is not
 * installed, the user is offered to install it and taken to the plugin's download page.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTtsTest {

    @Test
    public void ttsAsksForTheVoicePlugin() throws Exception {
        ReaderScreen.startApp();
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tts.txt"),
                ReadBookTest.chapters(2, 100).getBytes("UTF-8"));
        ReaderScreen reader = ReaderScreen.open(txt.getPath());
        reader.tap(0.5f, 0.5f);
        reader.activity.findViewById(R.id.menu_head_item_tts).performClick();
        // the plugin is looked for on a thread of its own
        String title = reader.activity.getString(R.string.install_tts_plugin);
        for (int i = 0; i < 50 && reader.shownText(title) == null; i++) {
            ReaderScreen.idle(100);
        }
        assertNotNull(reader.shownText(title));
        reader.click("安装");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityPluginMain.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringArrayExtra("downloads")[0].endsWith("plugin_tts"));
        reader.close();
    }
}
