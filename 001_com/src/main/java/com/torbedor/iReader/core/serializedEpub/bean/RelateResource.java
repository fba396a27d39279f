/*
 * Holds one related-resource entry, made of a status, a book id and a type, with the book id taken
 * from the JSON key book_id. BookCatalog parcels a list of these through CREATOR.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

public class RelateResource implements Parcelable {
    public int status;
    @JSONField(name = "book_id")
    public int bookId;
    public int type;

    public RelateResource() {
    }

    /**
     * Reads status, bookId and type in writeToParcel's order; BookCatalog's createTypedArrayList
     * calls this once for each non-null element.
     */
    protected RelateResource(Parcel in) {
        status = in.readInt();
        bookId = in.readInt();
        type = in.readInt();
    }

    public static final Creator<RelateResource> CREATOR = new Creator<RelateResource>() {
        @Override
        public RelateResource createFromParcel(Parcel in) {
            return new RelateResource(in);
        }

        @Override
        public RelateResource[] newArray(int size) {
            return new RelateResource[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the three ints. The typed-list calls in BookCatalog add a null marker in front
     * of each element.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
        dest.writeInt(this.bookId);
        dest.writeInt(this.type);
    }

    @Override
    public String toString() {
        return "RelateResource{" +
                "status=" + status +
                ", bookId=" + bookId +
                ", type=" + type +
                '}';
    }
}
