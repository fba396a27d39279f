/*
 * Image inserted in the editor: two url strings, its size, a local path and an id string, carried
 * as a Parcelable.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.tools.StringUtil;

public class ImgInsertInfo implements Parcelable {

    public String showImgurl;
    /**
     * This url, not showImgurl, is the one ParserResultInfo joins into its image list string.
     */
    public String saveImgurl;
    public int width;
    public int height;
    public String mLocalPath;
    public String mCircleId;

    public static final Creator<ImgInsertInfo> CREATOR = new Creator<ImgInsertInfo>() {
        @Override
        public ImgInsertInfo createFromParcel(Parcel source) {
            return new ImgInsertInfo(source);
        }

        @Override
        public ImgInsertInfo[] newArray(int size) {
            return new ImgInsertInfo[size];
        }
    };

    public ImgInsertInfo() {
    }

    /**
     * True only when both urls are non-empty; an image with only a local path gives false.
     */
    public boolean hasImageUrls() {
        return (!StringUtil.isEmpty(showImgurl) && !StringUtil.isEmpty(saveImgurl));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field for field.
        dest.writeString(this.showImgurl);
        dest.writeString(this.saveImgurl);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.mLocalPath);
        dest.writeString(this.mCircleId);
    }

    protected ImgInsertInfo(Parcel in) {
        this.showImgurl = in.readString();
        this.saveImgurl = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.mLocalPath = in.readString();
        this.mCircleId = in.readString();
    }
}
