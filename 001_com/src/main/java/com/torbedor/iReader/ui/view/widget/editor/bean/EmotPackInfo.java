/*
 * Sticker pack as parsed from the server "list" array and stored by the pack DAO, with its
 * stickers nested in sticker_info and sent along when parcelled.
 */
package com.torbedor.iReader.ui.view.widget.editor.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class EmotPackInfo implements Parcelable {
    public int id;
    public String name;
    public String support_entrace;
    public int type;
    /**
     * Zip url of the pack; an empty value means downloadPack skips the pack.
     */
    public String pack_url;
    public int show_width;
    public int show_height;
    public int edit_width;
    public int edit_height;
    public int row;
    public int col;
    public int order;
    /**
     * Compared as a string against the cached pack; a change deletes the stored icon file.
     */
    public String icon;
    public String desc1;
    public String desc2;
    public String base_price;
    public String amount;
    /**
     * Packs with 0 here are the ones whose own flag is asked from the server.
     */
    public int is_free;
    /**
     * Set to 1 by markPackOwned, or copied from the "own" value of the asset response.
     */
    public int own;
    /**
     * The largest value among cached packs is sent as ts when fetching the list.
     */
    public long updated_time;

    /**
     * Filled by JSON parsing or by regrouping stored stickers. A pack left null or empty here is
     * dropped from packList.
     */
    public List<EmotInfo> sticker_info;

    public EmotPackInfo() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EmotPackInfo> CREATOR = new Creator<EmotPackInfo>() {
        @Override
        public EmotPackInfo createFromParcel(Parcel source) {
            return new EmotPackInfo(source);
        }

        @Override
        public EmotPackInfo[] newArray(int size) {
            return new EmotPackInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.support_entrace);
        dest.writeInt(this.type);
        dest.writeString(this.pack_url);
        dest.writeInt(this.show_width);
        dest.writeInt(this.show_height);
        dest.writeInt(this.edit_width);
        dest.writeInt(this.edit_height);
        dest.writeInt(this.row);
        dest.writeInt(this.col);
        dest.writeInt(this.order);
        dest.writeString(this.icon);
        dest.writeString(this.desc1);
        dest.writeString(this.desc2);
        dest.writeString(this.base_price);
        dest.writeString(this.amount);
        dest.writeInt(this.is_free);
        dest.writeInt(this.own);
        // sticker_info is written before updated_time, and the constructor reads them in that same
        // order, rebuilding the list through EmotInfo.CREATOR.
        dest.writeTypedList(this.sticker_info);
        dest.writeLong(this.updated_time);
    }

    protected EmotPackInfo(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.support_entrace = in.readString();
        this.type = in.readInt();
        this.pack_url = in.readString();
        this.show_width = in.readInt();
        this.show_height = in.readInt();
        this.edit_width = in.readInt();
        this.edit_height = in.readInt();
        this.row = in.readInt();
        this.col = in.readInt();
        this.order = in.readInt();
        this.icon = in.readString();
        this.desc1 = in.readString();
        this.desc2 = in.readString();
        this.base_price = in.readString();
        this.amount = in.readString();
        this.is_free = in.readInt();
        this.own = in.readInt();
        this.sticker_info = in.createTypedArrayList(EmotInfo.CREATOR);
        this.updated_time = in.readLong();
    }
}
