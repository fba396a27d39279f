/*
 * Result of turning editor content into text: the content, its builder, and the books and images
 * found, which it can join into comma strings. The lists are created by addBook and addImg and
 * stay null until something is added. It is Parcelable, with contentBuilder passed as a
 * Serializable.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import app.editor.span.BookSpan;
import app.editor.span.ImageSpan;

import java.util.ArrayList;
import java.util.List;

public class ParserResultInfo implements Parcelable {

    /**
     * Starts as "" rather than null.
     */
    public String content = "";
    public String draftExt;
    public StringBuilder contentBuilder = new StringBuilder();
    public List<BookInsertInfo> bookList = null;
    public List<ImgInsertInfo> picList = null;

    /**
     * Book ids 12 and 34 give "B12,B34". A null or empty list gives "". A comma goes before each
     * entry after the first.
     */
    public String getBooksFormated() {
        String strBooks = "";
        if (bookList != null && bookList.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (BookInsertInfo book : bookList) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append("B").append(book.bookId);
            }

            strBooks = builder.toString();
        }

        return strBooks;
    }

    /**
     * Joins the saveImgurl values with commas, in insertion order. A null url is appended as the
     * text "null" by StringBuilder.
     */
    public String getImgsFormated() {
        String strImgs = "";
        if (picList != null && picList.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (ImgInsertInfo img : picList) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(img.saveImgurl);
            }

            strImgs = builder.toString();
        }

        return strImgs;
    }


    /**
     * Accepts only spans whose book info has a bookId above 0. It returns the list size after
     * adding, so the first book gives 1; a rejected span gives -1 and leaves the list unchanged.
     * Duplicates are added again.
     */
    public int addBook(BookSpan book) {
        int bookCount = -1;

        if (book != null && book.getBookInfo() != null && book.getBookInfo().bookId > 0) {
            if (bookList == null) {
                bookList = new ArrayList<BookInsertInfo>();
            }

            bookList.add(book.getBookInfo());
            bookCount = bookList.size();
        }

        return bookCount;
    }

    /**
     * Has no id check: any span with non-null insert info is added, duplicates included. It
     * returns the new size, or -1 when nothing was added.
     */
    public int addImg(ImageSpan img) {
        int imgCount = -1;

        if (img != null && img.getInsertInfo() != null) {
            if (picList == null) {
                picList = new ArrayList<ImgInsertInfo>();
            }

            picList.add(img.getInsertInfo());
            imgCount = picList.size();
        }

        return imgCount;
    }


    public ParserResultInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.content);
        // The StringBuilder travels as a Serializable and is cast back on read. The order of all
        // five fields must match the constructor.
        dest.writeSerializable(this.contentBuilder);
        dest.writeTypedList(this.bookList);
        dest.writeTypedList(this.picList);
        dest.writeString(this.draftExt);
    }

    protected ParserResultInfo(Parcel in) {
        this.content = in.readString();
        this.contentBuilder = (StringBuilder) in.readSerializable();
        this.bookList = in.createTypedArrayList(BookInsertInfo.CREATOR);
        this.picList = in.createTypedArrayList(ImgInsertInfo.CREATOR);
        this.draftExt = in.readString();
    }

    public static final Creator<ParserResultInfo> CREATOR = new Creator<ParserResultInfo>() {
        @Override
        public ParserResultInfo createFromParcel(Parcel source) {
            return new ParserResultInfo(source);
        }

        @Override
        public ParserResultInfo[] newArray(int size) {
            return new ParserResultInfo[size];
        }
    };
}
