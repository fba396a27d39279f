/*
 * Starts the app and its server, makes external storage look mounted and sized, and places a
 * random 40000-byte package in the server's files/app folder. The package's file name carries
 * version 99000001. The settings activity is built, and checkForUpdate taps its check-update row
 * and returns the offer dialog that appears. The test closes the first offer with a real touch on
 * its ×, asks again, presses update on the second offer, and waits for the downloaded file to
 * match the package byte for byte.
 */
package com.torbedor.iReader.core.softUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.util.CacheDirs;

import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.tools.StorageUtil;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import testserver.AppServer;

/**
 * Check for update (设置 → 检查更新): a newer app version put on the server is offered, and the
 * offer's update button downloads its full package (no patch is offered or applied here).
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
        // Registers 100000 blocks for the storage directory, with 50000 free and available, so
        // space queries there see room.
        ShadowStatFs.registerStats(StorageUtil.getStorageDir(), 100000, 50000, 50000);
        byte[] apk = new byte[40000];
        // A fixed seed makes the package bytes the same on every run.
        new java.util.Random(7).nextBytes(apk);
        File app = new File(server.books, "files/app");
        app.mkdirs();
        Files.write(new File(app, "ireader_99000001.apk").toPath(), apk);

        ActivityMySetting settings = Robolectric.buildActivity(ActivityMySetting.class).setup().get();
        PreferenceFragment page = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.activity_setting);
        Dialog offer = checkForUpdate(page, null);
        // The installed version (the manifest's 1.0) first, the offered one second.
        assertEquals("当前版本1.0，新版本99000001", ((TextView) offer.findViewById(R.id.soft_update_title_version)).getText().toString());
        // Its × shows and a finger on it closes the offer; asked again, the app offers it again.
        ImageView close = (ImageView) offer.findViewById(R.id.dialog_public_top_bar_title_close);
        assertNotNull(close.getDrawable());
        int[] at = new int[2];
        close.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // The touch goes to the root view at the centre of the ×, so hit-testing must route it to
        // the × as a real finger would. With the × at (300, 20) and 48 by 48 pixels, both events
        // land at (324, 44).
        close.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + close.getWidth() / 2f, at[1] + close.getHeight() / 2f, 0));
        close.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + close.getWidth() / 2f, at[1] + close.getHeight() / 2f, 0));
        // Lets the dismissal posted by the touch run before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offer.isShowing());
        // The closed dialog is passed in so the wait ignores it and returns only the new offer.
        offer = checkForUpdate(page, offer);
        offer.findViewById(R.id.soft_update_submit).performClick();
        final File downloaded = new File(FileDownloadConfig.getDownloadFullPathFix("ireader_99000001.apk"));
        // The wait ends once the file reaches the package's length; the content check follows.
        assertTrue(AppServer.waitFor(() -> downloaded.length() == apk.length));
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
    }

    /** 设置 → 检查更新: a tap on its row; gives the offer shown, other than the one before. */
    private static Dialog checkForUpdate(PreferenceFragment page, Dialog before) throws Exception {
        ListView rows = (ListView) page.getView().findViewById(android.R.id.list);
        Thread.sleep(250);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the Preference found by its key; the loop clicks
            // every match and does not stop early.
            if (rows.getAdapter().getItem(i) == page.findPreference(page.getString(R.string.setting_key_my_check_update))) {
                rows.performItemClick(null, i, rows.getAdapter().getItemId(i));
            }
        }
        // Skips a missing dialog, the previous offer and any dialog without the version title, so
        // only a fresh update offer ends the wait.
        assertTrue(AppServer.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.soft_update_title_version) != null));
        return ShadowDialog.getLatestDialog();
    }
}
