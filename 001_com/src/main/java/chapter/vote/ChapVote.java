/*
 * Plain record of one chapter's cached vote data, read from the chapVote table.
 */
package chapter.vote;

/**
 * 章节评点实体
 */

public class ChapVote {
    public String bookId;
    public int chapIndex;
    public int voteCount;
    public int expire;
    public int isShow;
    public long startTime;
    public boolean isVoted;
}
