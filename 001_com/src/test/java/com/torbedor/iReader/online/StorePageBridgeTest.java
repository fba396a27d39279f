/*
 * Opens ActivityWeb on a page from a local server and drives the JavascriptAction that the web
 * view exposes as "TorbeDorJS". Each command is a JSON string with an Action and its Data, passed
 * to do_command as a page would. Each test then checks what the command caused: activities
 * started, files on disk, requests reaching the server, toasts and dialogs, and javascript: URLs
 * loaded back into the web view. Background work is awaited with short real sleeps plus manual
 * runs of the main looper, and the server is stopped after every test. Two depth-first view
 * searches find a ListView, or a view by its exact text, inside dialogs and screens.
 */
package com.torbedor.iReader.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookshelfUrlDispatcher;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.vellelor.iReader.start.AppStart;

import app.apkdownload.DownloadParser;
import testserver.LocalHost;

/**
 * A store page of the app's server, in its web view, asks the app through its JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePageBridgeTest {
    /**
     * Local server for one test; openPage starts it and tearDown stops it.
     */
    private LocalHost host;
    private ActivityWeb page;
    private CustomWebView webView;
    /**
     * The object the web view exposes to scripts. The tests call it directly in place of page
     * script.
     */
    private JavascriptAction bridge;

    @Before
    public void openPage() throws Exception {
        // An installed app is signed; some stores are keyed by the signature.
        Application app = RuntimeEnvironment.getApplication();
        // Sets a signature on the shadow package info before the activity is built.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082010a0282010100")};
        // Serves an empty HTML document. Only the web view and its bridge are used, not the page
        // content.
        host = LocalHost.start().answer("/store/page", 200, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWeb.class)
                .putExtra(WebFragment.urlArg, host.base() + "/store/page");
        // The page URL reaches the activity through the WebFragment.urlArg extra, and setup runs
        // create, start and resume.
        page = Robolectric.buildActivity(ActivityWeb.class, intent).setup().get();
        idle();
        // The web view is taken from whichever fragment is on top once the main looper has run.
        webView = ((WebFragment) page.getCoverFragmentManager().getTopFragment()).getWebView();
        // The shadow keeps what was registered with addJavascriptInterface, so null here means no
        // bridge was added under that name.
        bridge = (JavascriptAction) shadowOf(webView).getJavascriptInterface("TorbeDorJS");
        assertNotNull(bridge);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** An app offered by the page is downloaded and, once whole, the system is asked to install it. */
    @Test
    public void appIsDownloadedAndOfferedForInstall() throws Exception {
        // Serves 3000 zero bytes with the APK MIME type. The file length checked later must match
        // this exactly.
        host.answer("/apps/tools.apk", 200, "application/vnd.android.package-archive", new byte[3000]);
        AppStart.phoneStorage();
        JSONObject soft = new JSONObject().put("downloadurl", host.base() + "/apps/tools.apk")
                .put("filename_apk", "tools.apk").put("softname", "Tools").put("packagename", "com.example.tools")
                .put("versioncode", 3);
        // Data carries the app's download URL, file name, display name, package name and version
        // code.
        bridge.do_command(new JSONObject().put("Action", "addSoft").put("Data", soft).toString());

        Application context = RuntimeEnvironment.getApplication();
        Intent install = null;
        // Runs up to 200 rounds of 25 ms plus a looper run, about 5 seconds.
        // getNextStartedActivity removes each intent it returns, so any non-VIEW intents started
        // along the way are skipped.
        for (int i = 0; i < 200 && install == null; i++) {
            Thread.sleep(25);
            idle();
            Intent next = shadowOf(context).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                install = next;
            }
        }
        assertNotNull(install);
        // The install request must carry the APK MIME type and point at the downloaded file by its
        // name.
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(DownloadParser.getFullPath("tools.apk"));
        // A length of 3000 shows the whole response was written, not part of it.
        assertEquals(3000, apk.length());
        assertEquals(apk.getName(), install.getData().getLastPathSegment());
    }

    /**
     * An order the page sends through the Alipay channel is paid by no one: the page is told it
     * failed; through WeChat, which the phone lacks, it is refused with the message that says so.
     */
    @Test
    public void orderThroughAChargingChannelStaysUnpaid() throws Exception {
        // The same DownloadInfo, with its URL, file id and fee unit, is reused for both payment
        // channels.
        JSONObject download = new JSONObject().put("Type", 1).put("DownloadUrl", host.base() + "/files/book?id=7002")
                .put("Ebk3DownloadUrl", "").put("FileName", "paid2.ebk3").put("FileId", 7002).put("FeeUnit", 1);
        // The order info is a short query string for the Alipay channel, and nothing in the test
        // completes the payment.
        bridge.do_command(new JSONObject().put("Action", "order").put("Data", new JSONObject().put("DownloadInfo", download)
                .put("Charging", new JSONObject().put("FeeType", "1")).put("ChargingType", "alipay")
                .put("SmsInfo", new JSONObject().put("OrderInfo", "partner=1&total_fee=3"))).toString());
        idle();

        // The result reaches the page as a javascript: URL that calls alipay_status with false as
        // its first argument.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:alipay_status(false,"));

        // Through WeChat on a phone without it: the payment is refused, saying WeChat is missing.
        JSONObject wx = new JSONObject().put("appkey", "k").put("noncestr", "n").put("packageStr", "p")
                .put("partnerid", "1").put("prepayid", "2").put("timestamp", "3").put("sign", "s");
        // Here SmsInfo carries the WeChat payment fields, and ChargingType selects that channel.
        bridge.do_command(new JSONObject().put("Action", "order").put("Data", new JSONObject().put("DownloadInfo", download)
                .put("Charging", new JSONObject().put("FeeType", "1")).put("ChargingType", "weixin").put("SmsInfo", wx)).toString());
        idle();
        // The toast uses a custom view whose first child is the TextView holding the message,
        // which is compared as an exact string.
        assertEquals("未安装微信，无法支付", ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString());
    }

    /**
     * The page's upload command offers camera or album; the picked photo is cropped, sent to the
     * page's upload address, and the server's answer goes back to the page's callback.
     */
    @Test
    public void avatarIsCroppedUploadedAndReported() throws Exception {
        // The upload answers with a JSON body, and that same text must come back to the page's
        // callback at the end.
        host.answer("/upload/icon", "{\"code\":0,\"url\":\"a1.jpg\"}");
        // uploadCallback names the page function that receives the server's reply.
        bridge.do_command(new JSONObject().put("Action", "upload").put("Data", new JSONObject()
                .put("uploadUrl", host.base() + "/upload/icon").put("uploadCallback", "iconDone").put("pos", 1)).toString());
        idle();

        // The camera-or-album choice appears as a dialog, and its first ListView holds the
        // options.
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        ListView list = first(choice.getWindow().getDecorView(), ListView.class);
        int album = -1;
        // Finds the option whose item id is 2; if several matched, the last one would be kept.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == 2) {
                album = i;
            }
        }
        // Clicks with both position and id, as the list itself would, so a listener keyed on
        // either sees the album option.
        list.performItemClick(list.getAdapter().getView(album, null, list), album, 2);
        idle();
        // The album choice must start ActivityUploadIcon for a result. Its intent is kept so the
        // crop result can be delivered back later.
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(ActivityUploadIcon.class.getName(), pick.intent.getComponent().getClassName());

        // The album hands the chosen photo to the crop screen.
        File photo = new File(PATH.getCacheDir(), "photo1.jpg");
        // A 400×300 bitmap filled with one colour is saved as a JPEG at quality 90 in the cache
        // directory. It is the photo the crop screen receives.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The crop screen is built directly with the Album extra, so the album screen itself is
        // never driven.
        Intent edit = new Intent(page, ActivityUploadIconEdit.class)
                .putExtra("Album", new com.torbedor.iReader.uploadicon.Album(photo.getPath(), "image/jpeg", "photo1"));
        ActivityController<ActivityUploadIconEdit> crop = Robolectric.buildActivity(ActivityUploadIconEdit.class, edit).setup();
        idle();
        // firstWithText returns the TextView whose full text matches, and the click goes to that
        // view.
        View ok = firstWithText(crop.get().getWindow().getDecorView(), "确定");
        ok.performClick();
        // Waits up to about 5 seconds for the crop screen to finish. The checks below expect the
        // upload to have reached the server by then.
        for (int i = 0; i < 200 && !crop.get().isFinishing(); i++) {
            Thread.sleep(25);
            idle();
        }
        // The last request the server saw must be the upload, and its body must contain the upfile
        // field name.
        assertTrue(host.hits.get(host.hits.size() - 1).uri.startsWith("/upload/icon"));
        assertTrue(host.hits.get(host.hits.size() - 1).text().contains("upfile"));
        ShadowActivity cropShadow = shadowOf(crop.get());
        // The crop screen's result code and result intent are what the page receives next.
        assertEquals(Activity.RESULT_OK, cropShadow.getResultCode());
        // The new avatar stays in the image cache once the crop screen has closed.
        assertNotNull(VolleyLoader.getInstance().get(page, PATH.getUsrHeadPicPath(Account.getInstance().getUserId())));

        // Delivers the crop result to the page as the answer to the pick request, matched by that
        // request's intent.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, cropShadow.getResultIntent());
        Thread.sleep(10);
        // Runs the main looper with its clock moved 3 seconds ahead, so that delayed posts also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // The reply text is quoted into a javascript: call of the callback named in the upload
        // command.
        assertEquals("javascript:iconDone('{\"code\":0,\"url\":\"a1.jpg\"}')", shadowOf(webView).getLastLoadedUrl());
    }

    /** A link into the app opens the page it names on the app's own server, and no page of another site. */
    @Test
    public void linkOpensOnlyTheAppsOwnPages() throws Exception {
        // An openurl app link; each target address is URL-encoded into its url parameter.
        String link = "ireader://com.vellelor.xincao.kuaidiankanshu/openurl?url=";
        // Drains activities started earlier, so the reads below see only what each dispatch
        // starts.
        while (shadowOf(page).getNextStartedActivity() != null) {
        }
        BookshelfUrlDispatcher.dispatchIntentUrl(page,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link + Uri.encode("https://example.com/page"))));
        idle();
        // A page of another site must start no activity.
        assertNull(shadowOf(page).getNextStartedActivity());

        BookshelfUrlDispatcher.dispatchIntentUrl(page,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link + Uri.encode(host.base() + "/store/page?id=5"))));
        idle();
        // A page on the test server opens with its full address, query included, in the url extra.
        assertEquals(host.base() + "/store/page?id=5", shadowOf(page).getNextStartedActivity().getStringExtra("url"));
    }

    private static void idle() {
        // Runs the tasks queued on the paused main looper now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Preorder depth-first search: the view itself is checked before its children, and null means
     * no match anywhere in the tree.
     */
    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = first(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The same search, matching a TextView or subclass whose whole text equals the given text.
     */
    private static View firstWithText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = firstWithText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
