/*
 * Parcelable value for either an album or a single photo, as set by mImageType: its name, cover
 * path, count, size, orientation and thumbnail Uri. writeToParcel and CREATOR carry only the ids,
 * names, cover path, count, style, hasThum and both Uris. After an Album passes through an Intent,
 * mAlbumId, size, orientation, mime type and position are back at their defaults. Equality and
 * hashing use only mAlbumId, and the thumbnail size comes from the display width and the style.
 */
package com.torbedor.iReader.uploadicon;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.app.DeviceInfor;

public class Album implements Parcelable {

    public final static int SHOW_ALUME_STYLE = 0;// 显示相册的方式
    public final static int SHOW_PHOTO_STYLE = 1;// 显示照片的方式
    /**
     * Intent extra key under which both upload activities pass an Album or a Uri.
     */
    public static final String Object = "Album";
    /**
     * The field order read here must match writeToParcel exactly, or every later field is read
     * from the wrong slot.
     */
    public static final Creator<Album> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return readAlbum(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newAlbumArray(size);
        }

        public Album[] newAlbumArray(int size) {
            return new Album[size];
        }

        public Album readAlbum(Parcel source) {
            Album album = new Album();
            album.mId = source.readString();
            album.mAlbumName = source.readString();
            album.mNamePic = source.readString();
            album.mCoverUrl = source.readString();
            album.mNum = source.readInt();
            album.mImageType = source.readInt();
            // hasThum is written as a boxed primitive, so the value read back is not null.
            album.hasThum = (Boolean) source.readValue(getClass().getClassLoader());
            album.uri = (Uri) source.readValue(getClass().getClassLoader());
            album.uri_Thum = (Uri) source.readValue(getClass().getClassLoader());
            return album;
        }
    };
    public boolean hasThum;
    /**
     * Number of pictures in the album; 1 by default, which suits a single photo.
     */
    public int mNum = 1;// 相册下的图片总数
    public String mId;// 索引值
    public int mAlbumId;// 相册的ID
    public String mAlbumName; // 相册名称
    public String mNamePic; // 相册中封面图片名称
    public String mCoverUrl; // 相册中封面图片地址
    /**
     * Rotation in degrees (0, 90, 180 or 270), filled by the editor from EXIF.
     */
    public int mOrientation = 0;
    public int mImageType = SHOW_ALUME_STYLE;// 显示相册静态常量
    public int mPhotoWidth; // 原始图片宽度
    public int mPhotoHeight; // 原始图片高度
    public int mPosition = 0;
    public String mMimeType; //image type
    private Uri uri;
    private Uri uri_Thum;
    private int mWidth;
    private int mHeight;

    public Album() {
    }

    public Album(String mId, int mAlbumId, String mAlbumName, String mCoverUrl, int mImageType) {
        this.mId = mId;
        this.mAlbumId = mAlbumId;
        this.mAlbumName = mAlbumName;
        this.mCoverUrl = mCoverUrl;
        this.mImageType = mImageType;
    }

    /**
     * Used by the editor for a bare file path; it receives the file extension as mMimeType.
     */
    public Album(String mCoverUrl, String mMimeType, String mNamePic) {
        this.mCoverUrl = mCoverUrl;
        this.mMimeType = mMimeType;
        this.mNamePic = mNamePic;
    }

    public Album(String mId, String mCoverUrl, String mAlbumName, String mNamePic, int mImageType) {
        this.mId = mId;
        this.mCoverUrl = mCoverUrl;
        this.mAlbumName = mAlbumName;
        this.mNamePic = mNamePic;
        this.mImageType = mImageType;
    }

    public Album(String mId, String mCoverUrl, String mAlbumName, String mNamePic, int mImageType, int mPhotoWidth,
                 int mPhotoHeight, String mMimeType) {
        this.mId = mId;
        this.mCoverUrl = mCoverUrl;
        this.mAlbumName = mAlbumName;
        this.mNamePic = mNamePic;
        this.mImageType = mImageType;
        this.mPhotoWidth = mPhotoWidth;
        this.mPhotoHeight = mPhotoHeight;
        this.mMimeType = mMimeType;
    }


    /**
     * Parses mCoverUrl on every call and keeps the result in uri, which is then carried in the
     * parcel.
     */
    public Uri parseUri() {
        uri = Uri.parse(mCoverUrl);
        return uri;
    }

    public Uri getThumbUri() {
        return uri_Thum;
    }

    public void setThumbUri(Uri uri_Thumb) {
        this.uri_Thum = uri_Thumb;
    }

    public boolean isPhotoStyle() {
        return (mImageType == SHOW_PHOTO_STYLE);
    }

    public int getThumbWidth() {
        // With a 1080px display, album style gives 1080 / 3 = 360, and photo style gives 6480 / 26
        // = 249 after integer division.
        return (mImageType == SHOW_ALUME_STYLE) ? DeviceInfor.DisplayWidth() / 3
                : DeviceInfor.DisplayWidth() * 6 / 26;
    }

    public int getThumbHeight() {
        // Derived from the thumbnail width.
        int width = getThumbWidth();
        // Album thumbnails are 4:3, so 360 gives 270; photo thumbnails are square.
        return (mImageType == SHOW_ALUME_STYLE) ? width * 3 / 4 : width;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mAlbumName);
        dest.writeString(mNamePic);
        dest.writeString(mCoverUrl);
        dest.writeInt(mNum);
        dest.writeInt(mImageType);
        dest.writeValue(hasThum);
        dest.writeValue(uri);
        dest.writeValue(uri_Thum);
    }

    @Override
    public int hashCode() {
        // Only mAlbumId is hashed, matching equals, so two photos from the same album, or two
        // Albums that both have id 0, hash and compare as equal.
        return mAlbumId;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Album) {
            Album album = (Album) o;
            if (this.mAlbumId == album.mAlbumId) {
                return true;
            }
        }
        return false;
    }
}
