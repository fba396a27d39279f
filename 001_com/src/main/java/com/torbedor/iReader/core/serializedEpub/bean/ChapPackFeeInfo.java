/*
 * Holds a chapter-pack fee order: book id and name, price, the chapter range from startIndex to
 * endIndex, asset info, and pay and download URLs, mapped from capitalised JSON keys such as
 * BookId and PayURL. Every field is parcelled, with assetInfo written last rather than in its
 * declared position.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 章节打包扣费信息
 */
public class ChapPackFeeInfo implements Parcelable {
    /**
     * With no JSONField annotation, fastjson matches this by its own name, orderId.
     */
    public String orderId;
    @JSONField(name = "BookId")
    public int    bookId;
    @JSONField(name = "Price")
    public float  price;//价格
    /**
     * The book name comes from the JSON key FileName.
     */
    @JSONField(name = "FileName")
    public String bookName;
    @JSONField(name = "StartIndex")
    public int    startIndex;
    @JSONField(name = "EndIndex")
    public int    endIndex;
    @JSONField(name = "assetInfo")
    public String assetInfo;

    @JSONField(name = "PayURL")
    public String payURL;

    @JSONField(name = "DownloadURL")
    public String downloadURL;



    public ChapPackFeeInfo() {
    }

    @Override
    public String toString() {
        return "ChapPackFeeInfo{" +
                "orderId='" + orderId + '\'' +
                ", bookId=" + bookId +
                ", price=" + price +
                ", bookName='" + bookName + '\'' +
                ", startIndex=" + startIndex +
                ", endIndex=" + endIndex +
                ", assetInfo=" + assetInfo +
                ", payURL='" + payURL + '\'' +
                ", downloadURL='" + downloadURL + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel order is orderId, bookId, price, bookName, startIndex, endIndex, payURL,
     * downloadURL, assetInfo, which differs from the declaration order; the constructor below must
     * keep to this write order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.orderId);
        dest.writeInt(this.bookId);
        dest.writeFloat(this.price);
        dest.writeString(this.bookName);
        dest.writeInt(this.startIndex);
        dest.writeInt(this.endIndex);
        dest.writeString(this.payURL);
        dest.writeString(this.downloadURL);
        dest.writeString(this.assetInfo);
    }

    /**
     * Mirrors writeToParcel read for read. Reading assetInfo right after endIndex here alone would
     * give it the payURL string and shift both URLs one slot.
     */
    protected ChapPackFeeInfo(Parcel in) {
        this.orderId = in.readString();
        this.bookId = in.readInt();
        this.price = in.readFloat();
        this.bookName = in.readString();
        this.startIndex = in.readInt();
        this.endIndex = in.readInt();
        this.payURL = in.readString();
        this.downloadURL = in.readString();
        this.assetInfo = in.readString();
    }

    public static final Creator<ChapPackFeeInfo> CREATOR = new Creator<ChapPackFeeInfo>() {
        @Override
        public ChapPackFeeInfo createFromParcel(Parcel source) {
            return new ChapPackFeeInfo(source);
        }

        @Override
        public ChapPackFeeInfo[] newArray(int size) {
            return new ChapPackFeeInfo[size];
        }
    };
}
