/*
 * Parcelable record of the quoted passage behind a note: chapter and book ints, chapter name,
 * summary and a time string. The getters and setters expose the chapter and book fields as chapter
 * id and book id. The Parcel constructor reads in the same order writeToParcel writes, with
 * chapterName before summary. Both fields are strings, so reordering either side would silently
 * swap them.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Quotation implements Parcelable {
    private int chapter;
    private int book;
    private String summary;
    private String chapterName;
    private String makeTime;

    public Quotation() {
    }

    protected Quotation(Parcel in) {
        // Order must match writeToParcel: chapter, book, chapterName, summary, makeTime.
        chapter = in.readInt();
        book = in.readInt();
        chapterName = in.readString();
        summary = in.readString();
        makeTime = in.readString();
    }

    public static final Creator<Quotation> CREATOR = new Creator<Quotation>() {
        @Override
        public Quotation createFromParcel(Parcel in) {
            return new Quotation(in);
        }

        @Override
        public Quotation[] newArray(int size) {
            return new Quotation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Reorder only together with the Parcel constructor.
        dest.writeInt(chapter);
        dest.writeInt(book);
        dest.writeString(chapterName);
        dest.writeString(summary);
        dest.writeString(makeTime);
    }

    public int getChapterId() {
        return chapter;
    }

    public void setChapterId(int chapter) {
        this.chapter = chapter;
    }

    public int getBookId() {
        return book;
    }

    public void setBookId(int book) {
        this.book = book;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getMakeTime() {
        return makeTime;
    }

    public void setMakeTime(String makeTime) {
        this.makeTime = makeTime;
    }
}
