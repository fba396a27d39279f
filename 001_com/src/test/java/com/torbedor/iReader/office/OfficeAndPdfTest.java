/*
 * Two Robolectric tests start the app with AppStart.launch and empty the queue of activities it
 * started. Then each checks the next intent the app fires: one opening an office document written
 * to the files directory, and one after the shelf's PDF plugin dialog is accepted.
 */
package com.torbedor.iReader.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.torbedor.iReader.bookshelf.ui.BookshelfUrlDispatcher;
import com.torbedor.iReader.fileDownload.UI.ActivityPluginMain;
import com.vellelor.iReader.start.AppStart;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Office files open in WPS by intent; a PDF needs its plugin, which the shelf's prompt takes the
 * user to download on the plugin page.
 */
@RunWith(RobolectricTestRunner.class)
public class OfficeAndPdfTest {

    @Test
    public void officeFileOpensInWps() throws Exception {
        AppStart.launch();
        File doc = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report.doc");
        FileOutputStream out = new FileOutputStream(doc);
        out.write(new byte[]{(byte) 0xd0, (byte) 0xcf, 0x11, (byte) 0xe0});
        out.close();
        // Drains the intents launch queued, so the next getNextStartedActivity returns only what
        // openFile starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        // openFile must report true and fire an ACTION_VIEW intent aimed at the
        // "cn.wps.moffice_eng" package, with the OpenMode extra set to ReadMode.
        assertTrue(OfficeManager.openFile(doc.getPath(), 0));
        Intent wps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wps.getAction());
        assertEquals("cn.wps.moffice_eng", wps.getComponent().getPackageName());
        assertEquals("ReadMode", wps.getStringExtra("OpenMode"));
    }

    @Test
    public void pdfAsksForItsPlugin() throws Exception {
        AppStart.launch();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        BookshelfUrlDispatcher.showPdfPluginDialog();
        // Idling 300 ms of looper time lets the posted dialog show before getLatestDialog reads
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog must start ActivityPluginMain, whose first "downloads" entry ends
        // with the PDF plugin id.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityPluginMain.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringArrayExtra("downloads")[0].endsWith("pluginwebdiff_pdf"));
    }
}
