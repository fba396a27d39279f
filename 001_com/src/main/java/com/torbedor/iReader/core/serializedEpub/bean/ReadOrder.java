/*
 * Bundles what is needed to open a book in the reader: an action string, charging terms, download
 * info, a book catalog, ad info and a chapter-pack fee order. fastjson fills action, chargingInfo,
 * downloadInfo and mAdInfo from capitalised keys. Only action and four nested Parcelable beans are
 * written to a Parcel, so mPreReadValue, mAdInfo and mRequestBookId come back at their defaults.
 * Each nested bean is rebuilt through its own CREATOR.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 打开阅读器订单信息
 */
public class ReadOrder implements Parcelable {
    @JSONField(name = "Action")
    public String  action;
    public String  mPreReadValue;
    @JSONField(name = "Charging")
    public ChargingInfo chargingInfo;
    @JSONField(name = "DownloadInfo")
    public DownloadInfo downloadInfo;
    /**
     * Has no JSONField name, so fastjson would match the key bookCatalog.
     */
    public BookCatalog bookCatalog;
    @JSONField(name = "AdInfo")
    public AdInfo mAdInfo;
    public int mRequestBookId;
    public ChapPackFeeInfo mChapPackInfo;

    public ReadOrder() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.action);
        dest.writeParcelable(this.chargingInfo, flags);
        dest.writeParcelable(this.downloadInfo, flags);
        dest.writeParcelable(this.bookCatalog, flags);
        // A null nested bean is written as a null marker and reads back as null, so any of the
        // four may be absent.
        dest.writeParcelable(this.mChapPackInfo, flags);
    }

    /**
     * Reads the nested beans in writeToParcel's order, each with its own class's loader so
     * readParcelable can find the matching CREATOR.
     */
    protected ReadOrder(Parcel in) {
        this.action = in.readString();
        this.chargingInfo = in.readParcelable(ChargingInfo.class.getClassLoader());
        this.downloadInfo = in.readParcelable(DownloadInfo.class.getClassLoader());
        this.bookCatalog = in.readParcelable(BookCatalog.class.getClassLoader());
        this.mChapPackInfo = in.readParcelable(ChapPackFeeInfo.class.getClassLoader());
    }



    @Override
    public String toString() {
        return "ReadOrder{" +
                "action='" + action + '\'' +
                ", chargingInfo=" + chargingInfo +
                ", downloadInfo=" + downloadInfo +
                ", bookCatalog=" + bookCatalog +
                ", mChapPackInfo=" + mChapPackInfo +
                '}';
    }
    public static final Creator<ReadOrder> CREATOR = new Creator<ReadOrder>() {
        @Override
        public ReadOrder createFromParcel(Parcel source) {
            return new ReadOrder(source);
        }

        @Override
        public ReadOrder[] newArray(int size) {
            return new ReadOrder[size];
        }
    };
}
