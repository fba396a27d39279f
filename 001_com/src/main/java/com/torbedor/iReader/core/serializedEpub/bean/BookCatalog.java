/*
 * Holds a book's catalog description parsed from JSON, with one nested resource record and a list
 * of related resources, and carries it between Android components as a Parcelable. The Parcel
 * constructor reads values in exactly the order writeToParcel writes them: six ints, then the
 * nested record, then the related list.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

/**
 * Parcelable bean whose public fields are filled by fastjson. Only some fields cross a Parcel;
 * notToast, isCloudSync, alreBexPathTmp and curCoverPath come back at their defaults after
 * unparcelling.
 */
public class BookCatalog implements Parcelable {
    public int bookId;
    public int bookType;
    public int isEpubSerialize;
    public int downloadType;
    public boolean notToast;
    public boolean isCloudSync;
    public int relBookId;
    public int type;
    /**
     * fastjson fills this from the JSON key data, not from the field name.
     */
    @JSONField(name = "data")
    public BookCatalogResInfo catalogResInfo;
    /**
     * fastjson fills this from the JSON key relResource, singular, although the field name is
     * plural.
     */
    @JSONField(name = "relResource")
    public ArrayList<RelateResource> relResources;


    public String alreBexPathTmp;
    public String curCoverPath;

    public BookCatalog() {
    }


    /**
     * Reads six ints in writeToParcel's order; reordering either side shifts every later value
     * into the wrong field.
     */
    protected BookCatalog(Parcel in) {
        bookId = in.readInt();
        bookType = in.readInt();
        isEpubSerialize = in.readInt();
        downloadType = in.readInt();
        relBookId = in.readInt();
        type = in.readInt();
        // A null catalogResInfo written by writeParcelable comes back as null here.
        catalogResInfo = in.readParcelable(BookCatalogResInfo.class.getClassLoader());
        // writeTypedList on a null list writes a length of -1, so a null relResources stays null
        // after the round trip, while an empty list comes back as an empty ArrayList.
        relResources = in.createTypedArrayList(RelateResource.CREATOR);
    }

    public static final Creator<BookCatalog> CREATOR = new Creator<BookCatalog>() {
        @Override
        public BookCatalog createFromParcel(Parcel in) {
            return new BookCatalog(in);
        }

        @Override
        public BookCatalog[] newArray(int size) {
            return new BookCatalog[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bookId);
        dest.writeInt(this.bookType);
        dest.writeInt(this.isEpubSerialize);
        dest.writeInt(this.downloadType);
        dest.writeInt(this.relBookId);
        dest.writeInt(this.type);
        dest.writeParcelable(this.catalogResInfo, flags);
        dest.writeTypedList(this.relResources);
    }

    @Override
    public String toString() {
        return "BookCatalog{" +
                "bookId=" + bookId +
                ", bookType=" + bookType +
                ", isEpubSerialize=" + isEpubSerialize +
                ", downloadType=" + downloadType +
                ", relBookId=" + relBookId +
                ", type=" + type +
                ", catalogResInfo=" + catalogResInfo +
                ", relResources=" + relResources +
                '}';
    }
}
