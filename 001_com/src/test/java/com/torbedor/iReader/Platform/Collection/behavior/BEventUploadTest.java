/*
 * Checks behaviour logging against a local stub. Recorded events are zipped and posted when the
 * upload timer fires. A collector posts static data as a zip. Events sent from another thread
 * while init runs must not fail. BEvent keeps static state (enabled, uploadScheduler, appContext)
 * that lives across tests in one JVM, so the tests set or restore it by reflection.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.vellelor.iReader.ui.activity.NetWarnDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class BEventUploadTest {

    /** Behaviour events are written to the log folder and, on the upload timer, zipped and posted. */
    @Test
    public void eventsAreZippedAndUploadedOnTheTimer() throws Exception {
        LocalHost host = LocalHost.start().answer("/api/behavior_upload", "{\"code\":0}");
        try {
            NetWarnDialog.setNetWarnShown();
            BEvent.init(RuntimeEnvironment.getApplication());
            HashMap<String, String> data = new HashMap<>();
            // new char[200] is 200 NUL chars, and replace turns them into 'x'. Each event's page
            // value is therefore the marker "shelf-4711-" followed by 200 x's, and the marker is
            // searched for in the unzipped upload.
            data.put("page", "shelf-4711-" + new String(new char[200]).replace('\0', 'x'));
            for (int i = 0; i < 40; i++) {
                BEvent.event("open_shelf", data);
            }
            // Fires the upload timer at once, with zero for both arguments, instead of waiting for
            // its schedule.
            BEvent.trigUploadTimer(0, 0);
            LocalHost.Hit hit = null;
            // Polls up to 150 × 100 ms for a request whose URI starts with the upload path; any
            // other requests to the stub are ignored.
            for (int i = 0; i < 150 && hit == null; i++) {
                for (LocalHost.Hit h : host.hits) {
                    if (h.uri.startsWith("/api/behavior_upload")) {
                        hit = h;
                    }
                }
                Thread.sleep(100);
            }
            assertNotNull(hit);
            // ByteBuffer reads big-endian, so the body is parsed as a 4-byte length, that many
            // bytes of UTF-8 parameters, another 4-byte length, and the zip bytes. For example,
            // 0x00000010 followed by 16 parameter bytes.
            ByteBuffer body = ByteBuffer.wrap(hit.body);
            byte[] params = new byte[body.getInt()];
            body.get(params);
            assertTrue(new String(params, "UTF-8").startsWith("topic="));
            byte[] zipped = new byte[body.getInt()];
            body.get(zipped);
            // The zip starts at offset 0 of its own slice, and only its first entry is read.
            assertTrue(unzip(zipped, 0).contains("shelf-4711"));
        } finally {
            host.stop();
        }
    }

    /** The static data (settings, shelf books) is written to files, zipped and posted to the configured URL. */
    @Test
    public void staticDataIsZippedAndUploaded() throws Exception {
        LocalHost host = LocalHost.start().answer("/log/static", "{\"code\":0}");
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            // The permission and the device id let Device.init read a device id from the shadowed
            // telephony manager.
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
            shadowOf((android.telephony.TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                    .setDeviceId("860000000004711");                   // the device's id
            // as a new process's start does (an earlier test of this JVM read a phone without an id)
            org.robolectric.util.ReflectionHelpers.setStaticField(com.torbedor.iReader.app.DeviceInfor.class, "initialized", false);
            com.torbedor.iReader.app.Device.init();
            // The database is opened before the upload, since the static data includes shelf
            // books.
            com.torbedor.iReader.DB.DBAdapter.getInstance().open();
            // 1 << 20 is 1,048,576; the other arguments are passed as 7 and 0.
            new BehaviorLogCollector().upload(host.base() + "/log/static", 1 << 20, 7, 0);
            for (int i = 0; i < 100 && host.hits.isEmpty(); i++) {
                Thread.sleep(100);
            }
            byte[] body = host.hits.get(0).body;
            int at = 0;
            // Some bytes come before the zip in the body. The scan stops at 'P', 'K', 3, the start
            // of a zip local file header, and the unzip begins there.
            while (!(body[at] == 'P' && body[at + 1] == 'K' && body[at + 2] == 3)) {
                at++;
            }
            assertTrue(unzip(body, at).contains("setting_begin"));
        } finally {
            host.stop();
        }
    }

    /**
     * A plugin's eventUc on the main thread while init runs on the start-up thread: each time init
     * asks for the cache folder (once while it makes the user-centre scheduler), another thread
     * sends an event; none of them fails.
     */
    @Test
    public void ucEventDuringInitDoesNotFail() throws Exception {
        // Both statics are reset so that this test's init meets BEvent as not enabled and with no
        // upload scheduler.
        org.robolectric.util.ReflectionHelpers.setStaticField(BEvent.class, "enabled", false);
        org.robolectric.util.ReflectionHelpers.setStaticField(BEvent.class, "uploadScheduler", null);
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        final HashMap<String, String> data = new HashMap<>();
        data.put("action", "play");
        // getApplicationContext returns the wrapper itself, so code that asks for the application
        // context still reaches the override below.
        android.content.ContextWrapper context = new android.content.ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public android.content.Context getApplicationContext() {
                return this;
            }

            @Override
            public File getExternalCacheDir() {
                // Each call starts a thread that sends a UC event and joins it before returning.
                // The event therefore runs while init is in the middle of this call.
                Thread other = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BEvent.eventUc(data);
                    }
                });
                // An exception thrown in the other thread would otherwise only be logged;
                // recording it lets the test fail on it.
                other.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        failure.set(e);
                    }
                });
                other.start();
                try {
                    other.join();
                } catch (InterruptedException e) {
                    // The overridden method cannot throw a checked exception, so an interrupt is
                    // wrapped.
                    throw new RuntimeException(e);
                }
                return super.getExternalCacheDir();
            }
        };
        try {
            BEvent.init(context);
            // None of the events sent during init threw.
            assertNull(failure.get());
            // One more event, sent after init has returned, must not throw either.
            BEvent.eventUc(data);
        } finally {
            // Runs in finally so that later tests do not call into the wrapper, whose
            // getExternalCacheDir starts threads.
            org.robolectric.util.ReflectionHelpers.setStaticField(BEvent.class, "appContext", RuntimeEnvironment.getApplication());
        }
    }

    private static String unzip(byte[] data, int from) throws Exception {
        // Reads from the given offset to the end of the array. It asserts that there is an entry,
        // reads the first entry until read returns -1, and decodes it as UTF-8.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data, from, data.length - from));
        assertNotNull(zip.getNextEntry());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = zip.read(buf)) > 0) {
            content.write(buf, 0, n);
        }
        return content.toString("UTF-8");
    }
}
