/*
 * A channel entry that Android can pass between components as a Parcel. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, and CREATOR rebuilds instances from
 * that stream. Equality rests on id alone. mFragmentClient is not written to the parcel, so a
 * rebuilt channel comes back without a fragment.
 */
package com.torbedor.iReader.bookLibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.ui.fragment.base.FragmentClient;

public class Channel implements Parcelable {

    public static final String ID = "id";
    public static final String PREFERENCE = "preferenceKey";
    public static final String IS_EDIT = "isEdit";
    public static final String ISNATIVE = "isNative";
    public static final String NAME = "name";
    public static final String SHOW_NEW_ICON = "showNewIcon";
    public static final String SORT_INDEX = "sortIndex";
    public static final String URL = "url";

    public String id;
    public String name;
    public String url;
    public int sortIndex;
    public int preference;
    public boolean isNative;
    public boolean isEditable;
    public boolean showNewIcon;
    public FragmentClient mFragmentClient;

    public Channel() {

    }

    /**
     * Read order must match writeToParcel field for field: isEditable and showNewIcon are single
     * bytes, but isNative is a full int. Changing one side alone shifts every later value.
     */
    protected Channel(Parcel in) {
        id = in.readString();
        name = in.readString();
        url = in.readString();
        isEditable = in.readByte() != 0;
        showNewIcon = in.readByte() != 0;
        sortIndex = in.readInt();
        preference = in.readInt();
        isNative = in.readInt() == 1;
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeByte((byte) (isEditable ? 1 : 0));
        dest.writeByte((byte) (showNewIcon ? 1 : 0));
        dest.writeInt(sortIndex);
        dest.writeInt(preference);
        dest.writeInt(isNative ? 1 : 0);
    }

    /**
     * Only ids are compared, so two channels with the same id but a different name or url count as
     * equal; ChannelManager's contains, retainAll and removeAll calls depend on this. A null id on
     * the other channel throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Channel) {
            Channel channel = (Channel) o;
            return channel.id.equals(id);
        }
        return false;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
