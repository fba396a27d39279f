/*
 * Comment entry that also carries reply and like counts, a user id and an avatar frame.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

public class BookComment extends CommentBean
{
    public int replyCount;
    public int likeCount;
    public String userId;
    public String avatarFrame;
}
