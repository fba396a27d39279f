/*
 * Drives the plugin screen end to end. A local server serves an in-memory plugin archive, the
 * SlideManager config lists it, and a simulated tap on its list row starts the download. The test
 * then polls until PluginManager reports the plugin installed. The server holds the file until the
 * tap has returned, and the main looper is advanced by hand between real-time sleeps while a
 * receiver collects the status broadcasts for the final checks. The installed plugin and the
 * SlideManager config live outside the test, so they are reset around it.
 */
package com.torbedor.iReader.fileDownload.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import testserver.LocalHost;

/**
 * The plugin screen downloads a listed plugin and installs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginDownloadTest {

    /**
     * One name ties together the config row, the archive's plugin.meta and the install checks.
     */
    private static final String PLUGIN = "pluginwebdiff_pdf";

    private LocalHost host;

    /** The list of installed plugins is kept outside the app's sandbox (/data/data/<package>/plugins). */
    @Before
    @After
    public void uninstall() {
        // Runs both before and after each test, so a plugin left from an earlier run cannot make
        // the install checks pass without a download.
        PluginFactory.createPlugin(PLUGIN).uninstall();
    }

    @After
    public void stop() {
        host.stop();
        // Hands the shared SlideManager an empty config in place of the one the test parsed.
        SlideManager.getInstance().parseConfig("");
    }

    @Test
    public void listedPluginIsDownloadedAndInstalled() throws Exception {
        final byte[] plugin = pluginArchive();
        host = LocalHost.start();
        // The file is sent once the tap has returned, as a download over a network would be.
        final CountDownLatch tapped = new CountDownLatch(1);
        host.server.createContext("/files/pdf.zip", exchange -> {
            try {
                // Waits at most 10 seconds for the tap. The result of await is ignored, so after
                // the timeout the file is sent anyway.
                tapped.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Only this handler records, so hits holds one entry per archive request.
            host.record(exchange);
            exchange.sendResponseHeaders(200, plugin.length);
            exchange.getResponseBody().write(plugin);
            exchange.close();
        });
        // The app as installed is signed; the stored config is kept under a key made from that.
        Application app = RuntimeEnvironment.getApplication();
        // Sets a signature on the shadow package info, because the stored config is keyed from it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        // The config holds a single plugin row whose version "3" matches the archive's meta and
        // the version checks at the end. Its url points at the handler above.
        SlideManager.getInstance().parseConfig("{\"lines\":[{\"rows\":[{\"type\":\"plugin\",\"children\":[{\"name\":\""
                + PLUGIN + "\",\"showName\":\"PDF\",\"version\":\"3\",\"url\":\"" + host.base() + "/files/pdf.zip\"}]}]}]}");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network to any code that asks the connectivity
        // service.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The download manager's and the completion handler's status broadcasts.
        final List<String> statuses = new CopyOnWriteArrayList<>();
        ActionObservable.ActionReceiver receiver = new ActionObservable.ActionReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast is kept as "status:downloadSize", with -1 for a missing extra.
                // The list is copy-on-write because broadcasts may be added from a thread other
                // than the test's.
                statuses.add(intent.getIntExtra("status", -1) + ":" + intent.getIntExtra("downloadSize", -1));
            }
        };
        ActionManager.registerBroadcastReceiver(receiver, new IntentFilter(ActionManager.ACTION_PLUGIN_DOWNLOAD));

        ActivityPluginMain activity = Robolectric.buildActivity(ActivityPluginMain.class).setup().get();
        // Lets the activity's startup work run for 100 ms before its list is read.
        idle(100);
        ListView list = (ListView) activity.findViewById(R.id.plugin_main_list);
        ListAdapter adapter = list.getAdapter();
        // On a list with headers, getAdapter returns an adapter that includes them, so the header
        // count is the position of the first plugin row.
        int row = list.getHeaderViewsCount();
        // Clicks the row's view as built by the adapter. The latch is released only after this
        // click has returned.
        adapter.getView(row, null, list).performClick();
        tapped.countDown();

        // Runs up to 100 rounds of idle(100), roughly 10 seconds of real and looper time, and ends
        // early once the plugin is installed.
        for (int i = 0; i < 100 && !PluginManager.isInstall(PLUGIN); i++) {
            idle(100);
        }

        // Exactly one fetch is expected, since a retry or a second download would add another hit.
        assertEquals(1, host.hits.size());
        assertTrue(PluginManager.isInstall(PLUGIN));
        assertEquals(3.0, PluginManager.getPluginVersion(PLUGIN), 0);
        assertTrue(PluginFactory.createPlugin(PLUGIN).isInstall(3, false));
        // Unregistered before the status checks, so no later broadcast changes the list being
        // read.
        ActionManager.unregisterBroadcastReceiver(receiver);
        // For an archive of N bytes, the expected entry is "4:N". The next line rules out a
        // status-4 broadcast that reports a size of 4. The list is printed in either failure
        // message.
        assertTrue(statuses.toString(), statuses.contains("4:" + plugin.length));
        assertFalse(statuses.toString(), statuses.contains("4:4"));
    }

    /** A plugin archive laid out as the installer reads it. */
    private static byte[] pluginArchive() throws IOException {
        // Built in memory: a plugin.meta JSON under assets/ with the same name and version "3",
        // and a classes.dex of 2048 zero bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("assets/plugin.meta"));
        zip.write(("{\"name\":\"" + PLUGIN + "\",\"version\":\"3\",\"mainClass\":\"pdf.Main\"}").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.write(new byte[2048]);
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private static void idle(long ms) throws InterruptedException {
        // Sleeps in real time so background threads can progress, then advances the paused main
        // looper by the same span so its posted and delayed tasks run.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
