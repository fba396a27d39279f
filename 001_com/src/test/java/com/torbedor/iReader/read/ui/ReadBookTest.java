/*
 * Writes books into the app's files folder and drives the reader on them through ReaderScreen.
 * chapters writes a plain-text book with numbered chapter headings, and epub and put build an EPUB
 * in memory. readAndReopen is the walk both local-book tests share: it opens a book, turns pages
 * by key and tap, jumps by menu and slider, then closes, reopens and compares the saved position.
 * start runs before each test, so every test has a started app and dir.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testserver.AppServer;

/**
 * Reading a TXT and an EPUB book opened from the shelf: pages turn by key and by tap, the menu
 * goes to the next chapter and to a share of the book, and the book opens again where it was left;
 * an online book turns into a chapter the reader fetches from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadBookTest {

    /**
     * The application's files folder, set in start; every local book in these tests is written
     * into it.
     */
    private File dir;

    @Before
    public void start() {
        ReaderScreen.startApp();
        dir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * Builds count chapters, each a heading line "第c章 标题c" followed by lines numbered 0 to
     * lines-1. For example chapters(3, 200) ends with "这是第3章的第199行文字。", which txtBook expects on
     * the last page. ReaderDictTest also uses it.
     */
    static String chapters(int count, int lines) {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= count; c++) {
            sb.append("第").append(c).append("章 标题").append(c).append("\n");
            for (int i = 0; i < lines; i++) {
                sb.append("这是第").append(c).append("章的第").append(i).append("行文字。\n");
            }
        }
        return sb.toString();
    }

    @Test
    public void txtBook() throws Exception {
        // the last chapter ends in blank lines, more than a page of them
        File txt = ReaderScreen.write(new File(dir, "three.txt"), (chapters(3, 200) + new String(new char[100]).replace('\0', '\n')).getBytes("UTF-8"));
        // lastText is chapter 3's final line, so the end-of-book checks pass only if the 100
        // trailing newlines (100 '\0' chars turned into '\n') leave that line on a page the reader
        // reaches.
        readAndReopen(txt.getPath(), 3, "这是第1章的第0行文字。", "这是第3章的第199行文字。");
    }

    @Test
    public void epubBook() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = epub(bytes);
        put(zip, "OEBPS/content.opf", "<package><metadata><dc:title>三章</dc:title><dc:creator>作者</dc:creator></metadata><manifest>"
                + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c3\" href=\"c3.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/><itemref idref=\"c3\"/></spine></package>");
        for (int c = 1; c <= 3; c++) {
            StringBuilder body = new StringBuilder("<html><head><title>t</title></head><body><h1>第" + c + "章</h1>");
            for (int i = 0; i < 300; i++) {
                body.append("<p>第").append(c).append("章第").append(i).append("段。</p>");
            }
            put(zip, "OEBPS/c" + c + ".xhtml", body.append("</body></html>").toString());
        }
        zip.close();
        File epub = ReaderScreen.write(new File(dir, "three.epub"), bytes.toByteArray());
        readAndReopen(epub.getPath(), 3, "第1章第0段。", "第3章第299段。");
    }

    /** A byte range of an EPUB's file, asked of the book's local server, comes as just those bytes, with the file's whole size. */
    @Test
    public void epubFileRange() throws Exception {
        // The page is ASCII only, so its length in chars equals its size in bytes, which is the
        // total Content-Range reports.
        String page = "<html><head><title>t</title></head><body><h1>One</h1><p>A short page.</p></body></html>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = epub(bytes);
        put(zip, "OEBPS/content.opf", "<package><metadata><dc:title>One</dc:title></metadata><manifest>"
                + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine><itemref idref=\"c1\"/></spine></package>");
        put(zip, "OEBPS/c1.xhtml", page);
        zip.close();
        ReaderScreen reader = ReaderScreen.open(ReaderScreen.write(new File(dir, "one.epub"), bytes.toByteArray()).getPath());
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        // The range is asked as 6 to 16 with 16 excluded. The header must give it inclusively as
        // 6-15 out of the page's full length, and the body must be the 10 chars page.substring(6,
        // 16).
        reader.fragment.book.getCatalog().writeResponse(served, "/book?path=OEBPS/c1.xhtml", 6, 16);
        String response = served.toString("UTF-8");
        assertTrue(response, response.contains("Content-Range: bytes 6-15/" + page.length() + "\r\n"));
        // Everything after the first blank line (CRLF CRLF) is the body.
        assertEquals(page.substring(6, 16), response.substring(response.indexOf("\r\n\r\n") + 4));
        reader.close();
    }

    /** An online book's next chapter, free on the server, downloads and shows while the reader stays open. */
    @Test
    public void onlineBookFreeChapter() throws Exception {
        // Stopping the server in finally keeps a failed assertion from leaving it running for
        // later tests.
        AppServer server = AppServer.start();
        try {
            // put returns the server's id for the book. The local file is named by that id with
            // .ebk3 and holds only chapter 1, so chapter 2's text can come only from the server.
            int id = server.put("Sun.txt", "Chapter 1\nIt shone.\nChapter 2\nIt burned.\n");
            File file = ReaderScreen.write(new File(PATH.getBookDir() + id + ".ebk3"), "Chapter 1\nIt shone.\n".getBytes("UTF-8"));
            BookItem item = new BookItem(file.getPath());
            // The record with this type, id and chapter count is inserted before the reader opens
            // the file, so the reader sees it from the start.
            item.mType = 10;
            item.mBookID = id;
            item.mNewChapCount = 2;
            DBAdapter.getInstance().insertBook(item);
            ReaderScreen reader = ReaderScreen.open(file.getPath());
            // One page down from chapter 1's only page asks for chapter 2. waitFor polls until the
            // fetched text shows, and meanwhile the activity must not have started finishing.
            reader.key(KeyEvent.KEYCODE_VOLUME_DOWN);
            assertTrue(AppServer.waitFor(() -> reader.fragment.layoutCore.getPageContent().contains("It burned.")));
            assertFalse(reader.activity.isFinishing());
            reader.close();
        } finally {
            server.stop();
        }
    }

    /**
     * Each entry must be closed before the next putNextEntry; text is stored as UTF-8.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    /** An EPUB's zip with its mimetype and a container that points at OEBPS/content.opf. */
    private static ZipOutputStream epub(ByteArrayOutputStream bytes) throws Exception {
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // The EPUB standard expects mimetype as the zip's first entry, so it is written before
        // anything else.
        put(zip, "mimetype", "application/epub+zip");
        put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        return zip;
    }

    /**
     * Positions are opaque strings from the layout core and are compared only with
     * core.comparePosition or by equality.
     */
    private void readAndReopen(String path, int chapterCount, String firstText, String lastText) {
        ReaderScreen reader = ReaderScreen.open(path);
        BookBrowserFragment page = reader.fragment;
        assertEquals(chapterCount, page.layoutCore.getCatalogCount());
        assertEquals(0, page.layoutCore.getChapIndexCur());
        assertTrue(page.layoutCore.getPageContent().contains(firstText));

        String first = page.layoutCore.getPosition();
        reader.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        String second = page.layoutCore.getPosition();
        assertTrue(core.comparePosition(second, first) > 0);
        // A tap at 90% of the width turns forward and one at 10% turns back, and the back turn
        // must land exactly on second again.
        reader.tap(0.9f, 0.5f);
        assertTrue(core.comparePosition(page.layoutCore.getPosition(), second) > 0);
        reader.tap(0.1f, 0.5f);
        assertEquals(second, page.layoutCore.getPosition());

        // The menu (a tap in the middle): next chapter twice and previous chapter by finger, the slider to
        // the middle, then to the end of the book, where the last page shows.
        reader.tap(0.5f, 0.5f);
        ReaderScreen.press(reader.activity.findViewById(R.id.read_next_Chap));
        ReaderScreen.press(reader.activity.findViewById(R.id.read_next_Chap));
        assertEquals(2, page.layoutCore.getChapIndexCur());
        ReaderScreen.press(reader.activity.findViewById(R.id.read_pre_Chap));
        assertEquals(1, page.layoutCore.getChapIndexCur());
        // In a three-chapter book the slider at 0.5 keeps chapter index 1, and at 1 it reaches the
        // last index, chapterCount - 1.
        reader.slide(R.id.read_jump_group_id, 0.5f);
        assertEquals(1, page.layoutCore.getChapIndexCur());
        reader.slide(R.id.read_jump_group_id, 1f);
        assertEquals(chapterCount - 1, page.layoutCore.getChapIndexCur());
        assertTrue(page.layoutCore.getPageContent().contains(lastText));

        // Back a page, then turned to the last page: the last text again.
        reader.key(KeyEvent.KEYCODE_BACK);
        reader.key(KeyEvent.KEYCODE_VOLUME_UP);
        // Turns at most 9 pages and stops early once the chapter has no next page, so the loop
        // ends on the chapter's last page without running on.
        for (int i = 0; i < 9 && page.layoutCore.hasNextPageThisChap(); i++) {
            reader.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        assertTrue(page.layoutCore.getPageContent().contains(lastText));
        reader.key(KeyEvent.KEYCODE_VOLUME_UP);
        // The page before the last is the position saved on close. Reopening must give exactly it,
        // not the book's start or its last page.
        String left = page.layoutCore.getPosition();
        reader.close();

        ReaderScreen again = ReaderScreen.open(path);
        assertEquals(left, again.fragment.layoutCore.getPosition());
        again.close();
    }
}
