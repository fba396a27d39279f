package chapter.vote;

/**
 * 上传失败的记录
 */

public class FailVote {
    public String bookId;
    /**
     * The chapter index, used as the key in the vote JSON.
     */
    public int chapter;
    // 1 喜欢, -1 不喜欢
    public int isVoted;
}
