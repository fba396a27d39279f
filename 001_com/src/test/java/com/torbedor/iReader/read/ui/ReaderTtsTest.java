/*
 * Tests read-aloud by TTS. The Config installs two shadows: InstalledPlugin.Signed, and Speech,
 * which records each sentence sent to TextToSpeech and treats none as finished until the test
 * calls the utterance listener's onDone itself. startReading installs the voice plugin with
 * SystemTtsPlay as its main class, opens the book, presses the TTS icon, accepts the dialog and
 * reports the engine initialised. The @After method uninstalls the plugin, so
 * ttsAsksForTheVoicePlugin starts without it. Broadcasts then stand in for the headset's and the
 * notification's buttons, and the fragment's TtsPlayController is read by reflection to check its
 * status.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.torbedor.iReader.Plug.Tts.SystemTtsPlay;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.fileDownload.UI.ActivityPluginMain;
import com.torbedor.iReader.read.Tts.TtsPlayController;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Listening by TTS: the reader's TTS button asks for the voice engine plugin; while it is not
 * installed, the user is offered to install it and taken to the plugin's download page. Once it is
 * installed, the page is read aloud sentence by sentence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InstalledPlugin.Signed.class, ReaderTtsTest.Speech.class},
        instrumentedPackages = "com.torbedor.iReader.tools")
public class ReaderTtsTest {

    @After
    public void uninstall() {
        InstalledPlugin.uninstall("plugin_tts");
    }

    @Test
    public void ttsAsksForTheVoicePlugin() throws Exception {
        ReaderScreen.startApp();
        ReaderScreen reader = openAndPressTts();
        // the plugin is looked for on a thread of its own
        String title = reader.activity.getString(R.string.install_tts_plugin);
        // The plugin check runs off the main thread, so this polls up to 50 × 100 ms, about five
        // seconds of looper time.
        for (int i = 0; i < 50 && reader.shownText(title) == null; i++) {
            ReaderScreen.idle(100);
        }
        assertNotNull(reader.shownText(title));
        reader.click("安装");
        // getNextStartedActivity returns the intent that the 安装 button started, without running
        // it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityPluginMain.class.getName(), next.getComponent().getClassName());
        // The first entry of the downloads array must name the TTS plugin.
        assertTrue(next.getStringArrayExtra("downloads")[0].endsWith("plugin_tts"));
        reader.close();
    }

    @Test
    public void pageIsReadSentenceBySentence() throws Exception {
        ReaderScreen reader = startReading();
        // The Speech shadow of the engine the reader created; the test uses it to finish
        // utterances and to check stop and shutdown.
        Speech engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        List<String> lines = new ArrayList<String>(Arrays.asList("第1章 标题1", "这是第1章的第0行文字。", "这是第1章的第1行文字。"));
        // Only the heading has been spoken, because the next sentence waits for onDone.
        assertEquals(lines.subList(0, 1), Speech.said);

        // the engine has said the sentence: the next one follows
        engine.getUtteranceProgressListener().onDone(Speech.utterance);
        ReaderScreen.idle(300);
        assertEquals(lines.subList(0, 2), Speech.said);
        // the headset's next key goes on to the next sentence
        Application app = RuntimeEnvironment.getApplication();
        // The action strings are used literally, so they must match what the app's receivers
        // register.
        app.sendBroadcast(new Intent("com.torbedor.iReader.mediabutton.nextmedia"));
        ReaderScreen.idle(300);
        assertEquals(lines, Speech.said);

        // the notification's play button pauses, and again resumes the sentence
        TtsPlayController tts = ReflectionHelpers.getField(reader.fragment, "ttsController");
        // The play/pause action is the package name with the action string appended; the same
        // broadcast both pauses and resumes.
        app.sendBroadcast(new Intent(app.getPackageName() + "com.torbedor.iReader.tts.play"));
        ReaderScreen.idle(300);
        assertEquals(TTSStatus.Pause, tts.getStatus());
        assertTrue(engine.isStopped());
        app.sendBroadcast(new Intent(app.getPackageName() + "com.torbedor.iReader.tts.play"));
        ReaderScreen.idle(300);
        assertEquals(TTSStatus.Play, tts.getStatus());
        // Resuming speaks the interrupted sentence again from its start, so the third line appears
        // twice in said.
        lines.add(lines.get(2));
        assertEquals(lines, Speech.said);

        // and its exit button stops reading
        app.sendBroadcast(new Intent(app.getPackageName() + "com.torbedor.iReader.tts.exit"));
        ReaderScreen.idle(300);
        assertFalse(tts.isPlayerActive());
        // Exit shuts the engine down, which goes beyond the stop checked for a pause.
        assertTrue(engine.isShutdown());
        reader.close();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void windowTimesAndExitsByFinger() throws Exception {
        ReaderScreen reader = startReading();
        // 定时 offers the times; the one chosen shows in the window
        ReaderScreen.press(ReaderScreen.shown(R.id.tts_timeout));
        ReaderScreen.press(reader.shownText("30分钟"));
        // Choosing 30分钟 starts a countdown that shows as 30:00.
        assertEquals("30:00", ((TextView) ReaderScreen.shown(R.id.tts_timeout_str)).getText().toString());
        // 退出 stops reading and closes the window
        TtsPlayController tts = ReflectionHelpers.getField(reader.fragment, "ttsController");
        ReaderScreen.press(reader.shownText("退出"));
        assertFalse(tts.isPlayerActive());
        // Once 退出 is pressed, the window's exit button is no longer shown anywhere, so the window
        // has closed.
        assertNull(ReaderScreen.shown(R.id.tts_exit));
        reader.close();
    }

    /** Read-aloud started from the reader head's TTS icon with the voice plugin installed, the device's engine up. */
    private static ReaderScreen startReading() throws Exception {
        ReaderScreen.startApp();
        InstalledPlugin.install("plugin_tts", "{\"name\":\"plugin_tts\",\"cfgName\":\"plugin_tts\",\"version\":\"2.1\","
                + "\"mainClass\":\"" + SystemTtsPlay.class.getName() + "\"}");
        // said is static and shared across tests, so it is cleared before each reading starts.
        Speech.said.clear();
        ReaderScreen reader = openAndPressTts();
        // on mobile data the user agrees to listen
        for (int i = 0; i < 50 && reader.shownText("确定") == null; i++) {
            ReaderScreen.idle(100);
        }
        reader.click("确定");
        // The engine is created only after the dialog is accepted, so this polls again until an
        // instance exists.
        for (int i = 0; i < 50 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; i++) {
            ReaderScreen.idle(100);
        }
        // the device's engine is up
        ((Speech) Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ReaderScreen.idle(500);
        return reader;
    }

    private static ReaderScreen openAndPressTts() throws Exception {
        File txt = ReaderScreen.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tts.txt"),
                ReadBookTest.chapters(2, 100).getBytes("UTF-8"));
        ReaderScreen reader = ReaderScreen.open(txt.getPath());
        reader.tap(0.5f, 0.5f);
        // The TTS icon sits in the menu head that the centre tap opened.
        ReaderScreen.press(reader.activity.findViewById(R.id.menu_head_item_tts));
        return reader;
    }

    /** The device's speech engine: a sentence takes until the test says it is done. */
    @Implements(TextToSpeech.class)
    public static class Speech extends ShadowTextToSpeech {
        /**
         * Static, so the test can read the record through the class; utterance holds the id of the
         * latest sentence.
         */
        static final List<String> said = new ArrayList<String>();
        static String utterance;

        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            super.speak(text, queueMode, params, null);
            said.add(text.toString());
            // The id is kept so the test can hand it to onDone, which reports that sentence as
            // finished.
            utterance = utteranceId;
            // Returns SUCCESS so the caller treats the sentence as accepted.
            return TextToSpeech.SUCCESS;
        }
    }
}
