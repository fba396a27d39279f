/*
 * Comment with a reply total, loaded replies, a name-lookup reply list and the id it answers.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import java.util.ArrayList;

public class CommentWithReplies extends CommentBean
{
    public int replyTotal;
    public ArrayList<CommentWithReplies> replies = new ArrayList<>();
    public ArrayList<CommentWithReplies> replyList = new ArrayList<>();
    public String replyToUserId;
}
