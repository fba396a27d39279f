/*
 * Process-wide singleton that tracks one open book at a time and records how long it was read.
 * openBook stores the file path and open time in a JSON object and keeps a non-zero path hash as
 * the open marker. closeBook only reports when the closed book's path matches the stored one. It
 * maps the type code to a format name and passes start time, end time and a finished flag to an
 * ExperienceUploadCache for the given user, switching the stored user first if it differs. Every
 * instance method is synchronized, so open, close and the user switch never interleave.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.Date;

import org.json.JSONObject;

public final class ExperienceOpenBookManager extends AccountUserBase
{
    /**
     * Created lazily by getInstance under the class lock, so two threads cannot build two
     * instances.
     */
    private static ExperienceOpenBookManager instance;

    /**
     * Keys of the fields stored in openBookJson.
     */
    class BookJsonKeys
    {
        final static String KEY_FILE_PATH = "FilePath";
        final static String KEY_OPEN_DATE = "OpenDate";
    }

    /**
     * Record of the currently tracked book; null means there is nothing to report on close.
     */
    private JSONObject openBookJson;
    /**
     * Hash of the open book's path, with 0 meaning none; a path whose hashCode is 0 therefore
     * reads as not opened.
     */
    private int openBookHash;

    private ExperienceOpenBookManager()
    {
    }

    public static ExperienceOpenBookManager getInstance()
    {
        synchronized (ExperienceOpenBookManager.class)
        {
            if (instance == null)
            {
                instance = new ExperienceOpenBookManager();
            }
            return instance;
        }
    }

    /**
     * Overridden only to take the instance lock; reportReadRecord reaches it while closeBook
     * already holds that lock, which Java's re-entrant monitors allow.
     */
    @Override
    public synchronized void setUserName(String userName)
    {
        super.setUserName(userName);
    }

    /**
     * Stores the order id under "Exp_Syn_Date_OrderId" in SPHelperTemp; nothing else in this class
     * reads it.
     */
    public synchronized void setSynOrderId(String orderId)
    {
        SPHelperTemp.getInstance().setString("Exp_Syn_Date_OrderId", orderId);
    }

    public synchronized void openBook(BookItem bookItem)
    {
        // Clearing first means a null or pathless book, or a failed JSON put, leaves no record for
        // closeBook to report.
        openBookJson = null;

        if (bookItem == null || TextUtils.isEmpty(bookItem.mFile))
        {
            return;
        }

        openBookJson = new JSONObject();
        try
        {
            Date nowD = new Date();
            openBookJson.put(BookJsonKeys.KEY_FILE_PATH, bookItem.mFile);
            // Open time is stored in epoch milliseconds and becomes the record's start time.
            openBookJson.put(BookJsonKeys.KEY_OPEN_DATE, nowD.getTime());
            // The hash is set only after both puts succeed, so a book counts as opened only once
            // its record is complete.
            openBookHash = bookItem.mFile.hashCode();
        } catch (Exception e)
        {
            openBookJson = null;
        }
    }

    public synchronized void closeBook(String userName, BookItem bookItem, boolean isOverRead)
    {
        // Cleared first, so isBookOpened turns false even when the close reports nothing.
        openBookHash = 0;

        if (openBookJson == null || bookItem == null || TextUtils.isEmpty(bookItem.mFile))
        {
            return;
        }

        String filePath = openBookJson.optString(BookJsonKeys.KEY_FILE_PATH, "");
        // A close for a different path reports nothing, and the stored record is then dropped
        // below.
        if (filePath.equals(bookItem.mFile))
        {
            Date nowD = new Date();
            try
            {
                String bookType = "";
                // Maps the numeric type to the format name sent in the record; for example 9 and
                // 10 both give "EBK3", and any code not listed leaves bookType empty.
                switch (bookItem.mType)
                {
                    case 1:
                        bookType = "TXT";
                        break;
                    case 3:
                        bookType = "CHM";
                        break;
                    case 8:
                        bookType = "EBK2";
                        break;
                    case 9:
                    case 10:
                        bookType = "EBK3";
                        break;
                    case 4:
                        bookType = "HTM";
                        break;
                    case 12:
                        bookType = "PDF";
                        break;
                    case 5:
                        bookType = "EPUB";
                        break;
                    case 2:
                        bookType = "UMD";
                        break;
                    case 7:
                        bookType = "PDB";
                        break;
                    case 24:
                        bookType = "ZYEPUB";
                        break;
                    case 25:
                    	bookType = "MOBI";
                        break;
                }

                if (TextUtils.isEmpty(bookType))
                {
                    // Unlisted formats are not reported; returning here also skips the reset
                    // below, so openBookJson keeps this book's record.
                    return;
                }

                // isOverRead is sent as "1" or "0"; if the open time were missing, the start time
                // falls back to now, giving a zero-length record.
                reportReadRecord(userName, bookItem.mFile, String.valueOf(bookItem.mBookID), bookType,
                        isOverRead ? "1" : "0", openBookJson.optLong(BookJsonKeys.KEY_OPEN_DATE, nowD.getTime()), nowD.getTime());

            } catch (Exception e)
            {
            }
        }

        // Dropping the record means a second close of the same book reports nothing.
        openBookJson = null;
    }

    /**
     * Based only on the hash, which openBook sets and closeBook clears.
     */
    public synchronized boolean isBookOpened()
    {
        return openBookHash != 0;
    }

    private void reportReadRecord(String userName, String bookName, String bookId, String bookType, String isOver,
            long timeStart, long timeEnd)
    {
        // When a different user is given, the stored user is switched, which recomputes the backup
        // paths, and "Exp_Syn_Date_Length" is reset to 10000.
        if (!this.userName.equals(userName))
        {
            setUserName(userName);
            SPHelperTemp.getInstance().setLong("Exp_Syn_Date_Length", 10000L);
        }

        // A new ExperienceUploadCache is built for each record, keyed by the stored user name.
        ExperienceUploadCache accountExperienceReq = new ExperienceUploadCache(this.userName);
        accountExperienceReq.appendRecord(bookName, bookId, bookType, isOver, timeStart, timeEnd);
    }
}
