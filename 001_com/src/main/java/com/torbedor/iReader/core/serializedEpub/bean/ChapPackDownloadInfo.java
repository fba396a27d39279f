/*
 * Models a chapter-pack download response: a status code and message, plus a body naming a book,
 * an end flag and a list of per-chapter download URLs. fastjson fills all three levels from JSON.
 * Each level parcels itself, and the outer class hands the body to DownloadInfoList through
 * writeParcelable and readParcelable. Every Parcel constructor here reads fields in the order its
 * writeToParcel writes them.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动打包下载信息
 */
public class ChapPackDownloadInfo implements Parcelable {
    public int          code;
    public String       msg;
    /**
     * Filled from the JSON key body; it is null when the response has no body, and it stays null
     * through a Parcel round trip.
     */
    @JSONField(name = "body")
    public DownloadInfoList downloadInfos;

    public ChapPackDownloadInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
        dest.writeString(this.msg);
        dest.writeParcelable(this.downloadInfos, flags);
    }

    protected ChapPackDownloadInfo(Parcel in) {
        this.code = in.readInt();
        this.msg = in.readString();
        this.downloadInfos = in.readParcelable(DownloadInfoList.class.getClassLoader());
    }

    public static final Creator<ChapPackDownloadInfo> CREATOR = new Creator<ChapPackDownloadInfo>() {
        @Override
        public ChapPackDownloadInfo createFromParcel(Parcel source) {
            return new ChapPackDownloadInfo(source);
        }

        @Override
        public ChapPackDownloadInfo[] newArray(int size) {
            return new ChapPackDownloadInfo[size];
        }
    };

    @Override
    public String toString() {
        return "ChapPackDownloadInfo{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", downloadInfos=" + downloadInfos +
                '}';
    }

    /**
     * The response body. end is parcelled as one byte, and the chapter list goes through the
     * untyped writeList and readList pair.
     */
    public static class DownloadInfoList implements Parcelable {

        public int bookId;
        public boolean end;
        /**
         * Filled from the JSON key downInfo.
         */
        @JSONField(name = "downInfo")
        public List<ChapDownloadInfo> chapDownInfoList;

        public DownloadInfoList() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.bookId);
            // A boolean travels as a byte, 1 for true and 0 for false; the reader treats any
            // nonzero byte as true.
            dest.writeByte(this.end ? (byte) 1 : (byte) 0);
            // writeList writes each element as a tagged value, so every entry must be a type
            // Parcel can write, such as ChapDownloadInfo.
            dest.writeList(this.chapDownInfoList);
        }

        protected DownloadInfoList(Parcel in) {
            this.bookId = in.readInt();
            this.end = in.readByte() != 0;
            // The list is created before readList fills it, so this field is never null after
            // unparcelling: a null list is written with length -1 and reads back as an empty
            // ArrayList.
            this.chapDownInfoList = new ArrayList<ChapDownloadInfo>();
            // The class loader lets readList find ChapDownloadInfo's CREATOR when it rebuilds each
            // tagged element.
            in.readList(this.chapDownInfoList, ChapDownloadInfo.class.getClassLoader());
        }

        public static final Creator<DownloadInfoList> CREATOR = new Creator<DownloadInfoList>() {
            @Override
            public DownloadInfoList createFromParcel(Parcel source) {
                return new DownloadInfoList(source);
            }

            @Override
            public DownloadInfoList[] newArray(int size) {
                return new DownloadInfoList[size];
            }
        };
    }

    /**
     * One chapter's id and download URL, parcelled as an int, then a string.
     */
    public static class ChapDownloadInfo implements Parcelable {
        public int chapterId;
        public String url;

        public ChapDownloadInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.chapterId);
            dest.writeString(this.url);
        }

        /**
         * Reads chapterId, then url, in writeToParcel's order.
         */
        protected ChapDownloadInfo(Parcel in) {
            this.chapterId = in.readInt();
            this.url = in.readString();
        }

        public static final Creator<ChapDownloadInfo> CREATOR = new Creator<ChapDownloadInfo>() {
            @Override
            public ChapDownloadInfo createFromParcel(Parcel source) {
                return new ChapDownloadInfo(source);
            }

            @Override
            public ChapDownloadInfo[] newArray(int size) {
                return new ChapDownloadInfo[size];
            }
        };
    }
}
