/*
 * Scans codes on the capture page while a local app server holds one book, Tides, with an ISBN
 * file beside it. setUp mounts storage, registers disk stats for the storage folder and stores the
 * book before the activity starts. Each test feeds a decode result straight to handleDecodeResult,
 * then waits for the activity or dialog it produces.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import app.util.CacheDirs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import testserver.AppServer;

/**
 * The scan page's results against the server: an ISBN opens the server's page of that book, and a
 * QR code of the server's book offers the book and puts it on the shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureServerTest {
    private AppServer server;
    private int bookId;
    private CaptureActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CacheDirs.isExternalStorageAvailable(false);
        // Gives the storage folder registered block counts, so size queries on it return values.
        ShadowStatFs.registerStats(StorageUtil.getStorageDir(), 100000, 50000, 50000);
        bookId = server.put("Tides.txt", "Chapter 1\nThe sea rose.\n");
        // The EAN-13 digits scanned below are this ISBN without its hyphens.
        Files.write(new File(server.books, "Tides.isbn").toPath(), "978-7-02-000220-7".getBytes(StandardCharsets.UTF_8));
        activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void scannedIsbnOpensTheServersBook() throws Exception {
        activity.handleDecodeResult(new Result("9787020002207", null, null, BarcodeFormat.EAN_13), null);
        Intent page = null;
        // Up to 50 rounds; waitFor with an always-true condition serves only as a short wait
        // between checks for a started activity.
        for (int i = 0; i < 50 && page == null; i++) {
            AppServer.waitFor(() -> true);
            page = shadowOf(activity).getNextStartedActivity();
        }
        String url = page.getStringExtra("url");
        // Cutting URL_BASE_PHP makes the page URL relative, so the test server can be asked for
        // the same page.
        assertTrue(server.get(url.substring(URL.URL_BASE_PHP.length())).contains("<title>Tides</title>"));
    }

    @Test
    public void scannedServerQrPutsItsBookOnTheShelf() throws Exception {
        activity.handleDecodeResult(new Result(URL.URL_BASE_PHP + "/api/qr?bid=" + bookId, null, null, BarcodeFormat.QR_CODE), null);
        // the progress dialog shows first; the offer is the one with buttons
        assertTrue(AppServer.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.button1) != null));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The book is on the shelf once its file at the book path is non-empty.
        assertTrue(AppServer.waitFor(() -> new File(PATH.getBookPath("Tides.txt")).length() > 0));
    }
}
