package com.torbedor.iReader.core.softUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import app.util.CacheDirs;

import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.StorageUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import testserver.AppServer;

/**
 * Check for update: a newer app version put on the server is offered, and the update downloads its
 * full package (no patch is offered or applied here).
 */
@RunWith(RobolectricTestRunner.class)
public class SoftUpdateTest {
    private AppServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newerVersionIsOfferedAndDownloadedInFull() throws Exception {
        NewProcess.start();
        server = AppServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CacheDirs.isExternalStorageAvailable(false);
        ShadowStatFs.registerStats(StorageUtil.getStorageDir(), 100000, 50000, 50000);
        byte[] apk = new byte[40000];
        new java.util.Random(7).nextBytes(apk);
        File app = new File(server.books, "files/app");
        app.mkdirs();
        Files.write(new File(app, "ireader_99000001.apk").toPath(), apk);

        SoftUpdateManager.checkUpdate();
        assertTrue(AppServer.waitFor(() -> "99000001".equals(SoftUpdateManager.getDownloadFilePath().replaceAll(".*ireader_([0-9]+).*", "$1"))));
        // the offer's update button
        SoftUpdateManager.handleUpdateClick(RuntimeEnvironment.getApplication());
        final File downloaded = new File(FileDownloadConfig.getDownloadFullPathFix("ireader_99000001.apk"));
        assertTrue(AppServer.waitFor(() -> downloaded.length() == apk.length));
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
    }
}
