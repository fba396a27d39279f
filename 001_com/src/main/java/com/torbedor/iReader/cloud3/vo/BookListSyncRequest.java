/*
 * Builds the upload body for the bookmarks, highlights and ideas of one or more books. Callers
 * create a BookSyncItem per book and fill its lists through the setters or add methods. They then
 * hand the items over with setBooks or setBook. Nothing is serialized until getJSONObject walks
 * the list and asks each item for its own JSON. Lists left null are written as empty arrays, so
 * each item always carries every key.
 */
package com.torbedor.iReader.cloud3.vo;

import cloud.dalvetec.AlreBexUtil;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 上传到云端的书签、划线与想法：{"books":[书]}，每本书的格式与云端恢复时读取的相同
 */
public class BookListSyncRequest {
    /**
     * Never null: it starts empty, and setBooks turns a null argument into an empty list.
     */
    private ArrayList<BookSyncItem> books = new ArrayList<BookSyncItem>();

    public void setBooks(ArrayList<BookSyncItem> books) {
        this.books = books == null ? new ArrayList<BookSyncItem>() : books;
    }

    /**
     * Replaces whatever was set before with a one-item list; it does not append.
     */
    public void setBook(BookSyncItem book) {
        books = new ArrayList<BookSyncItem>();
        books.add(book);
    }

    /**
     * Null items are skipped. A JSONException from any item ends the loop and is only printed, so
     * the "books" key is never put and the result is an empty object.
     */
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (BookSyncItem book : books) {
                if (book != null) {
                    array.put(book.getJSONObject());
                }
            }
            json.put("books", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * One book's entry. Only the BookItem comes in through the constructor; each list may stay
     * null until set or added to.
     */
    public static class BookSyncItem {
        private BookItem book;
        private ArrayList<BookMark> bookMarks;
        private ArrayList<BookHighLight> highLights;
        private ArrayList<PercentIdeaBean> scaleNotes;
        private ArrayList<String> deleteList;

        public BookSyncItem(BookItem book) {
            this.book = book;
        }

        public void setBookMarks(ArrayList<BookMark> bookMarks) {
            this.bookMarks = bookMarks;
        }

        public void setHighLights(ArrayList<BookHighLight> highLights) {
            this.highLights = highLights;
        }

        public void setScaleNotes(ArrayList<PercentIdeaBean> scaleNotes) {
            this.scaleNotes = scaleNotes;
        }

        public void setDeleteList(ArrayList<String> deleteList) {
            this.deleteList = deleteList;
        }

        /**
         * The list is created on first use, so the add methods work with or without a setter call
         * first. A setter called afterwards replaces everything added so far.
         */
        public void addHighLight(BookHighLight highLight) {
            if (highLights == null) {
                highLights = new ArrayList<BookHighLight>();
            }
            highLights.add(highLight);
        }

        public void addScaleNote(PercentIdeaBean note) {
            if (scaleNotes == null) {
                scaleNotes = new ArrayList<PercentIdeaBean>();
            }
            scaleNotes.add(note);
        }

        /**
         * bookbase is filled only when book is non-null and is otherwise an empty object.
         * updatetime is the moment of serialization, not the book's last change, and readpercent
         * is sent as a string.
         */
        public JSONObject getJSONObject() throws JSONException {
            JSONObject json = new JSONObject();
            JSONObject base = new JSONObject();
            String bookUnique = AlreBexUtil.getBookUnique(book);
            if (book != null) {
                base.put("bookid", bookUnique);
                base.put("name", book.mName);
                base.put("type", book.mType);
                base.put("readpostion", book.mReadPosition);
                base.put("readpercent", String.valueOf(book.mReadPercent));
                base.put("updatetime", System.currentTimeMillis());
            }
            json.put("bookbase", base);
            JSONArray marks = new JSONArray();
            if (bookMarks != null) {
                // JSONObject.put returns the same object, so the mark's own JSON with the added
                // uniquecheck is what goes into the array.
                for (BookMark mark : bookMarks) {
                    // 书签的标识由书的标识和位置组成
                    marks.put(mark.getJSONObject().put("uniquecheck", AlreBexUtil.buildUniqueKey(bookUnique, mark.mPositon)));
                }
            }
            json.put("bookmarks", marks);
            JSONArray notes = new JSONArray();
            if (highLights != null) {
                for (BookHighLight highLight : highLights) {
                    notes.put(highLight.getJSONObject());
                }
            }
            json.put("booknotes", notes);
            JSONArray scales = new JSONArray();
            if (scaleNotes != null) {
                for (PercentIdeaBean note : scaleNotes) {
                    scales.put(note.getJSONObject());
                }
            }
            json.put("bookScaleNotes", scales);
            // The strings are copied into a new JSONArray, and a null deleteList becomes [].
            json.put("delList", new JSONArray(deleteList == null ? new ArrayList<String>() : deleteList));
            return json;
        }
    }
}
