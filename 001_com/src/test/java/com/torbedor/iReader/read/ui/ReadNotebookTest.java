package com.torbedor.iReader.read.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.torbedor.iReader.DB.DBAdapter;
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
import org.robolectric.annotation.GraphicsMode;

/**
 * A handwritten notebook from the shelf: the notebook reader opens the book file, shows a page for
 * each of its pages and keeps the notebook on the shelf.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadNotebookTest {

    @Test
    public void notebookPagesAreShown() throws Exception {
        AppStart.launch();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note");
        dir.mkdirs();
        for (String page : new String[]{"p1", "p2"}) {
            ReaderScreen.write(new File(dir, page), NoteJsonCodec.pageToJson(new NotePage()).toString().getBytes("UTF-8"));
        }
        String meta = "{\"version\":1,\"id\":\"n1\",\"author\":\"d1\",\"creTime\":1000,\"lmTime\":1000,\"creator\":\"d1\",\"page\":[\"p1\",\"p2\"]}";
        File book = ReaderScreen.write(new File(dir, "手札.hwn"), meta.getBytes("UTF-8"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityBookBrowserNotebook.class).putExtra("FilePath", book.getPath());
        ActivityBookBrowserNotebook reader = Robolectric.buildActivity(ActivityBookBrowserNotebook.class, intent).setup().get();
        RecyclerView pages = (RecyclerView) reader.findViewById(R.id.notebook_content);
        for (int i = 0; i < 30 && (pages.getAdapter() == null || pages.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals(29, DBAdapter.getInstance().queryBook(book.getPath()).mType);
    }
}
