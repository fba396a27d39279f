/*
 * Web screen that, when launched with needStartBookShelf, starts the shelf as it finishes, unless
 * the shelf has reported that it was created.
 */
package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;

/**
 * A web page that may be the first screen of the app (from a push, an ad or another app): with
 * extra needStartBookShelf it opens the shelf when it closes, unless the shelf already runs.
 */
public class ActivityWeb extends ActivityOnlineBase {

    /**
     * Process-wide and never cleared here, so once the shelf has been created no later finish
     * starts it again.
     */
    private static boolean bookShelfCreated;

    public static void onBookShelfCreated() {
        bookShelfCreated = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showWebPage(getLaunchArgs());
    }

    @Override
    public void finish() {
        if (getIntent().getBooleanExtra("needStartBookShelf", false) && !bookShelfCreated) {
            // Started before super.finish(), so the shelf comes up as this screen goes away.
            startActivity(new Intent(this, ActivityBookShelf.class));
        }
        super.finish();
    }
}
