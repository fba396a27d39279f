/*
 * Installs the crash handler, records one crash through it, and runs a CrashUploader configured to
 * post to a local host. The single request body is searched for the start of a zip archive, and
 * its first entry must be a crash file that holds the crash's message. The default
 * uncaught-exception handler saved first is restored at the end, and the host is stopped even when
 * an assertion fails.
 */
package com.torbedor.iReader.crashcollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.app.PATH;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import logupload.TopicNames;
import logupload.UploadThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class CrashUploadTest {

    /** A crash is written to the log folder, zipped with the others and posted to the upload URL. */
    @Test
    public void recordedCrashIsZippedAndUploaded() throws Exception {
        LocalHost host = LocalHost.start().answer("/log/crash", "{\"code\":0}");
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication(), true);
            CrashHandler.throwCustomCrash(new IllegalStateException("boom-4711"));

            CrashUploader uploader = new CrashUploader();
            uploader.configure(TopicNames.EXCEPTION_TOPIC, host.base() + "/log/crash", 1 << 20, 0,
                    PATH.getLogDir() + CrashUploader.TEMP_SUFFIX, 7);
            // Waits at most 10 seconds for the upload thread to end.
            new UploadThread(uploader).join(10000);

            assertEquals(1, host.hits.size());
            byte[] body = host.hits.get(0).body;
            // 'P', 'K', 3, 4 is the ZIP local file header signature. The archive is read from that
            // point because the body may hold other bytes before it.
            int zipAt = indexOf(body, new byte[]{'P', 'K', 3, 4});
            assertTrue(zipAt >= 0);
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, zipAt, body.length - zipAt));
            ZipEntry entry = zip.getNextEntry();
            assertTrue(entry.getName().endsWith(CrashCollectConfig.CRASH_SUFFIX));
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = zip.read(buf)) > 0) {
                content.write(buf, 0, n);
            }
            assertTrue(content.toString("UTF-8").contains("boom-4711"));
        } finally {
            // Puts back the handler saved before init, so later tests run with the original
            // default handler whatever init left in place.
            Thread.setDefaultUncaughtExceptionHandler(previous);
            host.stop();
        }
    }

    /**
     * Returns the first index where part occurs whole, or -1 if it never does. For data {1, 'P',
     * 'K', 3, 4} and part {'P', 'K', 3, 4}, the match starts at 1. The loop bound keeps i + j
     * inside data.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
