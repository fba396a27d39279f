/*
 * Describes one downloadable item: chapter, fee unit, type, book id and name, file size, three
 * URLs and a version, mapped from capitalised JSON keys, plus skipDrm and source. writeToParcel
 * and the Parcel constructor move eleven fields in one shared order. source is not parcelled and
 * reads back as 0, and skipDrm travels as a byte.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 下载信息
 */
public class DownloadInfo implements Parcelable {
    @JSONField(name = "ChapterId")
    public int     chapterId;
    @JSONField(name = "FeeUnit")
    public int     feeUnit;
    @JSONField(name = "Type")
    public int     type;
    /**
     * The book id comes from the JSON key FileId, and the name below from FileName.
     */
    @JSONField(name = "FileId")
    public int     bookId;
    @JSONField(name = "FileName")
    public String  bookName;
    @JSONField(name = "FileSize")
    public int     fileSize;
    @JSONField(name = "DownloadUrl")
    public String  downloadUrl;
    @JSONField(name = "Ebk3DownloadUrl")
    public String  ebk3DownloadUrl;
    @JSONField(name = "chapterPreReadUrl")
    public String  chapterPreReadUrl;
    @JSONField(name = "Version")
    public int     version;
    /**
     * skipDrm and source have no JSONField name, so fastjson matches them by field name.
     */
    public boolean skipDrm;
    public int     source;

    public DownloadInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.chapterId);
        dest.writeInt(this.feeUnit);
        dest.writeInt(this.type);
        dest.writeInt(this.bookId);
        dest.writeString(this.bookName);
        dest.writeInt(this.fileSize);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.ebk3DownloadUrl);
        // version is written before chapterPreReadUrl, not in declaration order; the constructor
        // reads it at the same point.
        dest.writeInt(this.version);
        dest.writeString(this.chapterPreReadUrl);
        // true becomes byte 1 and false byte 0.
        dest.writeByte(this.skipDrm ? (byte) 1 : (byte) 0);
    }

    protected DownloadInfo(Parcel in) {
        this.chapterId = in.readInt();
        this.feeUnit = in.readInt();
        this.type = in.readInt();
        this.bookId = in.readInt();
        this.bookName = in.readString();
        this.fileSize = in.readInt();
        this.downloadUrl = in.readString();
        this.ebk3DownloadUrl = in.readString();
        this.version = in.readInt();
        this.chapterPreReadUrl = in.readString();
        // Any nonzero byte reads back as true.
        this.skipDrm = in.readByte() != 0;
    }

    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel source) {
            return new DownloadInfo(source);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    @Override
    public String toString() {
        return "DownloadInfo{" +
                "chapterId=" + chapterId +
                ", feeUnit=" + feeUnit +
                ", type=" + type +
                ", bookId=" + bookId +
                ", bookName='" + bookName + '\'' +
                ", fileSize=" + fileSize +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", ebk3DownloadUrl='" + ebk3DownloadUrl + '\'' +
                ", version=" + version +
                ", chapterPreReadUrl=" + chapterPreReadUrl +
                ", skipDrm=" + skipDrm +
                ", source=" + source +
                '}';
    }
}
