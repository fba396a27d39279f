/*
 * Wraps another decode data source and decrypts what it reads through the native aac DRM object.
 * On the first readAt, initDrm reads longer and longer prefixes of the source until a header
 * length can be found, then starts the DRM stream with the token. That header length is then added
 * to every later read, so callers address the payload from zero. Decryption works from
 * 16-byte-aligned positions, so unaligned reads are padded in front first. A failed initialisation
 * sets a sticky flag that makes later reads return null, and the remaining interface calls are
 * forwarded to the wrapped source.
 */
package com.torbedor.aac.datasource;

import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.EnumError;
import com.torbedor.iReader.JNI.aac;
import com.torbedor.iReader.JNI.engine.ZLError;

/**
 * DRM加密数据源
 *
 */
public class AacDrmDataSource  implements IAacDecodeDataSource
{
    /**
     * Native DRM handle; stays null until initDrm finds a header, and readAt uses that to know
     * initialisation is still pending.
     */
    private aac mDrm;
    private byte[] mToken;
    private IAacDecodeDataSource mSrcDataSource;

    private AacError mError;
    /**
     * Length of the header found at the start of the source; added to each caller offset so offset
     * 0 maps to the first byte after it.
     */
    private int mHeadOffset;

    private static final int DRM_PER_SIZE = 2048;
    /**
     * Header probes grow in 2048-byte steps and stop once the probe size passes this cap of 327680
     * bytes.
     */
    private static final int DRM_MAX_SIZE = DRM_PER_SIZE*160;

    /**
     * Set when initialisation fails for good; the code here never clears it, so every later read
     * returns null at once.
     */
    private boolean mDrmFail;

    public AacDrmDataSource(IAacDecodeDataSource srcStream, byte[] token) {
        this.mSrcDataSource = srcStream;
        mToken = token;
    }

    @Override
    public void release()
    {
        mSrcDataSource.release();
    }

    @Override
    public void cancelRead()
    {
        mSrcDataSource.cancelRead();
    }

    @Override
    public void resumeRead()
    {
        mSrcDataSource.resumeRead();
    }

    @Override
    public AacError getReadAtError()
    {
        return mError;
    }

    @Override
    public void notifySeeking(boolean seeking)
    {
        mSrcDataSource.notifySeeking(seeking);
    }

    @Override
    public void notifyPrepareOK()
    {
        mSrcDataSource.notifyPrepareOK();
    }

    @Override
    public void setBufferedCapicity(int capicity)
    {
        mSrcDataSource.setBufferedCapicity(capicity);
    }

    @Override
    public byte[] readAt(long offsetLong, long lenLong)
    {
        byte[] srcBuff = null;
        if(mDrmFail)
        {
            return null;
        }
        else
        {
            // If initDrm fails only because the source had no data, mDrmFail stays false and the
            // next readAt tries again.
            if(mDrm == null)
            {
                if(!initDrm())
                {
                    return null;
                }
            }

            srcBuff = mSrcDataSource.readAt(mHeadOffset+offsetLong, lenLong);
            if(srcBuff != null)
            {
                // 加密前16位对齐
                int res = 0;
                // Distance past the previous 16-byte boundary; offset 37 gives 5, so decryption
                // starts at stream position 32.
                int alignBytes = (int)offsetLong % 16;
                // 16位对齐
                if(alignBytes != 0)
                {
                    // For offset 37 and 100 bytes read, a 105-byte buffer is decrypted from
                    // position 32 and bytes 5 to 104 are copied back over srcBuff.
                    byte[] alignBuff = new byte[srcBuff.length+alignBytes];
                    System.arraycopy(srcBuff, 0, alignBuff, alignBytes, srcBuff.length);
                    // Input and output are the same array, so decryption happens in place.
                    res = mDrm.readStream(alignBuff, alignBuff.length, alignBuff, alignBuff.length, (int)offsetLong-alignBytes);
                    if(res < 0)
                    {
                        mError = new AacError(EnumError.DATA_BAD);
                        return null;
                    }
                    else
                    {
                        // 将解密后的数据拷贝出来
                        System.arraycopy(alignBuff, alignBytes, srcBuff, 0, srcBuff.length);
                    }
                }
                else
                {
                    res = mDrm.readStream(srcBuff, srcBuff.length, srcBuff, srcBuff.length, (int)offsetLong);
                    if(res < 0)
                    {
                        mError = new AacError(EnumError.DATA_BAD);
                        return null;
                    }
                    else
                    {
                        mError = null;
                    }
                }
            }
            else
            {
                // The source's own error is passed through so the caller sees the underlying
                // cause.
                mError = mSrcDataSource.getReadAtError();
                return null;
            }
        }
        return srcBuff;
    }

    /**
     * DRM初始化
     */
    private boolean initDrm()
    {
        // Reads from offset 0 with sizes 2048, 4096 and so on until aac.getHeaderLength finds a
        // positive header length in the bytes read.
        int buffLen = DRM_PER_SIZE;
        byte[] buff = null;
        while(true)
        {
            buff = mSrcDataSource.readAt(0, buffLen);
            if(buff != null)
            {
                int headerLen = aac.getHeaderLength(buff, buff.length);
                if(headerLen > 0)
                {
                    mDrm = new aac();
                    int res = mDrm.initStream(buff, headerLen, mToken, mToken.length);
                    if(res < 0)
                    {
                        // Only the listed native codes reach the caller as they are; any other
                        // failure becomes DATA_BAD, and either way the failure is final.
                        ZLError error = mDrm.getOpenError();
                        // 这些错误码原样传给调用方
                        if(error.code == 405
                                || error.code == 405
                                || error.code == 417
                                || error.code == 418
                                || error.code == 406
                                || error.code == 407)
                        {
                            mError = new AacError(error);
                        }
                        else
                        {
                            mError = new AacError(EnumError.DATA_BAD);
                        }
                        mDrmFail = true;
                        return false;
                    }
                    mHeadOffset = headerLen;
                    return true;
                }
                else
                {
                    // A short read means the whole source is smaller than requested and still
                    // holds no header, so a larger request cannot help.
                    if(buff.length < buffLen)
                    {
                        mError = new AacError(EnumError.DATA_BAD);
                        mDrmFail = true;
                        return false;
                    }
                    if(buffLen > DRM_MAX_SIZE)
                    {
                        break;
                    }
                    buffLen += DRM_PER_SIZE;
                }
            }
            else
            {
                // A failed source read leaves mDrmFail unset, so initialisation is retried on the
                // next readAt.
                mError = mSrcDataSource.getReadAtError();
                return false;
            }
        }

        // Reached only after the probe size passed DRM_MAX_SIZE without a header being found.
        mError = new AacError(EnumError.DATA_BAD);
        mDrmFail = true;
        return false;
    }

    public IAacDecodeDataSource getSrcDataSource()
    {
        return mSrcDataSource;
    }
}
