/*
 * Drives the app from its start to the chapter selection pages, with a local HTTP host answering
 * the chapter-list, fee and audio requests. Each test starts the host, opens the page through the
 * same call the app's button makes, and runs the main looper until the page shows its label of
 * nothing selected. It then selects all chapters, presses download and checks the state of the
 * download managers. idle() moves the main looper on in 100 ms steps and gives background threads
 * a short real time between steps.
 */
package com.torbedor.iReader.batch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.Views;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.vellelor.iReader.start.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import testserver.LocalHost;

/**
 * The chapter selection of a comic or audio album: its chapter list is loaded from the server, all
 * are checked and handed to the download queue together.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchDownloadTest {

    @Before
    public void newProcess() {
        NewProcess.start();
    }

    @Test
    public void allChaptersOfAComicAreQueuedForDownload() throws Exception {
        AppStart.launch();
        // Drops the activities the launch recorded, so the next one read below is the one the
        // chapter selection starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        LocalHost host = LocalHost.start();
        try {
            // Book 9002 with two chapters, 1 and 2, both listed as free.
            host.answer("/api/cartoon_chaplist_update", "{\"attr\":{\"bookId\":\"9002\",\"bookName\":\"漫画\",\"author\":\"某\",\"cs\":\"1\",\"totalcp\":2,"
                    + "\"version\":1,\"timestamp\":1},\"freecp\":[1,2],\"chapters\":[{\"id\":1,\"chapterName\":\"第一话\",\"size\":10},"
                    + "{\"id\":2,\"chapterName\":\"第二话\",\"size\":10}]}");
            // The download button of the comic's chapter list (later than the quick-click guard).
            Thread.sleep(1600);
            CartoonUtil.showSelectionsFragment("9002", "", 0);
            idle(500);
            // Robolectric records a started Intent without starting it, so the activity is built
            // from the Intent by hand below.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(ActivityContainer.class.getName(), started.getComponent().getClassName());
            Activity page = Robolectric.buildActivity(ActivityContainer.class, started).setup().get();
            // Up to 50 rounds of idle(100), which is 5 s of looper time, until the label appears;
            // the label is taken as the sign that the chapter list reached the page.
            for (int i = 0; i < 50 && Views.withText(page.getWindow().getDecorView(), "已选 0 集") == null; i++) {
                idle(100);
            }

            Views.withText(page.getWindow().getDecorView(), "全选").performClick();
            idle(200);
            Views.withText(page.getWindow().getDecorView(), "下载").performClick();
            idle(500);

            // Both chapters must be in the comic download manager's download state; they need not
            // be finished.
            assertTrue(CartoonDownloadManager.getInstance().isPaintDownloading("9002", 1));
            assertTrue(CartoonDownloadManager.getInstance().isPaintDownloading("9002", 2));
        } finally {
            host.stop();
        }
    }

    @Test
    public void allChaptersOfAnAudioAlbumAreDownloaded() throws Exception {
        Activity main = AppStart.launch();
        // On Wi-Fi the download starts without asking about mobile data.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LocalHost host = LocalHost.start();
        try {
            // The fee answer points its audioUrl at the same host, so the third answer serves the
            // audio as 2048 zero bytes of audio/mpeg.
            host.answer("/api/voice_chapter_list", "{\"code\":0,\"body\":{\"detail\":{\"programList\":["
                    + "{\"programId\":1,\"programName\":\"第一集\"},{\"programId\":2,\"programName\":\"第二集\"}]}}}")
                    .answer("/api/voice_batch_fee", "{\"code\":0,\"body\":{\"status\":1,\"downLoadInfo\":{\"audioUrl\":\""
                            + host.base() + "/audio\",\"token\":\"t\",\"type\":\"1\"}}}")
                    .answer("/audio", 200, "audio/mpeg", new byte[2048]);
            // The download button of the audio plugin's album page.
            PluginRely.launchVoiceDownloadPage(((ActivityBookShelf) main).getCoverFragmentManager().getTopFragment(), 9003);
            View page = main.getWindow().getDecorView();
            for (int i = 0; i < 50 && Views.withText(page, "已选 0 集") == null; i++) {
                idle(100);
            }

            Views.withText(page, "全选").performClick();
            Views.withText(page, "下载").performClick();
            // Waits on chapter 2 for up to 100 rounds, 10 s of looper time; chapter 1 is checked
            // only after the wait.
            for (int i = 0; i < 100 && BatchDownloaderManager.instance().getDownloadStatus(9003, 2, 26) != DownloadStatus.FINISH; i++) {
                idle(100);
            }

            assertEquals(DownloadStatus.FINISH, BatchDownloaderManager.instance().getDownloadStatus(9003, 1, 26));
            assertEquals(DownloadStatus.FINISH, BatchDownloaderManager.instance().getDownloadStatus(9003, 2, 26));
        } finally {
            host.stop();
        }
    }

    /** An audio album's chapter list kept from an earlier visit that can no longer be read is fetched again from the server. */
    @Test
    public void anUnreadableChapterListIsFetchedAgain() throws Exception {
        Activity main = AppStart.launch();
        LocalHost host = LocalHost.start();
        try {
            host.answer("/api/voice_chapter_list", "{\"code\":0,\"body\":{\"detail\":{\"programList\":["
                    + "{\"programId\":1,\"programName\":\"第一集\"},{\"programId\":2,\"programName\":\"第二集\"}]}}}");
            // The cache file of album 9004's chapter list, written before the page opens, as an
            // earlier visit would have left it.
            File cache = new File(VoiceDownloadManager.getInstance().getPathProvider(26).getCpInfoPath("9004"));
            cache.getParentFile().mkdirs();
            // The JSON stops inside the first program, so it cannot be parsed, and only the host's
            // answer can fill the page.
            Files.write(cache.toPath(), "{\"code\":0,\"body\":{\"detail\":{\"programList\":[{\"programId\":1,".getBytes("UTF-8"));
            PluginRely.launchVoiceDownloadPage(((ActivityBookShelf) main).getCoverFragmentManager().getTopFragment(), 9004);
            View page = main.getWindow().getDecorView();
            for (int i = 0; i < 50 && Views.withText(page, "已选 0 集") == null; i++) {
                idle(100);
            }

            // The label being there means the page got a chapter list even though the cache was
            // broken.
            assertTrue(Views.withText(page, "已选 0 集") != null);
        } finally {
            host.stop();
        }
    }

    /**
     * Each round sleeps 20 ms of real time for background threads, then runs the main looper 100
     * ms forward. Rounds run while t < ms, so idle(250) makes 3 rounds and 300 ms of looper time,
     * and idle(0) makes none.
     */
    private static void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
