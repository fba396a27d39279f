package com.torbedor.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbedor.report.report.ReportField;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testserver.LocalHost;

@RunWith(RobolectricTestRunner.class)
public class ReportSenderTest {

    /** A book that fails to open is reported to the log agent of the report host. */
    @Test
    public void openBookFailureIsUploaded() throws Exception {
        LocalHost host = LocalHost.start().answer("/log_agent/rlog", "{\"code\":0}");
        try {
            Map<String, String> data = new HashMap<>();
            data.put("scene_reason", "3");
            data.put("book_id", "77");
            ReportSender.report(ReportField.OPEN_BOOK, data);
            for (int i = 0; i < 100 && host.hits.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, host.hits.size());
            String body = java.net.URLDecoder.decode(host.hits.get(0).text(), "UTF-8");
            assertTrue(body.contains("topic=android.ireader.failed.slient"));
            assertTrue(body.contains("77"));
        } finally {
            host.stop();
        }
    }
}
