/*
 * Parcelable profile of a note's author: name, avatar, nick, level, VIP flag and avatar frame.
 * writeToParcel and the Parcel constructor handle the six fields in the same order. The VIP flag
 * travels as a single byte. avatar and nick are public as well as having accessors, so either
 * route changes the same value that is parcelled.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {
    private String name;
    public String avatar;
    public String nick;
    private int level;
    private boolean is_vip;
    private String avatarFrame;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(nick);
        dest.writeInt(level);
        // Written as 1 or 0; the reader treats any nonzero byte as true.
        dest.writeByte((byte) (is_vip ? 1 : 0));
        dest.writeString(avatarFrame);
    }

    public User() {
    }

    protected User(Parcel in) {
        // Must mirror writeToParcel: name, avatar, nick, level, VIP byte, avatarFrame.
        name = in.readString();
        avatar = in.readString();
        nick = in.readString();
        level = in.readInt();
        is_vip = in.readByte() != 0;
        avatarFrame = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isVip() {
        return is_vip;
    }

    public void setVip(boolean vip) {
        is_vip = vip;
    }

    public String getAvatarFrame() {
        return avatarFrame;
    }

    public void setAvatarFrame(String avatarFrame) {
        this.avatarFrame = avatarFrame;
    }
}
