/*
 * A serializable holder for one play position: book, chapter, duration and position. toString
 * prints all six fields for logging.
 */
package com.torbedor.iReader.voice.entity;

import java.io.Serializable;

public class OldPlayTask implements Serializable {
    public int bookId;
    public String bookName;
    public int position;
    public int chapterId;
    public String chapterName;
    public int duration;

    public OldPlayTask() {

    }


    @Override
    public String toString() {
        return "OldPlayTask{" +
                "bookId=" + bookId +
                ", bookName='" + bookName + '\'' +
                ", chapterId=" + chapterId +
                ", chapterName='" + chapterName + '\'' +
                ", duration=" + duration +
                ", position=" + position +
                '}';
    }
}
