/*
 * Writes a two-page notebook into a note folder, opens it in ActivityBookBrowserNotebook, and
 * checks the RecyclerView's page count, the drawn size of the first page and the book's shelf
 * record. Each page file is the JSON of a 1000 by 1400 NotePage, and the .hwn file lists them by
 * name in its page array. Because the pages appear only over time, the waits alternate main-looper
 * idling with short real sleeps until the adapter and the first bitmap are there.
 */
package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.handwrite.engine.NoteJsonCodec;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.vellelor.iReader.start.AppStart;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A handwritten notebook from the shelf: the notebook reader opens the book file, shows a page for
 * each of its pages, drawn across the reader's width in its picture's proportions, and keeps the
 * notebook on the shelf.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReadNotebookTest {

    @Test
    public void notebookPagesAreShown() throws Exception {
        AppStart.launch();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note");
        dir.mkdirs();
        NotePage sheet = new NotePage();
        sheet.setWidth(1000);
        sheet.setHeight(1400);
        for (String page : new String[]{"p1", "p2"}) {
            ReaderScreen.write(new File(dir, page), NoteJsonCodec.pageToJson(sheet).toString().getBytes("UTF-8"));
        }
        // The page array names the two files just written beside the book; the other fields are
        // fixed values.
        String meta = "{\"version\":1,\"id\":\"n1\",\"author\":\"d1\",\"creTime\":1000,\"lmTime\":1000,\"creator\":\"d1\",\"page\":[\"p1\",\"p2\"]}";
        File book = ReaderScreen.write(new File(dir, "手札.hwn"), meta.getBytes("UTF-8"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityBookBrowserNotebook.class).putExtra("FilePath", book.getPath());
        ActivityBookBrowserNotebook reader = Robolectric.buildActivity(ActivityBookBrowserNotebook.class, intent).setup().get();
        RecyclerView pages = (RecyclerView) reader.findViewById(R.id.notebook_content);
        // Up to 30 rounds of 100 ms looper time plus 30 ms real time let both background work and
        // main-thread posts make progress.
        for (int i = 0; i < 30 && (pages.getAdapter() == null || pages.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        assertEquals(2, pages.getAdapter().getItemCount());
        ZoomImageView first = null;
        // first stays null until the list has laid out a child, and the loop also waits for that
        // child's bitmap.
        for (int i = 0; i < 30 && (first == null || first.getBitmap() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
            first = pages.getChildCount() == 0 ? null : (ZoomImageView) pages.getChildAt(0).findViewById(R.id.img);
        }
        // The first page is drawn across the reader's width, as high as its picture's proportions give.
        Bitmap screen = Bitmap.createBitmap(pages.getWidth(), pages.getHeight(), Bitmap.Config.ARGB_8888);
        pages.draw(new Canvas(screen));
        // page is the colour at the screen's centre. high counts the rows in the middle column
        // with that colour, which gives the drawn page's height.
        int page = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2), high = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            high += screen.getPixel(screen.getWidth() / 2, y) == page ? 1 : 0;
        }
        // The same colour at both side edges shows the page spans the list's full width.
        assertEquals(page, screen.getPixel(0, screen.getHeight() / 2));
        assertEquals(page, screen.getPixel(screen.getWidth() - 1, screen.getHeight() / 2));
        // The height must be width × 1400 / 1000 within 2 px, the NotePage's proportions; for
        // example, a 1080 px wide list gives 1512.
        assertEquals(pages.getWidth() * 1400 / 1000, high, 2);
        // Opening the file also records it on the shelf; the record for its path has mType 29.
        assertEquals(29, DBAdapter.getInstance().queryBook(book.getPath()).mType);
    }
}
