/*
 * Builds the menu in code each time show runs: a white vertical list in a focusable PopupWindow,
 * with one text row per allowed action, placed at the top right at the given offset. Each row
 * closes the popup and then reports MENU_BAR_MORE with its own code to the listener. The short
 * show overload always allows the bookmark row; the long one lets the caller drop it.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.chap.ChapterUpdateChecker;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.WindowControl;

/**
 * The "more" menu of the reader's top bar: add or delete a bookmark, turn the book's update
 * reminder on or off, report an error, reward the author. A choice goes to the menu bar's listener
 * as its menu bar code.
 */
public class ReadHeadMenu {
    private final BaseBook mBook;

    public ReadHeadMenu(BaseBook book) {
        mBook = book;
    }

    /** 1 while the book has a chapter-update tip not seen yet, else 0. */
    public static int countUnread(int bookId) {
        // Counts at most one: a tip present gives 1, none gives 0.
        return ChapterUpdateChecker.getInstance().getTip(bookId) == null ? 0 : 1;
    }

    public void show(Activity activity, WindowControl control, ListenerMenuBar listener, boolean canNotify,
                     boolean notifyOn, boolean canReward, boolean canReport, int top, int width, boolean hasBookMark) {
        show(activity, control, listener, canNotify, notifyOn, canReward, canReport, top, width, hasBookMark, true);
    }

    public void show(Activity activity, WindowControl control, final ListenerMenuBar listener, boolean canNotify,
                     boolean notifyOn, boolean canReward, boolean canReport, int top, int width, boolean hasBookMark,
                     boolean canMark) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        // The last argument makes the popup focusable, so it takes touches and BACK while it is
        // open.
        final PopupWindow popup = new PopupWindow(list, width, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        if (canMark) {
            // One row toggles: with a bookmark present it deletes it, otherwise it adds one, and
            // the code sent matches the label.
            addItem(popup, list, listener, hasBookMark ? R.string.mark_delete : R.string.menu_more_read_mark,
                    hasBookMark ? ListenerMenuBar.MENU_BAR_DEL_MARK : ListenerMenuBar.MENU_BAR_MARK);
        }
        if (canNotify) {
            // The label names the action, not the state: with reminders on, the row offers to turn
            // them off.
            addItem(popup, list, listener, notifyOn ? R.string.update_notify_off : R.string.update_notify_on,
                    ListenerMenuBar.MENU_BAR_NOTIFY);
        }
        if (canReport) {
            addItem(popup, list, listener, R.string.menu_more_report, ListenerMenuBar.MENU_BAR_REPORT);
        }
        // A book with id 0 gets no reward row, even when canReward is set.
        if (canReward && mBook != null && mBook.getBookItem().mBookID != 0) {
            addItem(popup, list, listener, R.string.read_reward, ListenerMenuBar.MENU_BAR_REWARD);
        }
        // Rows appear in the order added: bookmark, reminder, report, reward. The popup shows even
        // when no row was added.
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.RIGHT, 0, top);
    }

    private void addItem(final PopupWindow popup, LinearLayout list, final ListenerMenuBar listener, int text, final int code) {
        TextView item = new TextView(list.getContext());
        item.setText(text);
        // The padding is in pixels, not density-independent units.
        item.setPadding(40, 30, 40, 30);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before the listener is told.
                popup.dismiss();
                // The last two arguments are always 0.
                listener.onMenuBar(ListenerMenuBar.MENU_BAR_MORE, code, 0, 0);
            }
        });
        list.addView(item);
    }
}
