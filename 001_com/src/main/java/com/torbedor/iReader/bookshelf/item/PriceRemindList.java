/*
 * Parcelable wrapper for a list of price-reminder books and a message, written as the typed list
 * followed by the string. The Parcel constructor reads them back in that order through
 * PriceRemindBook.CREATOR.
 */
package com.torbedor.iReader.bookshelf.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PriceRemindList implements Parcelable {

    public List<PriceRemindBook> bookLists;
    public String                msg;

    protected PriceRemindList(Parcel in) {
        bookLists = in.createTypedArrayList(PriceRemindBook.CREATOR);
        msg       = in.readString();
    }

    public PriceRemindList() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes each book through its own writeToParcel, so PriceRemindBook
        // defines the element layout.
        dest.writeTypedList(bookLists);
        dest.writeString(msg);
    }

    public static final Creator<PriceRemindList> CREATOR = new Creator<PriceRemindList>() {
        @Override
        public PriceRemindList createFromParcel(Parcel in) {
            return new PriceRemindList(in);
        }

        @Override
        public PriceRemindList[] newArray(int size) {
            return new PriceRemindList[size];
        }
    };
}
