/*
 * Keeps reading records in an append-only text file with one JSON object per line, and turns them
 * into one upload document. appendRecord writes a single record per call; buildUploadPayload reads
 * the lines back, merges them per book and wraps them with the user name and the last order id.
 * The order id lives in SPHelperTemp under Exp_Syn_Date_OrderId, which ExperienceSyncManager
 * clears when an upload reply arrives.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExperienceUploadCache
{
    public String orderId;
    public String userName;

    public ExperienceUploadCache(final String userName) {
        this.userName = userName;
        this.orderId = SPHelperTemp.getInstance().getString("Exp_Syn_Date_OrderId", "");
    }

    /**
     * Each call stores one record holding a single start-end action. Lines end in CRLF so readLine
     * splits them, and seeking to the file length appends. Any I/O error is swallowed, so that
     * record is dropped.
     */
    public void appendRecord(final String bookName, final String bookId, final String bookType, final String isOver, final long timeStart, final long timeEnd) {
        final ReadRecord readRecord = new ReadRecord(bookId, bookName, bookType, isOver);
        readRecord.addAction(timeStart, timeEnd);
        final JSONObject json = readRecord.toJson();
        if (json != null) {
            final String record = json.toString();
            if (!TextUtils.isEmpty((CharSequence)record)) {
                try {
                    final String recordLine = record + "\r\n";
                    final File file = new File(AccountConstants.expSynFilePath);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    final RandomAccessFile randomAccessFile = new RandomAccessFile(AccountConstants.expSynFilePath, "rw");
                    randomAccessFile.seek(file.length());
                    randomAccessFile.write(recordLine.getBytes("UTF-8"));
                    randomAccessFile.close();
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Returns "" when the file is missing, no record parses, the user name is empty or any error
     * occurs, and ExperienceSyncManager then downloads instead of uploading.
     */
    public String buildUploadPayload() {
        String s = "";
        try {
            final File file = new File(AccountConstants.expSynFilePath);
            if (file.exists()) {
                final BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
                final LinkedHashMap<String, ReadRecord> linkedHashMap = new LinkedHashMap<String, ReadRecord>();
                while (true) {
                    final String line = bufferedReader.readLine();
                    // Reading stops at end of file or at the first empty line, so lines after a
                    // blank one are not read.
                    if (TextUtils.isEmpty((CharSequence)line)) {
                        break;
                    }
                    final ReadRecord readRecord = new ReadRecord();
                    // Records that fromJson rejects are skipped, but a line that is not valid JSON
                    // throws and the whole payload becomes "".
                    if (!readRecord.fromJson(new JSONObject(line))) {
                        continue;
                    }
                    // merge records of the same book
                    if (linkedHashMap.containsKey(readRecord.bookName)) {
                        final ReadRecord readRecord2 = linkedHashMap.get(readRecord.bookName);
                        if (readRecord.endFlag.equals("1")) {
                            readRecord2.endFlag = readRecord.endFlag;
                        }
                        readRecord2.addActions(readRecord.actions);
                    }
                    else {
                        linkedHashMap.put(readRecord.bookName, readRecord);
                    }
                }
                bufferedReader.close();
                // Re-read so the payload carries the order id saved most recently.
                this.orderId = SPHelperTemp.getInstance().getString("Exp_Syn_Date_OrderId", "");
                int size;
                if (linkedHashMap == null) {
                    size = 0;
                }
                else {
                    size = linkedHashMap.size();
                }
                if (size != 0 && !TextUtils.isEmpty((CharSequence)this.userName)) {
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("orderId", (Object)this.orderId);
                    jsonObject.put("userName", (Object)this.userName);
                    final JSONArray jsonArray = new JSONArray();
                    final Iterator<Map.Entry<String, ReadRecord>> iterator = linkedHashMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        jsonArray.put((Object)iterator.next().getValue().toJson());
                    }
                    jsonObject.put("uploadItems", (Object)jsonArray);
                    s = jsonObject.toString();
                    return s;
                }
            }
        }
        catch (Throwable t) {
            return s;
        }
        return s;
    }
}
