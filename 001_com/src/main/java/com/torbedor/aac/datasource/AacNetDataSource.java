/*
 * Serves readAt requests from an AacDownloader that fills a download cache. Each read loops under
 * mLock: it returns the buffer when the downloader reports a positive result, returns null with
 * the downloader's error or WAIT_NET_DATA when the result is negative, and on zero checks the
 * finished and failed flags before telling the state listener that reading paused and asking
 * again. cancelRead and release set a flag that makes the next pass of that loop give up with
 * READ_AT_CANCEL, and resumeRead clears it. onDownloadComplete marks the download finished, so a
 * later zero result becomes DATA_BAD instead of another pass.
 */
package com.torbedor.aac.datasource;

import com.torbedor.aac.net.AacDownloadCache;
import com.torbedor.aac.net.AacDownloader;
import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.EnumError;

/**
 * 网络数据源
 *
 */
public class AacNetDataSource implements IAacDecodeDataSource
{
    /**
     * Largest offset any readAt has asked for; it is only ever raised.
     */
    private int mMaxReadOffset;
    private String mURL;
    private AacError mReadError;

    private AacError mDownloadError;

    private boolean mDownloadFinish;
    /**
     * When set, a zero result from the downloader returns mDownloadError instead of looping again.
     */
    private boolean mDownloadFail;
    private boolean mCancelRead;


    /**
     * Guards the cancel flag and the download state; notifyAll wakes any thread waiting on it when
     * reading is cancelled or the download ends.
     */
    private final Object mLock;
    private OnStateChangeListener mStateListener;
    private boolean mPrepareOK;

    private AacDownloadCache mDownloadHeader;
    private AacDownloadCache mDownloadCache;
    /**
     * Passed to the cache's wait check in needWaitEnoughDataToPlay; defaults to 65536.
     */
    private int mBufferedCapicity;
    private AacDownloader mDownloader;

    public AacNetDataSource(String url, AacDownloader downloader)
    {
        this.mURL = url;
        this.mLock = new Object();
        this.mBufferedCapicity = 65536;
        this.mDownloader = downloader;
    }

    public void setOnStateChangeListener(OnStateChangeListener l)
    {
        mStateListener = l;
    }

    @Override
    public void setBufferedCapicity(int capicity)
    {
        mBufferedCapicity = capicity;
    }

    @Override
    public void release()
    {
        synchronized (mLock)
        {
            // Only stops current and later reads, like cancelRead; the downloader is left as it
            // is.
            mCancelRead = true;
            mLock.notifyAll();
        }
    }

    @Override
    public void cancelRead()
    {
        synchronized (mLock)
        {
            mCancelRead = true;
            mLock.notifyAll();
        }
    }

    @Override
    public void resumeRead()
    {
        synchronized (mLock)
        {
            mCancelRead = false;
        }
    }

    @Override
    public AacError getReadAtError()
    {
        return mReadError;
    }

    @Override
    public void notifySeeking(boolean seeking)
    {}

    @Override
    public byte[] readAt(long offsetLong, long lenLong)
    {

        // Offsets and lengths are cut to int, so positions past the int range cannot be addressed.
        int offset = (int) offsetLong;
        int len = (int) lenLong;
        mReadError = null;

        // A negative offset or a non-positive length is rejected before anything is allocated.
        if(offset < 0 || len <=0)
        {
            mReadError = new AacError(EnumError.DATA_BAD);
            return null;
        }
        byte[] buff = null;

        try
        {
            // A very large requested length can exhaust memory; that is reported as DATA_BAD
            // rather than thrown.
            buff = new byte[len];
        } catch (OutOfMemoryError e1)
        {
            e1.printStackTrace();
            mReadError = new AacError(EnumError.DATA_BAD);
            return null;
        }

        if(offset > mMaxReadOffset)
        {
            mMaxReadOffset = offset;
        }

        while(true)
        {
            synchronized (mLock)
            {
                // Checked on every pass so a cancelRead or release from another thread ends the
                // loop.
                if(mCancelRead)
                {
                    mReadError = new AacError(EnumError.READ_AT_CANCEL);
                    return null;
                }

                // TODO: mDownloader可能为null，待处理
                if(mDownloader == null){
                    mReadError = new AacError(EnumError.DATA_BAD);
                    return null;
                }

                // A positive result is taken as success, and buff is returned at its full
                // requested length.
                int position = mDownloader.read(offset, buff);
                if(position > 0)
                {
                    return buff;
                }
                else if(position < 0)
                {
                    // The failing offset is stored in the error, whether it came from the
                    // downloader or is a new WAIT_NET_DATA.
                    if(mDownloader.getError() != null)
                    {
                        mReadError = mDownloader.getError();
                    }
                    else
                    {
                        mReadError = new AacError(EnumError.WAIT_NET_DATA);
                    }
                    mReadError.mOffset = offset;
                    return null;
                }
                else
                {
                    // A zero result after the download has finished means the requested range will
                    // never arrive.
                    if(mDownloadFinish)
                    {
                        mReadError = new AacError(EnumError.DATA_BAD);
                        return null;
                    }

                    if(mDownloadFail)
                    {
                        mReadError = mDownloadError;
                        return null;
                    }

                    // Otherwise the listener is told that reading stalled and the loop asks the
                    // downloader again.
                    if(mStateListener != null)
                    {
                        mStateListener.onReadAtPause(this);
                    }
                }
            }
        }
    }

    /**
     * True only after prepare, while the download is neither finished nor failed, and when the
     * download cache, given offset and mBufferedCapicity, says to wait.
     */
    private boolean needWaitEnoughDataToPlay(int offset)
    {
        return (mPrepareOK && !mDownloadFinish && !mDownloadFail)
                && mDownloadCache.needWaitEnoughDataToPlay(offset, mBufferedCapicity);
    }

    public void onDownloadComplete(AacDownloader dl)
    {
        synchronized (mLock)
        {
            // Set under mLock so a read in progress sees it on its next pass.
            mDownloadFinish = true;
            if(mDownloadCache != null)
            {
                mDownloadCache.writeOver();
            }
            mLock.notifyAll();
        }
    }

    @Override
    public void notifyPrepareOK()
    {
        mPrepareOK = true;
    }

    /**
     * readAt calls onReadAtPause; the other two callbacks are declared for download progress and
     * failure.
     */
    public static interface OnStateChangeListener
    {
        /**
         * 读取数据导致暂停
         * @param obj
         */
        public void onReadAtPause(AacNetDataSource obj);

        /**
         * 下载数据出错
         * @param err
         */
        public void onFail(AacError err);

        /**
         * 下载数据
         *
         * @param dc 下载对象
         * @param offset 当前数据下载位置
         * @param addBytes 新增下载数据量
         * @param totalBufferLen 缓冲总量
         * @param totalBufferBytes 当前已缓冲数据量
         */
        public void onDownloadData(AacNetDataSource dc, int offset, int addBytes,
                                   int totalBufferLen, int totalBufferBytes);

    }
}
