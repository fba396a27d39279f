/*
 * Exercises Wi-Fi book transfer: WifiServerManager's receiving servers, WifiUploadManager's
 * sending side, and the send page reached from the shelf. Tests that need the app's receiver call
 * startServers, which waits until the HTTP port accepts a connection, and the @After method always
 * stops the servers. Sending tests point WifiUploadManager at a base URL with connectServer, start
 * an upload or a request, poll while idling the main looper, and reset the manager before
 * asserting. The refusal test uses a LocalHost receiver instead, and the last test fakes Wi-Fi
 * through Robolectric's shadows.
 */
package com.torbedor.iReader.wifi.liteserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.Views;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.torbedor.iReader.wifi.action.UploadFile;
import com.vellelor.iReader.start.AppStart;
import com.vellelor.xincao.kuaidiankanshu.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import testserver.LocalHost;
import wifi.transfer.WifiServerManager;
import wifi.transfer.WifiUploadManager;

/**
 * Wi-Fi transfer through the app's own servers on this machine's loopback (HTTP 10123, socket 10124).
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {

    /**
     * The receiver's root URL on loopback, from which the requests to the app's own server are
     * built.
     */
    private static final String BASE = "http://127.0.0.1:" + WifiServerManager.SERVER_PORT + "/";

    @After
    public void stop() {
        // Runs after every test, including those that never started the servers.
        WifiServerManager.getInstance().stop();
    }

    /** The HTTP server binds on its own thread: a request or a stop before that would find no server. */
    private static void startServers() throws Exception {
        WifiServerManager.getInstance().start();
        // Up to 200 attempts 25 ms apart, about 5 s; if none connects, the method still returns
        // and the test's own request fails instead.
        for (int i = 0; i < 200; i++) {
            // A connect that succeeds is the only sign the server listens; try-with-resources
            // closes the probe at once.
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), WifiServerManager.SERVER_PORT)) {
                return;
            } catch (IOException e) {
                Thread.sleep(25);
            }
        }
    }

    /** A book written to the cache folder and checked on the send page's list. */
    private static FileIndexItem chosenBook(String name) throws Exception {
        // The name is appended to PATH.getCacheDir() as it is, with no separator added.
        File source = new File(PATH.getCacheDir() + name);
        FileOutputStream out = new FileOutputStream(source);
        // Every book gets the same bytes, so lengths can be compared after a transfer.
        out.write("第一章\n送出的书".getBytes("UTF-8"));
        out.close();
        FileIndexItem item = new FileIndexItem();
        item.mName = source.getName();
        // updateFile is given the file just written, and mSelect is set as a checked row on the
        // send page would have it.
        item.updateFile(source);
        item.mSelect = true;
        return item;
    }

    @Test
    public void receivesAnUploadedBookIntoTheBookDir() throws Exception {
        startServers();
        byte[] book = "第一章\n送来的书".getBytes("UTF-8");
        // One form part named file; its filename sent.txt is the name the book must get in the
        // book folder.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "sent.txt", RequestBody.create(MediaType.parse("application/octet-stream"), book))
                .build();
        // The action query parameter selects the upload handling on the receiver; code 0 in the
        // JSON answer means it was accepted.
        Response response = client().newCall(new Request.Builder()
                .url(BASE + "?" + WifiUploadManager.ACTION_PARAM + "=" + WifiUploadManager.UPLOAD_FILE_ACTION)
                .post(body).build()).execute();
        assertEquals(0, new JSONObject(response.body().string()).getInt("code"));

        File received = new File(PATH.getBookDir() + "sent.txt");
        // The file may appear after the answer arrives, so its existence is polled for up to 5 s.
        for (int i = 0; i < 50 && !received.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(received.exists());
        assertEquals(book.length, received.length());
    }

    @Test
    public void senderReadsTheReceiversSupportedTypes() throws Exception {
        startServers();
        // Holds either the type list or the error message, whichever callback runs; null means no
        // answer yet.
        final Object[] result = new Object[1];
        WifiUploadManager.getInstance().connectServer(BASE);
        WifiUploadManager.getInstance().fetchSupportType(new WifiUploadManager.ResultCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> types) {
                result[0] = types;
            }

            @Override
            public void onError(int code, String msg) {
                result[0] = msg;
            }
        });
        // Up to 5 s, idling the main looper each round so callbacks posted to it are delivered.
        for (int i = 0; i < 50 && result[0] == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reset before the assertion, so a failure does not leave the manager connected for the
        // next test.
        WifiUploadManager.getInstance().reset();
        // The result's text is the failure message, so an error shows what came back.
        assertTrue(String.valueOf(result[0]), result[0] instanceof List && ((List<?>) result[0]).contains("TXT"));
    }

    @Test
    public void aChosenBookIsSentToTheReceiver() throws Exception {
        startServers();
        FileIndexItem item = chosenBook("given.txt");
        File source = new File(PATH.getCacheDir() + "given.txt");
        // The send page connects to the receiver's address and sends the checked files.
        WifiUploadManager.getInstance().connectServer(BASE);
        WifiUploadManager.getInstance().startUpload(new ArrayList<>(Collections.singletonList(item)), false);

        File received = new File(PATH.getBookDir() + "given.txt");
        // File.length() is 0 while the file does not exist, so one check covers both arrival and
        // completeness, for up to 5 s.
        for (int i = 0; i < 50 && received.length() < source.length(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        WifiUploadManager.getInstance().reset();
        assertEquals(source.length(), received.length());
    }

    /** A receiver out of space refuses each book: the first of two shows as failed, not as sent. */
    @Test
    public void aBookTheReceiverRefusesIsMarkedFailed() throws Exception {
        LocalHost receiver = LocalHost.start();
        // The root path answers 200 with a JSON body carrying UploadFile.NO_SPACE_CODE.
        receiver.answer("/", 200, "application/json",
                ("{\"code\":" + UploadFile.NO_SPACE_CODE + ",\"msg\":\"no space\"}").getBytes("UTF-8"));
        List<FileIndexItem> items = new ArrayList<>();
        for (String name : new String[]{"refused1.txt", "refused2.txt"}) {
            items.add(chosenBook(name));
        }
        try {
            WifiUploadManager.getInstance().connectServer(receiver.base() + "/");
            WifiUploadManager.getInstance().startUpload(new ArrayList<>(items), false);
            // Only the second item is watched; the first is checked afterwards for the same status
            // 4.
            for (int i = 0; i < 50 && items.get(1).mUploadStatus != 4; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Reset and stop run even when the wait throws, so the manager and the port are freed.
            WifiUploadManager.getInstance().reset();
            receiver.stop();
        }
        assertEquals(4, items.get(1).mUploadStatus);
        assertEquals(4, items.get(0).mUploadStatus);
    }

    /** From the shelf's + menu: with Wi-Fi off the page says so; with Wi-Fi on it shows the address, and 复制 copies it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theWifiPageShowsTheAddressThatItsCopyButtonCopies() throws Exception {
        LocalHost.freePort(); // LocalHost's first use points the server setting at a free port
        NewProcess.start();
        Activity shelf = AppStart.launch();
        Activity page = openWifiPage(shelf);
        // With no Wi-Fi set up yet, the page must show the not-Wi-Fi warning, laid out with a
        // width.
        View message = Views.withText(page.getWindow().getDecorView(), page.getString(R.string.warn_network_not_wifi));
        assertTrue(message.isShown() && message.getWidth() > 0);
        page.finish();

        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        page = openWifiPage(shelf);
        TextView address = (TextView) page.findViewById(R.id.httpip);
        // The shown address is the Wi-Fi address set above plus the server port.
        assertEquals("http://127.0.0.1:" + WifiServerManager.SERVER_PORT, address.getText().toString());
        tap(page.findViewById(R.id.copy));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first clip item's text must equal the shown address.
        assertEquals(address.getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The shelf's + menu, then its WiFi传书 entry, by finger; the page it starts. */
    private static Activity openWifiPage(Activity shelf) throws Exception {
        // The + button opens a dialog menu; the Wi-Fi entry's started intent is taken from the
        // shadow and built into the page, since Robolectric does not start activities itself.
        tap(shelf.findViewById(R.id.actionbar_bookshelf_plus));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.bookshelf_menu_wifi));
        return Robolectric.buildActivity(WifiSendActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
    }

    /** A finger on the middle of the view, through its window. */
    private static void tap(View v) throws Exception {
        // 600 ms keeps each tap past the quick-click guard, and a second of looper time afterwards
        // lets the dialogs or intents it causes appear.
        Thread.sleep(600);
        Views.tap(v);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static OkHttpClient client() {
        // The 10 s read timeout bounds the wait for the receiver's JSON answer.
        return new OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build();
    }
}
