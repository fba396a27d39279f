package com.torbedor.iReader.wifi.liteserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.local.fileindex.FileIndexItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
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
import wifi.transfer.WifiServerManager;
import wifi.transfer.WifiUploadManager;

/**
 * Wi-Fi transfer through the app's own servers on this machine's loopback (HTTP 10123, socket 10124).
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {

    private static final String BASE = "http://127.0.0.1:" + WifiServerManager.SERVER_PORT + "/";

    @After
    public void stop() {
        WifiServerManager.getInstance().stop();
    }

    @Test
    public void receivesAnUploadedBookIntoTheBookDir() throws Exception {
        WifiServerManager.getInstance().start();
        byte[] book = "第一章\n送来的书".getBytes("UTF-8");
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "sent.txt", RequestBody.create(MediaType.parse("application/octet-stream"), book))
                .build();
        Response response = client().newCall(new Request.Builder()
                .url(BASE + "?" + WifiUploadManager.ACTION_PARAM + "=" + WifiUploadManager.UPLOAD_FILE_ACTION)
                .post(body).build()).execute();
        assertEquals(0, new JSONObject(response.body().string()).getInt("code"));

        File received = new File(PATH.getBookDir() + "sent.txt");
        for (int i = 0; i < 50 && !received.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(received.exists());
        assertEquals(book.length, received.length());
    }

    @Test
    public void senderReadsTheReceiversSupportedTypes() throws Exception {
        WifiServerManager.getInstance().start();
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
        for (int i = 0; i < 50 && result[0] == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        WifiUploadManager.getInstance().reset();
        assertTrue(String.valueOf(result[0]), result[0] instanceof List && ((List<?>) result[0]).contains("TXT"));
    }

    @Test
    public void aChosenBookIsSentToTheReceiver() throws Exception {
        WifiServerManager.getInstance().start();
        File source = new File(PATH.getCacheDir() + "given.txt");
        FileOutputStream out = new FileOutputStream(source);
        out.write("第一章\n送出的书".getBytes("UTF-8"));
        out.close();
        FileIndexItem item = new FileIndexItem();
        item.mName = source.getName();
        item.updateFile(source);
        item.mSelect = true;
        // The send page connects to the receiver's address and sends the checked files.
        WifiUploadManager.getInstance().connectServer(BASE);
        WifiUploadManager.getInstance().startUpload(new ArrayList<>(Collections.singletonList(item)), false);

        File received = new File(PATH.getBookDir() + "given.txt");
        for (int i = 0; i < 50 && received.length() < source.length(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        WifiUploadManager.getInstance().reset();
        assertEquals(source.length(), received.length());
    }

    private static OkHttpClient client() {
        return new OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build();
    }
}
