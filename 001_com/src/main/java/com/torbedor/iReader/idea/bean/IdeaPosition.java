package com.torbedor.iReader.idea.bean;

/**
 * Plain holder for where an idea sits in a chapter; it has no validation.
 */
public class IdeaPosition {

    public int bookId;
    public int chapterId;
    public double groupId;
    public int num;
    public boolean isPercent;
}
