/*
 * Tests the extras an online book's chapters get, each against LocalHost. setUp serves one 40×40
 * PNG for the /pics/ paths, so every picture request gets a real image. ChapterAdvController reads
 * saved adverts and fetches one per chapter, GalvoNoManager refreshes the author's gift box, and
 * ChapPageAdvLoader inserts page adverts through a LayoutCore subclass that records each call. The
 * built pages are read back as UTF-8 text, results are polled with waitUntil, and the host's first
 * hit is checked for the book id.
 */
package com.torbedor.iReader.read.Book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.chapadv.ChapAdvertise;
import com.torbedor.iReader.chapadv.ChapterAdvController;
import com.torbedor.iReader.tools.FILE;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galvono.GalvoNoManager;
import solmeren.ChapPageAdvLoader;
import testserver.LocalHost;

/**
 * What an online book's pages get from the server besides its text: the chapter-end advert, the
 * author's gift box with the readers' gifts, and adverts inserted into the pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterPatchesTest {
    private LocalHost host;

    @Before
    public void setUp() throws Exception {
        // The PNG is encoded in memory and served as raw bytes.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        host = LocalHost.start().answer("/pics/", 200, "image/png", png.toByteArray());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Polls up to 200 times at 25 ms, idling the main looper after each sleep; on timeout it
     * returns silently, and the following assertion fails.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A patch item's data holds the page's markup as UTF-8 bytes.
     */
    private static String text(JNIChapterPatchItem item) {
        return new String(item.data, StandardCharsets.UTF_8);
    }

    /** The ad server's answer: advert 31, showing now at chapter 2's end, with the given pieces. */
    private void answerAdvert(JSONArray source) throws Exception {
        // The advert started 60 s ago and ends 24 h from now, so it is live when the test runs.
        // Chapters "2" inside min 1 and max 3 means chapter 3 is covered by the answer but has no
        // advert.
        long now = System.currentTimeMillis();
        JSONObject ad = new JSONObject().put("ad_id", 31).put("schedule_version", 1).put("priority", 1)
                .put("ad_type", "CAD1").put("chapter_type", 1).put("chapters", "2").put("action_type", 1)
                .put("action_url", "http://books.example/b/9").put("start_time", now - 60000).put("end_time", now + 86400000L)
                .put("show_times", 0).put("session_num", 0).put("source", source);
        // Here the code is the string "0" rather than a number.
        host.answer("/api/chap_advertise", new JSONObject().put("code", "0").put("body", new JSONObject()
                .put("min_chapter", 1).put("max_chapter", 3).put("ad_list", new JSONArray().put(ad))).toString());
    }

    /** The ad server's advert for chapter 2 is fetched with its picture and becomes the chapter's end page. */
    @Test
    public void chapterEndAdvertIsBuilt() throws Exception {
        // Pieces by type: 1 is the picture URL, 2 the text, 3 the button text; the text and the
        // action URL are then looked for in the built page.
        answerAdvert(new JSONArray()
                .put(new JSONObject().put("type", 1).put("content", host.base() + "/pics/ad31.png"))
                .put(new JSONObject().put("type", 2).put("content", "Try River Town"))
                .put(new JSONObject().put("type", 3).put("content", "Read now")));

        final ChapterAdvController adverts = new ChapterAdvController("2001");
        adverts.load();
        // Loading runs first, and the pause lets the saved adverts be read before the chapter
        // fetch; the next test reverses this order.
        Thread.sleep(200);
        adverts.onChapterChanged(2);
        waitUntil(() -> adverts.getChapterAdvertise(2) != null);

        ChapAdvertise chosen = adverts.getChapterAdvertise(2);
        assertEquals(31, chosen.adId);
        // Chapter 3 is inside the answered range but named by no advert, so it gets none.
        assertNull(adverts.getChapterAdvertise(3));
        String page = text(adverts.buildPatchItem(chosen));
        assertTrue(page.contains("Try River Town"));
        // The action type 1 and action URL are encoded into the page's link.
        assertTrue(page.contains("iReaderChapAdv://actionType.1@url=http://books.example/b/9"));
        // The first request carries the book id and the chapter number.
        assertTrue(host.hits.get(0).uri.contains("book_id=2001&chapter=2"));
    }

    /** An advert answered before the book's saved adverts are read still becomes its chapter's end page once they are. */
    @Test
    public void advertAnsweredBeforeTheSavedAdvertsAreReadIsBuilt() throws Exception {
        answerAdvert(new JSONArray().put(new JSONObject().put("type", 1).put("content", host.base() + "/pics/ad31.png")));

        final ChapterAdvController adverts = new ChapterAdvController("2001");
        // Here the chapter fetch starts before load; the wait covers the request, and twenty
        // rounds of idling let its answer be handled before the saved adverts are read.
        adverts.onChapterChanged(2);
        waitUntil(() -> !host.hits.isEmpty());
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        adverts.load();
        // Up to 40 rounds, each idling 500 ms of looper time, so delayed posts from load run.
        for (int i = 0; i < 40 && adverts.getChapterAdvertise(2) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }

        assertNotNull(adverts.getChapterAdvertise(2));
        assertEquals(31, adverts.getChapterAdvertise(2).adId);
    }

    /** The author's gift box becomes the chapter's end page, showing one reader's gift per chapter in turn. */
    @Test
    public void authorGiftBoxIsBuiltPerChapter() throws Exception {
        // giftSwitch 1 turns the box on; one author and two received gifts, from Mia and then from
        // Bo.
        host.answer("/api/chap_gift", "{\"code\":0,\"msg\":\"\",\"body\":{\"giftBox\":{\"giftSwitch\":1,"
                + "\"sendGiftTitle\":\"Send the author a gift\",\"authorInfo\":[{\"authorIcon\":\"" + host.base() + "/pics/lin.png\","
                + "\"authorId\":\"77\",\"author_name\":\"Lin\",\"authorUrl\":\"http://books.example/a/77\"}]},"
                + "\"receivedGift\":[{\"gift_id\":1,\"user_nick\":\"Mia\",\"comment_style\":1,\"default_comment\":\"Great chapter\","
                + "\"image\":\"" + host.base() + "/pics/rose.png\"},{\"gift_id\":2,\"user_nick\":\"Bo\",\"comment_style\":2,"
                + "\"default_comment\":\"More please\",\"image\":\"" + host.base() + "/pics/cake.png\"}]}}");

        final GalvoNoManager gifts = new GalvoNoManager("2001");
        gifts.refresh(false, null);
        // isGiftEnabled turns true only once the answer has been handled.
        waitUntil(gifts::isGiftEnabled);

        // The patch id is the author's id, 77. The gift shown alternates by chapter: chapter 3
        // shows the second gift (Bo) and chapter 4 the first (Mia's "Great chapter").
        JNIChapterPatchItem third = gifts.getChapterPatch(3);
        assertEquals("77", third.id);
        String page = text(third);
        assertTrue(page.contains("Lin"));
        assertTrue(page.contains("iReaderGiftAuthor://http://books.example/a/77"));
        assertTrue(page.contains("Bo") && page.contains("More please"));
        assertTrue(text(gifts.getChapterPatch(4)).contains("Great chapter"));
        assertTrue(host.hits.get(0).uri.contains("bookId=2001"));
    }

    /** Adverts for pages of a book are fetched, their pictures saved, and put into the named chapters. */
    @Test
    public void pageAdvertsAreInsertedIntoTheirChapters() throws Exception {
        // One page advert with a picture, a link URL and chapters 3 and 5.
        host.answer("/api/chap_page_advertise", new JSONObject().put("code", 0).put("msg", "").put("body", new JSONArray()
                .put(new JSONObject().put("img", host.base() + "/pics/page-ad.png").put("andUrl", "http://books.example/p/5")
                        .put("chaps", new JSONArray().put(3).put(5)))).toString());
        final List<String> inserted = new CopyOnWriteArrayList<>();
        // The engine is built with null and only insertRecomend is overridden, recording
        // "chapter:content". The list is copy-on-write because the loader may call it from another
        // thread while the test reads it.
        LayoutCore engine = new LayoutCore(null) {
            @Override
            public void insertRecomend(String content, int chapter, int id) {
                inserted.add(chapter + ":" + content);
            }
        };

        new ChapPageAdvLoader(engine, 2001).loadAdv();
        // One insertion per named chapter, so two are expected.
        waitUntil(() -> inserted.size() == 2);

        assertEquals(2, inserted.size());
        assertTrue(inserted.get(0).startsWith("3:"));
        assertTrue(inserted.get(1).startsWith("5:"));
        // The content after "3:" is the path of the written template; substring(2) drops the
        // two-character prefix of a one-digit chapter.
        String template = FILE.read(inserted.get(0).substring(2));
        assertTrue(template.contains("http://books.example/p/5"));
        // The template points at the picture's local path, derived from book id 2001 and its URL,
        // so the picture was saved first.
        assertTrue(template.contains(PATH.getChapPageAdvImagePath(2001, host.base() + "/pics/page-ad.png")));
        assertNotNull(FILE.read(PATH.getChapPageAdvConfPath(2001)));
        assertTrue(host.hits.get(0).uri.contains("bookID=2001"));
    }
}
