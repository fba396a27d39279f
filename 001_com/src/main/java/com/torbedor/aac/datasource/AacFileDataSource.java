/*
 * Serves readAt requests from a local file opened read-only, returning fewer bytes than requested
 * near end of file and recording DATA_BAD for empty reads or I/O failures. Seek, cancel and
 * buffering notifications do nothing here. release closes the file once, under the same monitor
 * the read error path uses, so an IOException caused by closing during a read is not recorded as
 * an error after release.
 */
package com.torbedor.aac.datasource;

import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.EnumError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AacFileDataSource implements IAacDecodeDataSource
{
    private RandomAccessFile mFile;
    private AacError mError;
    private boolean mRelease;

    public AacFileDataSource(String path) throws FileNotFoundException
    {
        mFile = new RandomAccessFile(path, "r");
    }

    @Override
    public void release()
    {
        synchronized (this)
        {
            if(!mRelease)
            {
                try
                {
                    if(mFile != null)
                    {
                        mFile.close();
                    }
                    // Marked released only if close succeeded, so a failed close can be tried
                    // again.
                    mRelease = true;
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void cancelRead()
    {}

    @Override
    public void resumeRead()
    {}

    @Override
    public AacError getReadAtError()
    {
        return mError;
    }

    @Override
    public void notifySeeking(boolean seeking)
    {}

    @Override
    public void notifyPrepareOK()
    {}

    @Override
    public void setBufferedCapicity(int capicity)
    {}

    @Override
    public byte[] readAt(long offsetLong, long lenLong)
    {
        try
        {
            // Cleared first so an error from an earlier read is not reported for this one.
            mError = null;
            mFile.seek(offsetLong);

            byte[] buff = new byte[(int) lenLong];
            int len = mFile.read(buff);
            if(len != -1)
            {
                // RandomAccessFile.read returns 0 only for a zero-length buffer, which is treated
                // as bad data.
                if(len == 0)
                {
                    mError = new AacError(EnumError.DATA_BAD);
                    return null;
                }
                else if(len != buff.length)
                {
                    // Short read near end of file: 1000 bytes requested with 300 left returns a
                    // 300-byte copy.
                    byte[] tmpBuff = new byte[len];
                    System.arraycopy(buff, 0, tmpBuff, 0, tmpBuff.length);
                    return tmpBuff;
                }
                return buff;
            }
            else
            {
                // -1 means the offset is at or past end of file.
                mError = new AacError(EnumError.DATA_BAD);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            synchronized (this)
            {
                if(!mRelease)
                {
                    mError = new AacError(EnumError.DATA_BAD);
                }
            }
        }
        return null;
    }
}
