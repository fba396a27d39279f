/*
 * Plain holder for where an idea sits: book, chapter, percent or paragraph, group, note type and
 * privacy.
 */
package com.torbedor.iReader.idea.bean;

public class IdeaPosition {

    public int bookId;
    public int chapterId;
    public double percent;
    public int paragraphIndex;
    public int noteType;
    public boolean isPrivate;
    public double groupId;
    public int num;
    public boolean isPercent;
}
