/*
 * A note share built on MessageReqImage. Callers set its book, chapter, author, vote and note-type
 * fields directly; mBookId and mChapterId are strings, unlike MessageReqBook's int id.
 */
package com.torbedor.iReader.Platform.Share;

/**
 * A share of a note or idea on a book (or a book comment): shown as a share card first.
 */
public class MessageReqNote extends MessageReqImage {

    public String mBookName;
    public String mBookId;
    public String mChapterId;
    public String mAuthor;
    public String mBookUrl;
    public String mIconPath;
    public int mVoteNum;
    public int mNoteType;

    public MessageReqNote() {
    }

    public MessageReqNote(String title, String summary, String content, String pos, String msgType, String imageUrl) {
        super(title, summary, content, pos, msgType, imageUrl);
    }
}
