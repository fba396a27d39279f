/*
 * Holds one comment's id, time, avatar, user name, text and attached replenish books. Equality and
 * hash depend only on commentId, so two instances with the same id are equal even if every other
 * field differs. getContentWithBooks appends the attached book names to the text.
 */
package com.torbedor.iReader.online.ui.booklist.Comment;

import com.torbedor.iReader.online.ui.booklist.detail.BeanReplenishBook;
import com.torbedor.iReader.online.ui.booklist.detail.BookListUtils;

import java.util.ArrayList;

public class CommentBean
{
    public String commentId;
    public String time;
    public String avatar;
    public String userName;
    public String content;
    /**
     * Starts as an empty list rather than null, so getContentWithBooks has a list to join even
     * when no books were attached.
     */
    public ArrayList<BeanReplenishBook> books = new ArrayList<BeanReplenishBook>();
    
    public String getContentWithBooks()
    {
        // String concatenation turns a null content into the text "null" before the joined book
        // names.
        return content + BookListUtils.joinReplenishBookNames(books);
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // With a null id the hash is 31 * 1 + 0 = 31; otherwise it is 31 plus the id's own hash.
        result = prime * result + ((commentId == null) ? 0 : commentId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact-class check means an instance of a subclass never equals a plain CommentBean,
        // even when the ids match.
        if (getClass() != obj.getClass())
            return false;
        CommentBean other = (CommentBean) obj;
        if (commentId == null)
        {
            if (other.commentId != null)
                return false;
        }
        else if (!commentId.equals(other.commentId))
            return false;
        return true;
    }

    
}
