/*
 * Parcelable record of a shelf book watched for a price drop, with display texts, prices and the
 * time it joined the shelf. Its natural order, used by compareTo, puts the most recently added
 * book first. CREATOR rebuilds it through the protected Parcel constructor, which must read the
 * thirteen values in the order writeToParcel writes them.
 */
package com.torbedor.iReader.bookshelf.item;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * 降价提醒书籍信息
 */

public class PriceRemindBook implements Parcelable, Comparable {

    public int    bookId;     // 书籍ID
    public String bookName;   // 书名
    public String author;     // 作者
    public int    bookType;     // 书籍类型
    public int    feeUnit;    // 计费类型
    public boolean isAsset;
    public String pic;        // 封面
    public float  price;      // 价格
    public float  remindPrice; // 提醒价格
    public String buyStr;     // 购买按钮显示文案
    public String readStr;    // 阅读按钮显示文案
    public String url;        // 书籍详情页链接
    public long add2ShelfTime; // 加入书架时间


    @Override
    public int compareTo(@NonNull Object o) {
        return compareAddTime((PriceRemindBook) o);
    }

    protected PriceRemindBook(Parcel in) {
        bookId        = in.readInt();
        bookName      = in.readString();
        author        = in.readString();
        bookType      = in.readInt();
        feeUnit       = in.readInt();
        // isAsset travels as a byte, 1 or 0, and any non-zero byte reads back as true.
        isAsset       = in.readByte() != 0;
        pic           = in.readString();
        price         = in.readFloat();
        remindPrice   = in.readFloat();
        buyStr        = in.readString();
        readStr       = in.readString();
        url           = in.readString();
        add2ShelfTime = in.readLong();
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bookId);
        dest.writeString(bookName);
        dest.writeString(author);
        dest.writeInt(bookType);
        dest.writeInt(feeUnit);
        dest.writeByte((byte) (isAsset ? 1 : 0));
        dest.writeString(pic);
        dest.writeFloat(price);
        dest.writeFloat(remindPrice);
        dest.writeString(buyStr);
        dest.writeString(readStr);
        dest.writeString(url);
        dest.writeLong(add2ShelfTime);
    }

    public static final Creator<PriceRemindBook> CREATOR = new Creator<PriceRemindBook>() {
        @Override
        public PriceRemindBook createFromParcel(Parcel in) {
            return new PriceRemindBook(in);
        }

        @Override
        public PriceRemindBook[] newArray(int size) {
            return new PriceRemindBook[size];
        }
    };

    public int compareAddTime(@NonNull PriceRemindBook o) {
        // Descending by add time.
        return o.add2ShelfTime < this.add2ShelfTime ? -1 : (o.add2ShelfTime == this.add2ShelfTime ? 0 : 1);
    }

    /**
     * Leaves every string null and every number 0 until a caller assigns them.
     */
    public PriceRemindBook() {
    }
}
