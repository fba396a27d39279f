/*
 * Wraps a single Quotation so it can travel inside a Parcel, for example as the ext field of a
 * Note. The Parcel constructor and writeToParcel carry only that one field, so both must change
 * together.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ExtendInfo implements Parcelable {
    private Quotation note;

    public ExtendInfo() {
    }


    protected ExtendInfo(Parcel in) {
        // Must read the same Parcelable that writeToParcel writes. The Quotation class loader lets
        // the nested object be rebuilt.
        note = in.readParcelable(Quotation.class.getClassLoader());
    }

    public static final Creator<ExtendInfo> CREATOR = new Creator<ExtendInfo>() {
        @Override
        public ExtendInfo createFromParcel(Parcel in) {
            return new ExtendInfo(in);
        }

        @Override
        public ExtendInfo[] newArray(int size) {
            return new ExtendInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(note, flags);
    }

    public Quotation getNote() {
        return note;
    }

    public void setNote(Quotation note) {
        this.note = note;
    }
}
