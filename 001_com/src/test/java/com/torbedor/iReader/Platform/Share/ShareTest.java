/*
 * Drives Share.shareWeb from a real ActivityWeb and records each status callback as
 * "enum:stat:msg" in a list. setUp gives the package a signature, starts the LocalHost that serves
 * the share picture and builds the activity; tearDown stops the host. Answers come from background
 * work and from the main looper, so waitUntil alternates short sleeps with draining the looper
 * until the expected number of answers is in.
 */
package com.torbedor.iReader.Platform.Share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Looper;

import com.torbedor.iReader.online.ui.ActivityWeb;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testserver.LocalHost;

/**
 * Sharing a link or an image: the request goes to the chosen platform, and the
 * platform's answer comes back to whoever asked.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private LocalHost host;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // An installed app is signed; some stores are keyed by the signature.
        Application app = RuntimeEnvironment.getApplication();
        // getInternalMutablePackageInfo edits the PackageInfo that the shadow package manager
        // keeps, so later signature lookups in the app see this array.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        host = LocalHost.start();
        // setup() takes the activity through create, start and resume, so it is in a usable state
        // to share from.
        activity = Robolectric.buildActivity(ActivityWeb.class).setup().get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper after each sleep so
     * work posted there runs; on timeout it returns quietly and leaves the failure to the
     * assertion that follows.
     */
    private static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A link with a picture goes to QQ after the picture is fetched, an image to WeChat; neither
     * app is on this device, and each says so to the caller.
     */
    @Test
    public void platformsReportTheirAnswer() throws Exception {
        // A blank 60×60 bitmap, compressed to PNG, gives the bytes the host serves as the picture.
        Bitmap picture = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        host.answer("/pics/cover.png", 200, "image/png", png.toByteArray());
        // A CopyOnWriteArrayList lets the callback append from another thread while waitUntil
        // reads the size.
        final List<String> answers = new CopyOnWriteArrayList<>();
        IShareStatus status = new IShareStatus() {
            @Override
            public void onShareStatus(MessageReq req, int stat, String msg) {
                answers.add(req.mEnum + ":" + stat + ":" + msg);
            }
        };

        // The picture URL points at the local host, so its first recorded hit shows that the
        // picture was fetched before the platform's answer.
        Share.getInstance().shareWeb(activity, new JSONObject().put("title", "Event").put("summary", "Join us")
                .put("url", "http://books.example/e/7").put("picUrl", host.base() + "/pics/cover.png")
                .put("shareType", "qq").put("attract", new JSONObject().put("type", "link")), status);
        waitUntil(() -> !answers.isEmpty());
        // Status 2 comes with the platform's own message, because the platform's app is not
        // installed on the test device.
        assertEquals("QQ:2:QQ is not available", answers.get(0));
        assertTrue(host.hits.get(0).uri.startsWith("/pics/cover.png"));

        Share.getInstance().shareWeb(activity, new JSONObject().put("title", "Page").put("picUrl", host.base() + "/pics/cover.png")
                .put("shareType", "weixin").put("attract", new JSONObject().put("type", "image")), status);
        waitUntil(() -> answers.size() > 1);
        // The image share reports status 6 with a string resource, so the expected text is read
        // from the same resource.
        assertEquals("WEIXIN:6:" + activity.getString(R.string.WXAppInstalled_noSpace), answers.get(1));
    }
}
