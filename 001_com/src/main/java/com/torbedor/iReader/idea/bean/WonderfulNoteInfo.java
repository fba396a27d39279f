/*
 * Parcelable page of notes: a linked list of Note, a rel string, a note count and NotePageInfo
 * paging data. Notes go through Parcel list writing, while paging goes through the nested
 * Parcelable. noteCount is stored separately and is not derived from the list size, so the two can
 * differ.
 */
package com.torbedor.iReader.idea.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

public class WonderfulNoteInfo implements Parcelable {
    private LinkedList<Note> list;
    private String rel;
    private int noteCount;
    private NotePageInfo pageInfo;

    public WonderfulNoteInfo() {
    }

    protected WonderfulNoteInfo(Parcel in) {
        // A fresh list is created before readList fills it, so after unparceling list is a
        // LinkedList rather than null.
        list = new LinkedList<>();
        // The Note class loader lets each element be rebuilt through Note.CREATOR.
        in.readList(list, Note.class.getClassLoader());
        rel = in.readString();
        noteCount = in.readInt();
        pageInfo = in.readParcelable(NotePageInfo.class.getClassLoader());
    }

    public static final Creator<WonderfulNoteInfo> CREATOR = new Creator<WonderfulNoteInfo>() {
        @Override
        public WonderfulNoteInfo createFromParcel(Parcel in) {
            return new WonderfulNoteInfo(in);
        }

        @Override
        public WonderfulNoteInfo[] newArray(int size) {
            return new WonderfulNoteInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each Note is written through its own writeToParcel; the order of these writes must match
        // the constructor.
        dest.writeList(list);
        dest.writeString(rel);
        dest.writeInt(noteCount);
        dest.writeParcelable(pageInfo, flags);
    }

    public LinkedList<Note> getList() {
        return list;
    }

    public void setList(LinkedList<Note> list) {
        this.list = list;
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public int getNoteCount() {
        return noteCount;
    }

    public void setNoteCount(int noteCount) {
        this.noteCount = noteCount;
    }

    public NotePageInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(NotePageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }
    
}
