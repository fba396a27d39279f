/*
 * Holds what the cloud returned for one book: its base fields plus lists of bookmarks, highlights
 * and ideas. Each add method creates its list on first use, so a list stays null, not empty, when
 * nothing of that kind was added, and readers must check for null.
 */
package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;

/**
 * 一本书从云端恢复的书签、划线与想法
 */
public class BookNoteData {
    public String bookId;
    public String bookName;
    public String author;
    public int bookType;
    public String readPosition;
    public float readPercent;
    public long readTime;
    public String deviceName;
    public ArrayList<BookMark> bookMarks;
    public ArrayList<BookHighLight> highLights;
    public ArrayList<PercentIdeaBean> ideas;

    public void addBookMark(BookMark mark) {
        if (bookMarks == null) {
            bookMarks = new ArrayList<BookMark>();
        }
        bookMarks.add(mark);
    }

    public void addHighLight(BookHighLight highLight) {
        if (highLights == null) {
            highLights = new ArrayList<BookHighLight>();
        }
        highLights.add(highLight);
    }

    public void addIdea(PercentIdeaBean idea) {
        if (ideas == null) {
            ideas = new ArrayList<PercentIdeaBean>();
        }
        ideas.add(idea);
    }
}
