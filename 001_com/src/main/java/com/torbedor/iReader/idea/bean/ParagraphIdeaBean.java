/*
 * Serializable holder of public fields that place a paragraph comment within a book: its
 * paragraph, offset, chapter, version, floor and note.
 */
package com.torbedor.iReader.idea.bean;

import java.io.Serializable;

public class ParagraphIdeaBean implements Serializable {

    /**
     * 段落Id
     */
    public double paragraphId;

    /**
     * 段评在段落中下标
     */
    public int paragraphOffset;

    public int versionId;

    public int chapterId;

    public int bookId;

    public int floor;

    public long notesId;
    public String chapterName;
    public int noteType;

}
