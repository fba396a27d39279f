package com.vellelor.iReader.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.NewProcess;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launcher, started as the start command does, reaches the shelf, which shows the starter
 * books of the first run (res/raw/internal_books).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStartTest {

    @Before
    public void newProcess() {
        NewProcess.start();
    }

    @Test
    public void launcherReachesShelfWithStarterBooks() {
        Activity screen = AppStart.launch();

        assertTrue(screen.getClass().getName(), screen instanceof ActivityBookShelf);
        Set<String> books = new HashSet<>();
        collectBooks(screen.getWindow().getDecorView(), books);
        assertEquals(new HashSet<>(Arrays.asList("阅读指南", "短篇小集")), books);
    }

    private static void collectBooks(View v, Set<String> out) {
        if (v instanceof BookImageView && v.isShown() && ((BookImageView) v).getSingleCover() != null) {
            out.add(((BookImageView) v).getSingleCover().bookName);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectBooks(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
