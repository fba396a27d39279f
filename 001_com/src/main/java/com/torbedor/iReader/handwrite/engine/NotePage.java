/*
 * Models one page of a handwritten note: its size, its background color or picture, one content
 * picture and a list of overlay pictures. Each picture is a PicInfo carrying bounds, an md5, a
 * resource name and an optional bitmap and TextInfo. Replacing or removing a picture that has a
 * stored resource name appends it to a deleted list read through getDeletedPicRes, and adding a
 * picture whose md5 is queued takes it back off that list. Size and picture changes set a changed
 * flag that isChanged reports and setChanged resets. NotePage, PicInfo and TextInfo travel through
 * Parcel, each writing and reading its fields in one shared order, and adjustPicCoords remaps a
 * picture's rectangle between orientation codes 0, 1 and 2.
 */
package com.torbedor.iReader.handwrite.engine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * 笔记本中的页数据
 */
public class NotePage implements Parcelable {
    public int mPageNum; //页码
    public String mPageName; //页名

    /**
     * Overlay pictures, null until the first addPic and again after removeAllPics; addPic moves a
     * re-added picture to the end.
     */
    private List<PicInfo> mPics;
    /**
     * Pictures whose stored resource (a non-empty resName) has been replaced or removed; null
     * until the first such picture, and exposed by getDeletedPicRes.
     */
    private List<PicInfo> mDeletedPicRes;
    private PicInfo mContent; //要显示的图片
    private PicInfo mBackground; //背景图片

    private int mWidth;
    private int mHeight;
    private int mBGColor = Color.WHITE;
    public String mResName;
    private boolean mHasChanged; //页内的数据是否有变化了
    private long mCreateTime; //页创建的时间

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        // The flag is set only on a real change, so re-applying the same width leaves the page
        // unchanged.
        if(mWidth != width){
            mWidth = width;
            mHasChanged = true;
        }
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        if(mHeight != height){
            mHeight = height;
            mHasChanged = true;
        }
    }

    public int getBGColor() {
        return mBGColor;
    }

    public PicInfo getBackground() {
        return mBackground;
    }

    public void setBGColor(int color) {
        // Choosing a color drops any background picture; neither this nor setBackground sets the
        // changed flag.
        mBGColor = color;
        mBackground = null;
    }

    public void setBackground(PicInfo picInfo) {
        mBackground = picInfo;
    }

    public PicInfo getContent() {
        return mContent;
    }

    public void setContent(PicInfo picInfo) {
        mHasChanged = true;
        // The old content is queued only if it has a stored resource and a different md5; the same
        // md5 means the same resource, which must stay. When content already exists picInfo must
        // be non-null, since its md5 is read.
        if(mContent != null && !mContent.md5.equals(picInfo.md5) && !TextUtils.isEmpty(mContent.resName)){ //原来的底图要删除
            if(mDeletedPicRes == null){
                mDeletedPicRes = new ArrayList<>();
            }
            mDeletedPicRes.add(mContent);
        }
        mContent = picInfo;
    }

    public void addPic(PicInfo picInfo) {
        if (picInfo != null) {
            if(mPics == null){
                mPics = new ArrayList<PicInfo>();
            }

            //如果有相同id的图片，且md5不一致，那原来的图片要删除
            int oldIndex = mPics.indexOf(picInfo);
            if(oldIndex != -1){
                PicInfo old = mPics.get(oldIndex);
                if(!old.md5.equals(picInfo.md5)){
                    // A new md5 under the same id replaces the image, so the old picture goes
                    // through removePic and its resource is queued for deletion.
                    removePic(old);
                }
            }

            //候删除列表中有相同md5的图片要去掉
            Iterator<PicInfo> it = mDeletedPicRes == null ? null : mDeletedPicRes.iterator();
            while(it != null && it.hasNext()){
                PicInfo tmp = it.next();
                if(tmp.md5.equals(picInfo.md5)){
                    it.remove();
                }
            }

            // Removing by id before adding moves the picture to the end. Example: [A, B, C] plus a
            // new B with B's id becomes [A, C, B].
            mPics.remove(picInfo); //每次先移除，放到最后
            mPics.add(picInfo);

            mHasChanged = true;
        }
    }

    public void removePic(PicInfo picInfo) {
        if (picInfo != null) {
            if(mPics != null){
                mPics.remove(picInfo);
            }

            // Pictures with no resName have nothing stored, so they only leave the list.
            if(!TextUtils.isEmpty(picInfo.resName)){
                if(mDeletedPicRes == null){
                    mDeletedPicRes = new ArrayList<>();
                }
                mDeletedPicRes.add(picInfo);
            }

            mHasChanged = true;
        }
    }

    /**
     * Returns the previous list, or null, so the caller still holds the pictures; mPics becomes
     * null rather than empty, and the flag is set only if there was a list.
     */
    public List<PicInfo> removeAllPics(){
        List<PicInfo> old = mPics;
        if(mPics != null){
            for(PicInfo picInfo : mPics){
                if(!TextUtils.isEmpty(picInfo.resName)){
                    if(mDeletedPicRes == null){
                        mDeletedPicRes = new ArrayList<>();
                    }
                    mDeletedPicRes.add(picInfo);
                }
            }
            mPics = null;
            mHasChanged = true;
        }
        return old;
    }

    public List<PicInfo> getPics(){
        return mPics;
    }

    public List<PicInfo> getDeletedPicRes(){
        return mDeletedPicRes;
    }

    public void clearAll() {
        // The content is cleared; only content with a stored resource is queued for deletion.
        if(mContent != null && !TextUtils.isEmpty(mContent.resName)) {
            if(mDeletedPicRes == null){
                mDeletedPicRes = new ArrayList<>();
            }
            mDeletedPicRes.add(mContent);
        }
        mContent = null;
        // removeAllPics queues overlay resources too; the flag is set afterwards even when the
        // page had no pictures.
        removeAllPics();
        mHasChanged = true;
    }

    public boolean isChanged() {
        return mHasChanged;
    }

    /**
     * Once set, the flag is cleared only through this method; the Parcel constructor restores
     * whatever value was written.
     */
    public void setChanged(boolean changed) {
        mHasChanged = changed;
    }

    public long getCreateTime(){
        return mCreateTime;
    }

    public void setCreateTime(long createTime){
        mCreateTime = createTime;
    }

    /**
     * 以newCoordOri对应的屏幕方向为基准，调整图片的坐标为该方向对应的坐标
     */
    public static void adjustPicCoords(int width, int height, PicInfo picInfo, int newCoordOri){
        // With the same orientation nothing is touched, not even coordOri.
        if(picInfo.coordOri != newCoordOri){
            int left = picInfo.left;
            int top = picInfo.top;
            int right = picInfo.right;
            int bottom = picInfo.bottom;

            switch (newCoordOri) {
                case 0:
                    if(picInfo.coordOri == 1){
                        picInfo.left = width - bottom;
                        picInfo.top = left;
                        picInfo.right = width - top;
                        picInfo.bottom = right;
                    } else if(picInfo.coordOri == 2) {
                        picInfo.left = top;
                        picInfo.top = height - right;
                        picInfo.right = bottom;
                        picInfo.bottom = height - left;
                    }
                    break;

                case 1:
                    if(picInfo.coordOri == 0){
                        picInfo.left = top;
                        picInfo.top = width - right;
                        picInfo.right = bottom;
                        picInfo.bottom = width - left;
                    } else if(picInfo.coordOri == 2) {
                        picInfo.left = height - right;
                        picInfo.top = width - bottom;
                        picInfo.right = height - left;
                        picInfo.bottom = width - top;
                    }
                    break;

                case 2:
                    if(picInfo.coordOri == 0){
                        picInfo.left = height - bottom;
                        picInfo.top = left;
                        picInfo.right = height - top;
                        picInfo.bottom = right;
                    } else if(picInfo.coordOri == 1) {
                        picInfo.left = height - right;
                        picInfo.top = width - bottom;
                        picInfo.right = height - left;
                        picInfo.bottom = width - top;
                    }
                    break;
            }
            picInfo.coordOri = newCoordOri;
        }
    }

    /**
     * Sums getByteCount of every picture that has a bitmap; a null or empty list, or pictures
     * without bitmaps, give 0.
     */
    public static int getBitmapsByteCount(List<PicInfo> pics){
        int byteCount = 0;
        if(pics != null && (!pics.isEmpty())){
            int count = pics.size();
            for(int i = 0; i < count; i++){
                PicInfo info = pics.get(i);
                if(info.bitmap != null){
                    byteCount += info.bitmap.getByteCount();
                }
            }
        }

        return byteCount;
    }

    public static final Parcelable.Creator<NotePage> CREATOR = new Parcelable.Creator<NotePage>() {
        public NotePage createFromParcel(Parcel in) {
            return new NotePage(in);
        }

        public NotePage[] newArray(int size) {
            return new NotePage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back in the same
        // order; adding a field means adding it at the same position in both.
        dest.writeString(this.mPageName);
        dest.writeInt(this.mPageNum);
        dest.writeInt(this.mWidth);
        dest.writeInt(this.mHeight);
        dest.writeInt(this.mBGColor);
        dest.writeParcelable(this.mBackground, flags);
        dest.writeParcelable(this.mContent, flags);
        dest.writeTypedList(this.mPics);
        dest.writeTypedList(this.mDeletedPicRes);
        dest.writeByte(this.mHasChanged ? (byte) 1 : (byte) 0);
        dest.writeString(this.mResName);
        dest.writeLong(this.mCreateTime);
    }

    public NotePage() {

    }

    protected NotePage(Parcel in) {
        this.mPageName = in.readString();
        this.mPageNum = in.readInt();
        this.mWidth = in.readInt();
        this.mHeight = in.readInt();
        this.mBGColor = in.readInt();
        this.mBackground = in.readParcelable(PicInfo.class.getClassLoader());
        this.mContent = in.readParcelable(PicInfo.class.getClassLoader());
        // writeTypedList writes a null list as a marker that createTypedArrayList reads back as
        // null, so absent lists stay null rather than becoming empty.
        this.mPics = in.createTypedArrayList(PicInfo.CREATOR);
        this.mDeletedPicRes = in.createTypedArrayList(PicInfo.CREATOR);
        this.mHasChanged = in.readByte() != 0;
        this.mResName = in.readString();
        this.mCreateTime = in.readLong();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        NotePage that = (NotePage) obj;
        // From API 19, pages are equal when number and name match, with null names allowed; below
        // 19 only the name counts, and a null name never equals another object.
        if(Build.VERSION.SDK_INT >= 19){
            return mPageNum == that.mPageNum && Objects.equals(this.mPageName, that.mPageName);
        } else {
            return this.mPageName != null && this.mPageName.equals(that.mPageName);
        }
    }

    @Override
    public int hashCode() {
        if(Build.VERSION.SDK_INT >= 19){
            return Objects.hash(this.mPageName, this.mPageNum);
        } else {
            // Below API 19 the hash reads mPageName directly, so the name must be non-null there;
            // each branch hashes the same fields its equals compares.
            return this.mPageName.hashCode();
        }
    }

    @Override
    public String toString(){
        // Example: name "p" with number 2 prints as "p_2".
        return this.mPageName + "_" + this.mPageNum;
    }

    /**
     * Bounds are stored in the coordinate space named by coordOri; equality and hashing use only
     * id.
     */
    public static class PicInfo implements Parcelable {
        public long id;
        public String md5;
        public int left;
        public int top;
        public int right;
        public int bottom;

        public Bitmap bitmap;
        public String resName; //对应数据库中保存的文件名字
        public TextInfo textInfo;
        public int picOri;
        public int coordOri;

        public boolean hasTextInfo(){
            return textInfo != null;
        }

        public void copyFrom(PicInfo picInfo) {
            if(picInfo != null){
                this.id = picInfo.id;
                this.md5 = picInfo.md5;
                this.left = picInfo.left;
                this.top = picInfo.top;
                this.right = picInfo.right;
                this.bottom = picInfo.bottom;
                // The bitmap and textInfo references are shared with the source, not duplicated.
                this.bitmap = picInfo.bitmap;
                this.textInfo = picInfo.textInfo;
                this.resName = picInfo.resName;
                this.picOri = picInfo.picOri;
                this.coordOri = picInfo.coordOri;
            }
        }

        public PicInfo() {

        }

        public int getWidth(){ //经过坐标转换后的宽度，不是bitmap原有的宽度
            return right - left;
        }

        public int getHeight(){ //经过坐标转换后的高度，不是bitmap原有的高度
            return bottom - top;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            PicInfo that = (PicInfo) obj;
            return id == that.id;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int the same way Long.hashCode does.
            return (int) (id ^ (id >>> 32));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.id);
            dest.writeString(this.md5);
            dest.writeInt(this.left);
            dest.writeInt(this.top);
            dest.writeInt(this.right);
            dest.writeInt(this.bottom);
            dest.writeParcelable(this.bitmap, flags);
            dest.writeParcelable(this.textInfo, flags);
            dest.writeString(this.resName);
            dest.writeInt(this.picOri);
            dest.writeInt(this.coordOri);
        }

        protected PicInfo(Parcel in) {
            this.id = in.readLong();
            this.md5 = in.readString();
            this.left = in.readInt();
            this.top = in.readInt();
            this.right = in.readInt();
            this.bottom = in.readInt();
            // Reads fields in exactly the order writeToParcel wrote them.
            this.bitmap = in.readParcelable(Bitmap.class.getClassLoader());
            this.textInfo = in.readParcelable(TextInfo.class.getClassLoader());
            this.resName = in.readString();
            this.picOri = in.readInt();
            this.coordOri = in.readInt();
        }

        public static final Parcelable.Creator<PicInfo> CREATOR = new Parcelable.Creator<PicInfo>() {
            public PicInfo createFromParcel(Parcel in) {
                return new PicInfo(in);
            }

            public PicInfo[] newArray(int size) {
                return new PicInfo[size];
            }
        };
    }

    /**
     * Text content and layout values attached to a PicInfo, parceled field by field in declaration
     * order.
     */
    public static class TextInfo implements Parcelable {
        public String text;
        public int color;
        public float fontSize;
        public float lineSpacing;
        public float lineSpacingExtra;
        public float lineHeight;
        public int gravity;
        public int paddingLeft;
        public int paddingRight;
        public int paddingTop;
        public int paddingBottom;
        public TextInfo() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.text);
            dest.writeInt(this.color);
            dest.writeFloat(this.fontSize);
            dest.writeFloat(this.lineSpacing);
            dest.writeFloat(this.lineSpacingExtra);
            dest.writeFloat(this.lineHeight);
            dest.writeInt(this.gravity);
            dest.writeInt(this.paddingLeft);
            dest.writeInt(this.paddingRight);
            dest.writeInt(this.paddingTop);
            dest.writeInt(this.paddingBottom);
        }

        protected TextInfo(Parcel in) {
            this.text = in.readString();
            this.color = in.readInt();
            this.fontSize = in.readFloat();
            this.lineSpacing = in.readFloat();
            this.lineSpacingExtra = in.readFloat();
            this.lineHeight = in.readFloat();
            this.gravity = in.readInt();
            this.paddingLeft = in.readInt();
            this.paddingRight = in.readInt();
            this.paddingTop = in.readInt();
            this.paddingBottom = in.readInt();
        }

        public static final Parcelable.Creator<TextInfo> CREATOR = new Parcelable.Creator<TextInfo>() {
            public TextInfo createFromParcel(Parcel in) {
                return new TextInfo(in);
            }

            public TextInfo[] newArray(int size) {
                return new TextInfo[size];
            }
        };
    }
}
