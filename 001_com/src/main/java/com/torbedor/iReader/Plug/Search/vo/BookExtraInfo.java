/*
 * Parcelable bundle of a book's id, name, publisher, category and author JSON; CREATOR rebuilds
 * instances through the Parcel constructor.
 */
package com.torbedor.iReader.Plug.Search.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class BookExtraInfo implements Parcelable {
    public int bookId;
    public String bookName;
    public int publisherId;
    public String publisher;
    public int categoryId;
    public String categoryName;
    public String authorJson;

    public BookExtraInfo(int bookId, String bookName, int publisherId, String publisher, int categoryId, String categoryName, String authorJson){
        this.bookId = bookId;
        this.bookName = bookName;
        this.publisherId = publisherId;
        this.publisher = publisher;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.authorJson = authorJson;
    }


    @Override
    public int describeContents() {
        // No file descriptors are among the fields, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel carries no field names, so the Parcel constructor must read the fields in
        // exactly this order (int, string, int, string, int, string, string); any change here
        // needs the matching change there.
        dest.writeInt(this.bookId);
        dest.writeString(this.bookName);
        dest.writeInt(this.publisherId);
        dest.writeString(this.publisher);
        dest.writeInt(this.categoryId);
        dest.writeString(this.categoryName);
        dest.writeString(this.authorJson);
    }

    /**
     * A string field written as null reads back as null, since Parcel's writeString and readString
     * accept null.
     */
    protected BookExtraInfo(Parcel in) {
        this.bookId = in.readInt();
        this.bookName = in.readString();
        this.publisherId = in.readInt();
        this.publisher = in.readString();
        this.categoryId = in.readInt();
        this.categoryName = in.readString();
        this.authorJson = in.readString();
    }

    public static final Parcelable.Creator<BookExtraInfo> CREATOR = new Parcelable.Creator<BookExtraInfo>() {
        @Override
        public BookExtraInfo createFromParcel(Parcel source) {
            return new BookExtraInfo(source);
        }

        @Override
        public BookExtraInfo[] newArray(int size) {
            return new BookExtraInfo[size];
        }
    };
}
