package com.torbedor.iReader.voice.entity;

/**播放器使用的章节Bean
 * @see ChapterBean
 */
public class MediaChapterItem {

    /**
     * This is 2^30 bytes, a default far above any real size, so that an unset size never looks
     * like the smallest in getMinSize.
     */
    public static final long INIT_SIZE = 1073741824L;//1GB

    public int mChapterId;

    public String mChapterName;

    public long size_32 = INIT_SIZE; //点到为止的32音质 默认1G
    public long size_128 = INIT_SIZE;//点到为止的128音质 默认1G
    public long acc_size_16 = INIT_SIZE;// aac 的16音质 默认1G
    public long acc_size_64 = INIT_SIZE;// aac的64音质 默认1G
    public long mSize = INIT_SIZE;// 下载的大小

    public int getDuration() {
        // A duration of 0, meaning unknown, is reported as Integer.MAX_VALUE so that position
        // checks never see the end as reached.
        return mDuration == 0 ? Integer.MAX_VALUE : mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    private int mDuration;

    public boolean mIsFree;

    public long getMinSize() {
        //aac 逻辑
        return Math.min(mSize, acc_size_16);

    }
}
