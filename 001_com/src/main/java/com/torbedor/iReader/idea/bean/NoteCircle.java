/*
 * Parcelable holder of a note's circle: an image string, a type, a description, a name and a code,
 * all strings. The Parcel constructor reads the five strings in the same order writeToParcel
 * writes them. Since every field is a string, a swapped order would not fail and would only put
 * values in the wrong fields. The getters and setters use camel-case names over snake_case fields.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class NoteCircle implements Parcelable {
    private String image;
    private String circle_type;
    private String circle_desc;
    private String circle_name;
    private String circle_code;

    public NoteCircle() {
    }

    protected NoteCircle(Parcel in) {
        // Order must match writeToParcel: image, type, description, name, code.
        image = in.readString();
        circle_type = in.readString();
        circle_desc = in.readString();
        circle_name = in.readString();
        circle_code = in.readString();
    }

    public static final Creator<NoteCircle> CREATOR = new Creator<NoteCircle>() {
        @Override
        public NoteCircle createFromParcel(Parcel in) {
            return new NoteCircle(in);
        }

        @Override
        public NoteCircle[] newArray(int size) {
            return new NoteCircle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any null string is written as null and reads back as null.
        dest.writeString(image);
        dest.writeString(circle_type);
        dest.writeString(circle_desc);
        dest.writeString(circle_name);
        dest.writeString(circle_code);
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCircleType() {
        return circle_type;
    }

    public void setCircleType(String circle_type) {
        this.circle_type = circle_type;
    }

    public String getCircleDesc() {
        return circle_desc;
    }

    public void setCircleDesc(String circle_desc) {
        this.circle_desc = circle_desc;
    }

    public String getCircleName() {
        return circle_name;
    }

    public void setCircleName(String circle_name) {
        this.circle_name = circle_name;
    }

    public String getCircleCode() {
        return circle_code;
    }

    public void setCircleCode(String circle_code) {
        this.circle_code = circle_code;
    }
}
