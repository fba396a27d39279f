/*
 * Keeps one launch state in the preferences, plus a copy of that state read once per process,
 * which is the recover state. Every write goes through setLaunchState, and setLaunchState calls
 * getRecoverState first, so the value left by the previous run is captured before it is
 * overwritten. recordOpenSource keeps the open source in memory and maps it onto a launch state.
 * recoverShelfBook scans the shelf rows for the saved add time and resets the state to 1 when no
 * row matches.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.tools.Util;

/**
 * Where the user was when the app last ran, so that the next start can return there: the launch
 * state (1 shelf, 2 reading a book from the shelf, 3 discovery, 4 mine, 5 store) is kept in the
 * preferences; the state found at start is the recover state. It also hands the welcome screen
 * over to the shelf.
 */
public class AppLaunchRecorder {

    private static final String KEY_LAUNCH_STATE = "app_launch_state";

    /**
     * -1 means not read yet. After the first read nothing here resets it, so it keeps the previous
     * run's state for the rest of the process.
     */
    private static int sRecoverState = -1;
    private static int sOpenSource = 1;

    /**
     * The welcome screen is done: the shelf (or the screen the intent names) takes over.
     */
    public static void record(Activity activity, Intent intent) {
        // Called only for its side effect: it pins the recover state before the started screen can
        // write a new launch state.
        getRecoverState();
        activity.startActivity(intent);
    }

    public static void record(int launchState) {
        setLaunchState(launchState);
    }

    public static synchronized int getRecoverState() {
        // The method is synchronized, so two first callers cannot both read the preferences and
        // race on the field.
        if (sRecoverState == -1) {
            sRecoverState = getLaunchState();
        }
        return sRecoverState;
    }

    public static int getLaunchState() {
        // Returns 1 (the shelf) when nothing was saved, as on the very first run.
        return SPHelperTemp.getInstance().getInt(KEY_LAUNCH_STATE, 1);
    }

    public static void setLaunchState(int launchState) {
        // The order matters: if the recover state were read after this write, it would report the
        // new state instead of the last run's.
        getRecoverState();
        SPHelperTemp.getInstance().setInt(KEY_LAUNCH_STATE, launchState);
    }

    /**
     * A book is being opened: 2 from the shelf with its opening animation (reopened on the next
     * start), 1 otherwise.
     */
    public static void recordOpenSource(int source) {
        sOpenSource = source;
        // Any source but 2 (for example 1 or 3) records 1, so the next start goes back to the
        // shelf instead of reopening a book.
        setLaunchState(source == 2 ? 2 : 1);
    }

    static int getOpenSource() {
        return sOpenSource;
    }

    /**
     * 2 while the book on screen was opened from the shelf with its animation, so that the shelf
     * plays the closing one.
     */
    public static int getLaunchType() {
        // Same field as getOpenSource. setLaunchType overwrites it in memory only and leaves the
        // preferences alone.
        return sOpenSource;
    }

    public static void setLaunchType(int type) {
        sOpenSource = type;
    }

    /**
     * The shelf book that was open when the app last ran (the shelf saved its add time).
     */
    public static ShelfBook recoverShelfBook(ActivityBase activity) {
        // Falls back to 0L when nothing was saved; then only a book whose addTime is 0 would
        // match.
        long addTime = SPHelperTemp.getInstance().getLong("state_recover_key_id", 0L);
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance().queryShelfAllBooks();
            // A linear scan over every shelf row; the first row whose add time matches wins.
            while (cursor != null && cursor.moveToNext()) {
                ShelfBook book = DBAdapter.getInstance().creatHolder(cursor);
                if (book != null && book.addTime == addTime) {
                    return book;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return of a matching book.
            Util.close(cursor);
        }
        // Reached when no row matched or the query threw. The state goes back to the shelf, so the
        // next start does not look for the book again.
        setLaunchState(1);
        return null;
    }
}
