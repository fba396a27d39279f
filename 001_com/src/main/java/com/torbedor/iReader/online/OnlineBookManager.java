/*
 * Lazily created singleton that loads the set of purchased book ids from preferences once, answers
 * membership checks from memory, and writes the whole set back whenever a new id is added.
 */
package com.torbedor.iReader.online;

import com.torbedor.iReader.DB.SPHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * The online books whose purchase went through on this device (kept across starts): their chapters
 * are fetched without the order page.
 */
public class OnlineBookManager {

    private static final String KEY = "ordered_online_books";
    private static OnlineBookManager instance;

    private final Set<Integer> orderedBooks = new HashSet<Integer>();

    private OnlineBookManager() {
        for (String id : SPHelper.getInstance().getString(KEY, "").split(",")) {
            // Splitting an empty stored string yields one empty entry, which is skipped here. A
            // non-numeric entry would throw NumberFormatException out of getInstance.
            if (id.length() > 0) {
                orderedBooks.add(Integer.valueOf(id));
            }
        }
    }

    public static synchronized OnlineBookManager getInstance() {
        if (instance == null) {
            instance = new OnlineBookManager();
        }
        return instance;
    }

    public synchronized void addOrderedBook(int bookId) {
        if (orderedBooks.add(bookId)) {
            StringBuilder sb = new StringBuilder();
            for (Integer id : orderedBooks) {
                // The whole set is rewritten as comma-separated ids in HashSet order; for example,
                // {7, 12} may be stored as "12,7". Re-adding a known id writes nothing.
                sb.append(sb.length() > 0 ? "," : "").append(id);
            }
            SPHelper.getInstance().setString(KEY, sb.toString());
        }
    }

    public synchronized boolean isPurchased(int bookId) {
        return orderedBooks.contains(bookId);
    }
}
