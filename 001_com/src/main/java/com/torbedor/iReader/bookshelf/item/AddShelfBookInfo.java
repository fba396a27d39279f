/*
 * Parcelable record of a book being added to the shelf: its id, price, fee unit, paid flag and add
 * time, plus a later price and a flag for showing the price-drop tag. Callers fill it through
 * either constructor or the matching setter. Android rebuilds copies from a Parcel through
 * CREATOR, which calls the protected Parcel constructor. writeToParcel and that constructor must
 * handle the same seven values in the same order, because a Parcel carries no field names.
 */
package com.torbedor.iReader.bookshelf.item;

import android.os.Parcel;
import android.os.Parcelable;

public class AddShelfBookInfo implements Parcelable {

    public int     bookId;
    public float   price; // 价格
    public int     feeUnit; // 计费类型
    public boolean isAsset; //是否已缴费
    public long    time; //添加时间

    public float curPrice;         //采购后的价格
    /**
     * Starts true, so objects built by the no-argument or five-argument constructor allow the tag
     * unless told otherwise.
     */
    public boolean isCanShowRemindTag = true; //是否可以显示降价提醒标

    public AddShelfBookInfo() {
    }

    public AddShelfBookInfo(int bookId, float price, int feeUnit, boolean isAsset, long time) {
        this.bookId = bookId;
        this.price = price;
        this.feeUnit = feeUnit;
        this.isAsset = isAsset;
        this.time = time;
    }

    public AddShelfBookInfo(int bookId, float price, int feeUnit, boolean isAsset, long time, float curPrice, boolean isCanShowRemindTag) {
        this.bookId = bookId;
        this.price = price;
        this.feeUnit = feeUnit;
        this.isAsset = isAsset;
        this.time = time;
        this.curPrice = curPrice;
        this.isCanShowRemindTag = isCanShowRemindTag;
    }

    /**
     * Leaves curPrice and isCanShowRemindTag as they were; setFullBookInfo resets those too.
     */
    public void setBookInfo(int bookId, float price, int feeUnit, boolean isAsset, long time) {
        this.bookId = bookId;
        this.price = price;
        this.feeUnit = feeUnit;
        this.isAsset = isAsset;
        this.time = time;
    }

    public void setFullBookInfo(int bookId, float price, int feeUnit, boolean isAsset, long time, float curPrice, boolean isCanShowRemindTag) {
        this.bookId  = bookId;
        this.price   = price;
        this.feeUnit = feeUnit;
        this.isAsset = isAsset;
        this.time    = time;
        this.curPrice = curPrice;
        this.isCanShowRemindTag = isCanShowRemindTag;
    }

    protected AddShelfBookInfo(Parcel in) {
        bookId    = in.readInt();
        price     = in.readFloat();
        feeUnit   = in.readInt();
        // Booleans travel as one byte each, written as 1 or 0 in writeToParcel, and any non-zero
        // byte reads back as true.
        isAsset   = in.readByte() != 0;
        time      = in.readLong();
        curPrice  = in.readFloat();
        isCanShowRemindTag = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bookId);
        dest.writeFloat(price);
        dest.writeInt(feeUnit);
        dest.writeByte((byte) (isAsset ? 1 : 0));
        dest.writeLong(time);
        dest.writeFloat(curPrice);
        dest.writeByte((byte) (isCanShowRemindTag ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AddShelfBookInfo> CREATOR = new Creator<AddShelfBookInfo>() {
        @Override
        public AddShelfBookInfo createFromParcel(Parcel in) {
            return new AddShelfBookInfo(in);
        }

        @Override
        public AddShelfBookInfo[] newArray(int size) {
            return new AddShelfBookInfo[size];
        }
    };
}
