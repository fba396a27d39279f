/*
 * One sticker of a pack, as parsed from the server list and stored by the sticker DAO, carried as
 * a Parcelable of ten fields.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class EmotInfo implements Parcelable {
    public int id;
    public String name;
    public int order;
    public String sticker_url;
    public int style;
    public int row;
    public String sticker_str;
    public long updated_time;
    /**
     * Links the sticker to its EmotPackInfo.id; saveStickers fills it from the parent pack, and
     * loadPacksWithStickers groups by it.
     */
    public int pack_id;
    public int valid;


    public static final Creator<EmotInfo> CREATOR = new Creator<EmotInfo>() {
        @Override
        public EmotInfo createFromParcel(Parcel source) {
            return new EmotInfo(source);
        }

        @Override
        public EmotInfo[] newArray(int size) {
            return new EmotInfo[size];
        }
    };

    public EmotInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor field for field.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.order);
        dest.writeString(this.sticker_url);
        dest.writeInt(this.style);
        dest.writeInt(this.row);
        dest.writeString(this.sticker_str);
        dest.writeLong(this.updated_time);
        dest.writeInt(this.pack_id);
        dest.writeInt(this.valid);
    }

    protected EmotInfo(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.order = in.readInt();
        this.sticker_url = in.readString();
        this.style = in.readInt();
        this.row = in.readInt();
        this.sticker_str = in.readString();
        this.updated_time = in.readLong();
        this.pack_id = in.readInt();
        this.valid = in.readInt();
    }
}
