/*
 * Holds one catalog resource record whose JSON keys type, genreName, genreId and orderId map onto
 * differently named fields, and parcels all four fields in declaration order.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 目录资源信息
 */
public class BookCatalogResInfo implements Parcelable {
    @JSONField(name = "type")
    public int resourceType; //类型
    @JSONField(name = "genreName")
    public String resourceName;    //资源名称
    @JSONField(name = "genreId")
    public int resourceId; //资源id
    /**
     * The version number comes from the JSON key orderId, so a response field named version would
     * not fill it.
     */
    @JSONField(name = "orderId")
    public int resourceVersion;      //版本号

    public BookCatalogResInfo() {
    }

    /**
     * Reads int, string, int, int in the order writeToParcel writes them; a null resourceName
     * survives as null because writeString and readString both carry null.
     */
    protected BookCatalogResInfo(Parcel in) {
        resourceType = in.readInt();
        resourceName = in.readString();
        resourceId = in.readInt();
        resourceVersion = in.readInt();
    }

    public static final Creator<BookCatalogResInfo> CREATOR = new Creator<BookCatalogResInfo>() {
        @Override
        public BookCatalogResInfo createFromParcel(Parcel in) {
            return new BookCatalogResInfo(in);
        }

        @Override
        public BookCatalogResInfo[] newArray(int size) {
            return new BookCatalogResInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.resourceType);
        dest.writeString(this.resourceName);
        dest.writeInt(this.resourceId);
        dest.writeInt(this.resourceVersion);
    }

    @Override
    public String toString() {
        return "BookCatalogResInfo{" +
                "resourceType=" + resourceType +
                ", resourceName='" + resourceName + '\'' +
                ", resourceId=" + resourceId +
                ", resourceVersion=" + resourceVersion +
                '}';
    }
}
