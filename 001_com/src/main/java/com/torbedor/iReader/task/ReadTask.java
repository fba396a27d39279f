/*
 * Records reading time for one account, book and date, keeping both plain seconds and an encoded
 * duration string from TaskUploadData. Constructors that take readTime encode it themselves unless
 * an encoded value is passed in. fill also clears the book name and path, and blanks the format
 * when BookTypeUtil treats the book id as empty. getDuration and parseDurationSeconds convert
 * between the two forms, and getDateText prefers an explicit dateString over the formatted date.
 */
package com.torbedor.iReader.task;

import android.text.TextUtils;

import app.reader.util.BookTypeUtil;

import java.util.Date;

public class ReadTask extends DatedTask {
    public String account;
    /**
     * When this is non-empty, getDateText returns it instead of the text derived from the Date.
     */
    public String dateString;
    public String resType;
    public String bookId;
    public String format;
    public int    readTime;
    public String durationCode; // 加密后的时长，自定义的一个字符串
    public String bookName;
    public String bookPath;

    public ReadTask() {
        super();
    }

    public ReadTask(Date date) {
        super(date);
    }

    public ReadTask(Date date, String bookName, String bookPath) {
        this(date);
        this.bookName = bookName;
        this.bookPath = bookPath;
    }

    public ReadTask(Date date, String account, String bookid, String resType, String format, int readTime) {
        this(date);
        fill(account, bookid, resType, format, readTime, TaskUploadData.encodeDuration(readTime)); // 加密后的阅读时长
    }

    public ReadTask(Date date, String account, String bookid, String resType, String format, int readTime, String encryDuration) {
        this(date);
        fill(account, bookid, resType, format, readTime, encryDuration);
    }

    public void fill(String account, String bookid, String resType, String format, int readTime, String encryDuration) {
        this.account = account;
        this.bookId = bookid;
        this.resType = resType;
        this.readTime = readTime;
        // The format is kept only for a book id that BookTypeUtil does not treat as empty.
        this.format = BookTypeUtil.isEmptyBookId(bookid) ? "" : format;
        this.bookName = "";
        this.bookPath = "";
        this.durationCode = encryDuration;
    }

    public String getDateText() {
        return TextUtils.isEmpty(dateString) ? getDateString() : dateString;
    }

    public void setDateString(String s) {
        this.dateString = s;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String userName) {
        this.account = userName;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getReadTime() {
        return readTime;
    }

    public void setReadTime(int readTime) {
        this.readTime = readTime;
    }

    public String getDuration() {
        // There are three cases: a stored code is returned as is; an empty code with readTime 0
        // gives ""; otherwise readTime is encoded again.
        return TextUtils.isEmpty(durationCode) ?
                (readTime == 0? "": TaskUploadData.encodeDuration(readTime)) : durationCode;// 加密时长为空时，由阅读时间重新加密
    }

    /**
     * 对加密的阅读时间解密
     */
    public int parseDurationSeconds() {
        // Reads only durationCode, not readTime, and any Throwable from decoding or parsing yields
        // 0.
        int duration = 0;
        try {
            String strDuration = TaskUploadData.decodeDuration(durationCode);
            duration = Integer.parseInt(strDuration);
        } catch (Throwable e) {
        }
        return duration;
    }

    public String getResType() {
        return resType;
    }

    public void setDuration(String duration) {
        this.durationCode = duration;
    }

    public String getBookName() {
        return bookName;
    }

    public String getBookPath() {
        return bookPath;
    }

    @Override
    public String toString() {
        // Shows "null" as the duration when decoding throws.
        String duration = "null";
        try {
            duration = TaskUploadData.decodeDuration(durationCode);
        } catch (Throwable e) {
        }
        return "ReadTask{" + "mAccount='" + account + '\'' + ", mBookId='" + bookId + '\'' + ", mReadTime=" + readTime + ", mFormat='" + format + '\'' +
                ", mEncryDuration='" + durationCode + '\'' + ", Duration='" + duration + '\'' + ", mBookName='" + bookName + '\'' + ", mBookPath='" +
                bookPath + '\'' + ", mResType='" + resType + '\'' + '}';
    }
}
