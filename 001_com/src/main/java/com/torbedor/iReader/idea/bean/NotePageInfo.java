/*
 * Parcelable paging metadata for a note list: the current page, the page size, the total pages and
 * the total records. All four are ints, parcelled in the same order in both directions. A swapped
 * pair such as total_page and total_record would still read without error but report wrong values.
 * Nothing here checks that the current page lies within the total or that the figures agree.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NotePageInfo implements Parcelable {
    private int current_page;
    private int page_size;
    private int total_page;
    private int total_record;

    public NotePageInfo() {
    }

    protected NotePageInfo(Parcel in) {
        // Order must match writeToParcel exactly, since all four values share one type.
        current_page = in.readInt();
        page_size = in.readInt();
        total_page = in.readInt();
        total_record = in.readInt();
    }

    public static final Creator<NotePageInfo> CREATOR = new Creator<NotePageInfo>() {
        @Override
        public NotePageInfo createFromParcel(Parcel in) {
            return new NotePageInfo(in);
        }

        @Override
        public NotePageInfo[] newArray(int size) {
            return new NotePageInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(current_page);
        dest.writeInt(page_size);
        dest.writeInt(total_page);
        dest.writeInt(total_record);
    }

    public int getCurrentPage() {
        return current_page;
    }

    public void setCurrentPage(int current_page) {
        this.current_page = current_page;
    }

    public int getPageSize() {
        return page_size;
    }

    public void setPageSize(int page_size) {
        this.page_size = page_size;
    }

    public int getTotalPage() {
        return total_page;
    }

    public void setTotalPage(int total_page) {
        this.total_page = total_page;
    }

    public int getTotalRecord() {
        return total_record;
    }

    public void setTotalRecord(int total_record) {
        this.total_record = total_record;
    }
    
}
