/*
 * Downloads one chapter file into a cache path and hands completion back to ChapCacheManager on
 * the application's main handler. The constructor turns on CDN switching and tags the file as
 * "cap". init records the book and chapter ids and removes any old file, and checkFile validates
 * the result with the native chapter CRC check.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.manager.ManagerFileInternal;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;

public class ChapCacheDownload extends Download
{

    private int mBookID;
    private int mChapID;

    public ChapCacheDownload()
    {
        super();
        enableSwitchCdn(true);
        setFileType("cap");
    }

    public void init(int bookID, int chapID, String downloadURL, String chapPathName)
    {
        super.init(downloadURL, chapPathName, 0, true);
        this.mBookID = bookID;
        this.mChapID = chapID;

        FILE.delete(chapPathName);
    }

    @Override
    public void setURL(String url)
    {

        // Every URL set on this download gets the internal source for mBookID added.
        url = ManagerFileInternal.getInstance().appendInternalSrc(url, mBookID);
        super.setURL(url);

    }

    @Override
    protected void onError()
    {
        super.onError();
        IreaderApplication.getInstance().getHandler().post(new Runnable()
        {

            @Override
            public void run()
            {

                // After the failure is reported, the manager's downloads are cleared instead of
                // the next one being started, unlike onFinish.
                ChapCacheManager.getInstance().onDownloadFail(mDownloadInfo.filePathName);
                ChapCacheManager.getInstance().clearDownloads();

            }
        });
    }

    @Override
    protected void onFinish()
    {
        super.onFinish();
        IreaderApplication.getInstance().getHandler().post(new Runnable()
        {

            @Override
            public void run()
            {

                // The finished task is removed before the manager is asked to start the next
                // download.
                ChapCacheManager.getInstance().removeTask(mDownloadInfo.filePathName);
                ChapCacheManager.getInstance().startNextDownload();
            }
        });
    }

    public int getBookId()
    {
        return mBookID;
    }

    public int getChapId()
    {
        return mChapID;
    }

    @Override
    protected boolean checkFile(String filePath)
    {
        return core.checkEbk3ChapCRC(filePath);
    }
}
